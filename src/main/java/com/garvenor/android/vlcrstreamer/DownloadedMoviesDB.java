/*
 * Wraps one SQLite table of downloads. open builds a TableHelper with the table's column list and
 * takes a writable database; the other calls use it until close. RecValues maps an
 * sMoviesListEntry to a row, storing params as its string form, error as 0 or 1 and lastError as
 * epoch ms. Rows are addressed by _id.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Movies copied (or being copied) to the device. Columns as read: type, name, status, params (JSON),
 * localPath, ip, rowid, error (0/1), lastError (epoch ms, 0 for none).
 */
public class DownloadedMoviesDB
{
	private static final String DATABASE_NAME		= "downloads.db";
	private static final String DATABASE_TABLE		= "downloads";

	private final Context		mCtx;
	private TableHelper			mDbHelper;
	private SQLiteDatabase		mDb;

	public DownloadedMoviesDB(Context ctx)
	{
		mCtx = ctx;
	}

	public DownloadedMoviesDB open()
	{
		// open must come before any other call, because mDb is set only here.
		mDbHelper = new TableHelper(mCtx, DATABASE_NAME, DATABASE_TABLE, "type INTEGER, name TEXT, status TEXT, params TEXT, "
				+ "localPath TEXT, ip TEXT, error INTEGER DEFAULT 0, lastError INTEGER DEFAULT 0");
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	private static ContentValues RecValues(sMoviesListEntry rec, String ip)
	{
		ContentValues values = new ContentValues();
		values.put("type", rec.type);
		values.put("name", rec.name);
		values.put("status", rec.status);
		// A null params is stored as the text "null"; MoviesDownloadService's JSON parse skips
		// such a row.
		values.put("params", String.valueOf(rec.params));
		values.put("localPath", rec.localPath);
		// Leaving ip out of the values is what lets an update keep the stored address.
		if (ip != null)
			values.put("ip", ip);
		values.put("error", rec.error ? 1 : 0);
		// A missing date is stored as 0.
		values.put("lastError", (rec.lastError == null) ? 0 : rec.lastError.getTime());
		return values;
	}

	public long createDownload(sMoviesListEntry rec, String ip)
	{
		return mDb.insert(DATABASE_TABLE, null, RecValues(rec, ip));
	}

	/** A null ip keeps the stored one. */
	public boolean updateDownload(long rowId, sMoviesListEntry rec, String ip)
	{
		// True only when a row with that _id existed and was updated.
		return mDb.update(DATABASE_TABLE, RecValues(rec, ip), "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	public boolean deleteDownload(long rowId)
	{
		return mDb.delete(DATABASE_TABLE, "_id=?", new String[] {String.valueOf(rowId)}) > 0;
	}

	public Cursor fetchAllDownloads()
	{
		return mDb.query(DATABASE_TABLE, new String[] {"type", "name", "status", "params", "localPath", "ip", "_id", "error", "lastError"},
				null, null, null, null, null);
	}
}
