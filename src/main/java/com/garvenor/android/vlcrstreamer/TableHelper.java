/*
 * Creates a table, named at construction, with an autoincrement _id plus the given column
 * definitions, at schema version 1. An upgrade drops the table and recreates it, so its stored
 * rows are lost.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * One table with an autoincrement _id in a database file of its own.
 */
class TableHelper extends SQLiteOpenHelper
{
	private final String mTable;
	private final String mColumns;

	TableHelper(Context ctx, String dbName, String table, String columns)
	{
		super(ctx, dbName, null, 1);
		mTable = table;
		mColumns = columns;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		db.execSQL("CREATE TABLE " + mTable + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + mColumns + ")");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.execSQL("DROP TABLE IF EXISTS " + mTable);
		onCreate(db);
	}
}
