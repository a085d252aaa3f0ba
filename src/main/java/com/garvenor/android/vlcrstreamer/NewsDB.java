package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The vendor's news items as last read from the feed; flag is "unread" or "read".
 */
public class NewsDB
{
	private static final String DATABASE_NAME		= "news.db";
	private static final String DATABASE_TABLE		= "news";
	private static final int	DATABASE_VERSION	= 1;

	private final Context		mCtx;
	private DatabaseHelper		mDbHelper;
	private SQLiteDatabase		mDb;

	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + DATABASE_TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, desc TEXT, url TEXT, cat TEXT, date TEXT, flag TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
			onCreate(db);
		}
	}

	public NewsDB(Context ctx)
	{
		mCtx = ctx;
	}

	public NewsDB open()
	{
		mDbHelper = new DatabaseHelper(mCtx);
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
		return mDb.insert(DATABASE_TABLE, null, NewsValues(title, desc, url, cat, date, flag));
	}

	public boolean updateNewsItem(long rowId, String title, String desc, String url, String cat, String date, String flag)
	{
		return mDb.update(DATABASE_TABLE, NewsValues(title, desc, url, cat, date, flag), "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	public void deleteAllNews()
	{
		mDb.delete(DATABASE_TABLE, null, null);
	}

	public Cursor fetchAllNewsItems()
	{
		return mDb.query(DATABASE_TABLE, new String[] {"title", "desc", "url", "cat", "date", "flag", "_id"}, null, null, null, null, "_id");
	}
}
