/*
 * Keeps favourite folders in one SQLite table. open creates the TableHelper and the writable
 * database, the create, delete and fetch calls use that database, and close releases it. Each row
 * ties a display name and a path to the id of the computer it belongs to.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Favourite folders on the helper's computers: fav_name, fav_path, fav_addr (the computer id), _id.
 */
public class FavoritePathsDB
{
	private static final String DATABASE_NAME		= "favpaths.db";
	private static final String DATABASE_TABLE		= "favpaths";

	private final Context		mCtx;
	private TableHelper			mDbHelper;
	private SQLiteDatabase		mDb;

	public FavoritePathsDB(Context ctx)
	{
		mCtx = ctx;
	}

	public FavoritePathsDB open()
	{
		// Must be called before the other methods, which use mDb; mDb stays null until then.
		mDbHelper = new TableHelper(mCtx, DATABASE_NAME, DATABASE_TABLE, "fav_name TEXT, fav_path TEXT, fav_addr TEXT");
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	public long createFavorite(String name, String path, String computerId)
	{
		ContentValues values = new ContentValues();
		values.put("fav_name", name);
		values.put("fav_path", path);
		values.put("fav_addr", computerId);
		// Returns the new _id, or -1 when the insert fails.
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean deleteFavorite(long rowId)
	{
		// True only when a row with that id was removed.
		return mDb.delete(DATABASE_TABLE, "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	public Cursor fetchAllFavorites()
	{
		// No sort order is given, so rows come back in whatever order SQLite returns.
		return mDb.query(DATABASE_TABLE, new String[] {"fav_name", "fav_path", "fav_addr", "_id"}, null, null, null, null, null);
	}
}
