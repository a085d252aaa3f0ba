/*
 * Stores the saved computers in one SQLite table. Here the helper is built in the constructor, and
 * open only takes the writable database that every other call needs. createFavorite takes the TXT
 * text ready-made, while updateFavorite turns a map into text through Utility.infoToString. Rows
 * are read back sorted by _id.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.HashMap;

/**
 * The saved computers. fetchAllFavorites gives the columns name, address, flag, TXT text, rowid.
 */
public class FavoritesDB 
{
	private static final String DATABASE_NAME = "favorites.db";
	private static final String TABLE = "favorites";
	private static final String KEY_ROWID = "_id";
	/**
	 * The order of the fetched columns, so cursor index 0 is name and index 4 is _id.
	 */
	private static final String[] COLUMNS = { "name", "address", "flag", "txt", KEY_ROWID };

	private final TableHelper mDbHelper;
	private SQLiteDatabase mDb;

	public FavoritesDB(Context ctx)
	{
		// name and address are declared not null, so an insert with either of them null returns
		// -1.
		mDbHelper = new TableHelper(ctx, DATABASE_NAME, TABLE, "name text not null, address text not null, flag text, txt text");
	}

	public void open()
	{
		mDb = mDbHelper.getWritableDatabase();
	}

	public void close()
	{
		mDbHelper.close();
	}

	private static ContentValues values(String name, String address, String flag, String txt)
	{
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("address", address);
		cv.put("flag", flag);
		cv.put("txt", txt);
		return cv;
	}

	/**
	 * @return the new row id, -1 on failure
	 */
	public long createFavorite(String name, String address, String flag, String txt)
	{
		return mDb.insert(TABLE, null, values(name, address, flag, txt));
	}

	public boolean updateFavorite(long rowId, String name, String address, String flag, HashMap<String,String> txtRecord)
	{
		// All four columns are rewritten for the row matching _id; the result is true if a row
		// changed.
		return mDb.update(TABLE, values(name, address, flag, Utility.infoToString(txtRecord)),
				KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public boolean deleteFavorite(long rowId)
	{
		return mDb.delete(TABLE, KEY_ROWID + "=?", new String[] { String.valueOf(rowId) }) > 0;
	}

	public Cursor fetchAllFavorites()
	{
		return mDb.query(TABLE, COLUMNS, null, null, null, null, KEY_ROWID);
	}
}
