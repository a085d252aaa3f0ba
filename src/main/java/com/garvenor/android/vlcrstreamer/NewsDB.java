/*
 * Holds the news items in one SQLite table. open builds the TableHelper and the writable database
 * that the other calls use, and close releases it. NewsValues maps the six text fields to a row
 * for both insert and update, and deleteAllNews empties the table.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * The vendor's news items as last read from the feed; flag is "unread" or "read".
 */
public class NewsDB
{
	private static final String DATABASE_NAME		= "news.db";
	private static final String DATABASE_TABLE		= "news";

	private final Context		mCtx;
	private TableHelper			mDbHelper;
	private SQLiteDatabase		mDb;

	public NewsDB(Context ctx)
	{
		mCtx = ctx;
	}

	public NewsDB open()
	{
		// Every column is TEXT, date included, so dates are kept as given and would sort as text,
		// not as time.
		mDbHelper = new TableHelper(mCtx, DATABASE_NAME, DATABASE_TABLE, "title TEXT, desc TEXT, url TEXT, cat TEXT, date TEXT, flag TEXT");
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	private static ContentValues NewsValues(String title, String desc, String url, String cat, String date, String flag)
	{
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("desc", desc);
		values.put("url", url);
		values.put("cat", cat);
		values.put("date", date);
		values.put("flag", flag);
		return values;
	}

	public long createNewsItem(String title, String desc, String url, String cat, String date, String flag)
	{
		// Returns the new _id, or -1 if the insert fails.
		return mDb.insert(DATABASE_TABLE, null, NewsValues(title, desc, url, cat, date, flag));
	}

	public boolean updateNewsItem(long rowId, String title, String desc, String url, String cat, String date, String flag)
	{
		// All six fields are rewritten; true if a row with that _id changed.
		return mDb.update(DATABASE_TABLE, NewsValues(title, desc, url, cat, date, flag), "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	public void deleteAllNews()
	{
		// A null where clause deletes every row.
		mDb.delete(DATABASE_TABLE, null, null);
	}

	public Cursor fetchAllNewsItems()
	{
		// Column indices run from 0 for title to 5 for flag, with 6 for _id; rows are sorted by
		// _id.
		return mDb.query(DATABASE_TABLE, new String[] {"title", "desc", "url", "cat", "date", "flag", "_id"}, null, null, null, null, "_id");
	}
}
