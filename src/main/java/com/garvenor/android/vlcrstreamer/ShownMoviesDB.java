/*
 * Keeps per-movie resume data in its own SQLite file. open() creates the TableHelper and a
 * writable handle, and every other method needs that handle; close() releases it. Callers insert a
 * row with createShown or change an existing one with updateShownByMovieId. The movie id column
 * has no unique constraint, so after repeated inserts fetchShownByMovieId stands on the first
 * matching row.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Where each movie was left off (ms) and its length (ms), by movie id.
 */
public class ShownMoviesDB
{
	public static final String	SHOWN_MOVIE_ID		= "SHOWN_MOVIE_ID";
	public static final String	SHOWN_LAST_POS		= "SHOWN_LAST_POS";
	public static final String	SHOWN_TOT_LENGTH	= "SHOWN_TOT_LENGTH";

	private static final String DATABASE_NAME		= "shown.db";
	private static final String DATABASE_TABLE		= "shown";

	private final Context		mCtx;
	private TableHelper			mDbHelper;
	private SQLiteDatabase		mDb;

	public ShownMoviesDB(Context ctx)
	{
		mCtx = ctx;
	}

	public ShownMoviesDB open()
	{
		// These columns follow the _id column that TableHelper adds; positions and lengths in ms
		// are stored as INTEGER.
		mDbHelper = new TableHelper(mCtx, DATABASE_NAME, DATABASE_TABLE, SHOWN_MOVIE_ID + " TEXT, " + SHOWN_LAST_POS + " INTEGER, " + SHOWN_TOT_LENGTH + " INTEGER");
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}

	public void close()
	{
		mDbHelper.close();
	}

	/**
	 * Insert and update share this helper so both write the same two columns; only insert adds the
	 * movie id, because update selects rows by it.
	 */
	private static ContentValues ShownValues(long lastPos, long totLength)
	{
		ContentValues values = new ContentValues();
		values.put(SHOWN_LAST_POS, lastPos);
		values.put(SHOWN_TOT_LENGTH, totLength);
		return values;
	}

	public long createShown(String movieId, long lastPos, long totLength)
	{
		ContentValues values = ShownValues(lastPos, totLength);
		values.put(SHOWN_MOVIE_ID, movieId);
		return mDb.insert(DATABASE_TABLE, null, values);
	}

	public boolean updateShownByMovieId(String movieId, long lastPos, long totLength)
	{
		// Returns false when no row matched, as for a movie never shown before, and nothing is
		// written then.
		return mDb.update(DATABASE_TABLE, ShownValues(lastPos, totLength), SHOWN_MOVIE_ID + "=?", new String[] {movieId}) > 0;
	}

	/** The cursor stands on the movie's row; it is empty when the movie was never shown. */
	public Cursor fetchShownByMovieId(String movieId)
	{
		Cursor c = mDb.query(DATABASE_TABLE, new String[] {SHOWN_MOVIE_ID, SHOWN_LAST_POS, SHOWN_TOT_LENGTH},
				SHOWN_MOVIE_ID + "=?", new String[] {movieId}, null, null, null);
		if (c != null)
			c.moveToFirst();
		return c;
	}
}
