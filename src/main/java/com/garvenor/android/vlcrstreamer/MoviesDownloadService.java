/*
 * The first onStartCommand starts a worker thread. The thread keeps going over the pending
 * download rows until none is left or the service is destroyed. For each row it asks that row's
 * helper for its movie list. While the movie is still being made, it saves the playlist once it is
 * ready to play and marks the row waiting. Once the movie is complete, it copies the playlist,
 * each segment and the params, updating the percentage as it goes. Each status change is written
 * to the table and announced as updateUI(1) on the main thread.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Copies every row of DownloadedMoviesDB that is neither complete nor in error from its helper into
 * the row's localPath: stream.m3u8 (segment URIs made local), the segments and params.txt. The status
 * goes "queued" -> "waiting" (the helper still converts) -> "downloading - N%" -> "complete"; a helper
 * that can't be reached sets error and lastError. Stops itself when no such row is left.
 */
public class MoviesDownloadService extends Service implements Runnable
{
	public static String							customLocalPath	= "";

	/**
	 * Static so that isRunning answers for any caller; it is true from the first start until the
	 * worker ends or onDestroy runs.
	 */
	private static volatile boolean					mRunning		= false;
	private static volatile ServiceUpdateUIListener	mUpdateListener	= null;

	/**
	 * Set by onDestroy; the worker checks it before each pass, each row and each segment, but a
	 * segment already being copied runs to its end.
	 */
	private volatile boolean						mStop			= false;
	private int										mLastStartId;
	private final Handler							mHandler		= new Handler(Looper.getMainLooper());
	/**
	 * One shared Runnable posted to the main looper; copying mUpdateListener into a local means a
	 * listener cleared between the check and the call can't cause a null call.
	 */
	private final Runnable							mNotify			= new Runnable()
	{
		public void run()
		{
			ServiceUpdateUIListener listener = mUpdateListener;
			if (listener != null)
				listener.updateUI(1);
		}
	};

	public static boolean isRunning()
	{
		return mRunning;
	}

	public static void setUpdateListener(ServiceUpdateUIListener listener)
	{
		mUpdateListener = listener;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId)
	{
		// Keeps the newest start id for the stopSelf call at the end of run; a start that arrives
		// while the worker runs only updates this id.
		mLastStartId = startId;
		if (!mRunning)
		{
			mRunning = true;
			new Thread(this, "MoviesDownloadService").start();
		}
		// START_NOT_STICKY: a killed process does not restart the service until it is started
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy()
	{
		mStop = true;
		mRunning = false;
		super.onDestroy();
	}

	public void run()
	{
		while (!mStop)
		{
			List<sMoviesListEntry> pending = LoadPendingDownloads();
			// No pending rows ends the loop, and with it the service.
			if (pending.size() == 0)
				break;

			boolean bWaiting = false;
			for (sMoviesListEntry rec : pending)
			{
				// Each row is tried once per pass. Any row the helper is still converting makes
				// the pass end with a 2 s sleep, so the helper is polled about every 2 s plus the
				// time the pass itself takes.
				if (!mStop && !CopyMovie(rec))
					bWaiting = true;
			}
			if (bWaiting)
				SystemClock.sleep(2000);
		}
		// Holds the same lock as onStartCommand, so no start is handled between clearing mRunning
		// and stopSelf. stopSelf is skipped after onDestroy, because the service is already going
		// away.
		synchronized (this)
		{
			mRunning = false;
			if (!mStop)
				stopSelf(mLastStartId);
		}
	}

	private List<sMoviesListEntry> LoadPendingDownloads()
	{
		List<sMoviesListEntry> pending = new ArrayList<sMoviesListEntry>();
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(this);
		downloadsDB.open();
		Cursor c = downloadsDB.fetchAllDownloads();
		while (c.moveToNext())
		{
			// Column 2 is status and column 7 is error, in fetchAllDownloads' order; complete rows
			// and rows in error are left out.
			if (c.getString(2).equalsIgnoreCase("complete") || (c.getInt(7) == 1))
				continue;
			try
			{
				sMoviesListEntry rec = new sMoviesListEntry();
				// params is parsed first, so a row with bad JSON is skipped before anything is
				// built from it.
				rec.params = new JSONObject(c.getString(3));
				rec.type = c.getInt(0);
				rec.name = c.getString(1);
				rec.status = c.getString(2);
				rec.localPath = c.getString(4);
				rec.ip = c.getString(5);
				rec.rowId = c.getLong(6);
				pending.add(rec);
			}
			catch (JSONException e)
			{
			}
		}
		c.close();
		downloadsDB.close();
		return pending;
	}

	private void SaveRec(sMoviesListEntry rec)
	{
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(this);
		downloadsDB.open();
		// A null ip keeps the stored address; the whole row is written, including the error
		// fields.
		downloadsDB.updateDownload(rec.rowId, rec, null);
		downloadsDB.close();
		mHandler.post(mNotify);
	}

	private void SetStatus(sMoviesListEntry rec, String status)
	{
		// Only a real change is written, so repeated percentages cause no database write and no UI
		// update. Example: with 300 segments, segments 0 to 2 all read 0%.
		if (!status.equals(rec.status))
		{
			rec.status = status;
			SaveRec(rec);
		}
	}

	/** Returns false while the helper still converts the movie, true once it is copied or failed. */
	private boolean CopyMovie(sMoviesListEntry rec)
	{
		try
		{
			sMoviesListEntry movie = FindMovieOnHelper(rec);
			// A movie that is missing on the helper, or that the helper failed to make, is handled
			// like a network failure.
			if ((movie == null) || movie.FailedToCreate())
				throw new IOException("the helper has no movie " + rec.name);
			// The helper's current params replace the stored ones and are written with the next
			// save.
			rec.params = movie.params;

			// Uri.encode leaves '/', ':' and the backslash alone, so a name like "a b/c" becomes
			// "a%20b/c/stream.m3u8".
			URL playlistUrl = new URL(main.baseAddress(rec.ip) + Uri.encode(rec.name + "/stream.m3u8", "//:\\"));
			if (!movie.status.equalsIgnoreCase("complete"))
			{
				// a playlist on the device lists the row among the movies on the device
				if (movie.ReadyToPlay())
					CopyPlaylist(playlistUrl, rec.localPath);
				SetStatus(rec, "waiting");
				return false;
			}

			List<String> segments = CopyPlaylist(playlistUrl, rec.localPath);
			for (int i = 0; i < segments.size(); i++)
			{
				if (mStop)
					return true;
				// The percentage counts segments started. Example: segment 5 of 20 shows 25%. It
				// never shows 100%; the status goes straight to complete.
				SetStatus(rec, String.format("downloading - %d%%", i * 100 / segments.size()));
				// Each segment URI is resolved against the playlist URL. The file is saved under
				// the decoded last path segment, which the encoded name CopyPlaylist wrote into
				// the local playlist resolves to.
				CopyFile(new URL(playlistUrl, segments.get(i)), new File(rec.localPath, Uri.decode(LocalName(segments.get(i)))));
			}
			// params.txt is written after the last segment, just before the row is marked
			// complete.
			WriteFile(new File(rec.localPath, "params.txt"), rec.params.toString().getBytes());
			SetStatus(rec, "complete");
		}
		catch (IOException e)
		{
			Log.e("*** streamer ***", "download of " + rec.name + " failed: " + e);
			// A row in error is left out of later passes by LoadPendingDownloads, so this download
			// goes no further here.
			rec.error = true;
			rec.lastError = new Date();
			SaveRec(rec);
		}
		// true also covers errors and stops, so only a movie still being converted makes the
		// worker sleep.
		return true;
	}

	private sMoviesListEntry FindMovieOnHelper(sMoviesListEntry rec) throws IOException
	{
		String myurl = String.format("%ssecure?command=movies", main.baseAddress(rec.ip));
		// A null password means the one saved for this ip. The new AtomicBoolean is never set, so
		// the request is never cancelled and the result is not null.
		CommandResult response = Command.SendCommandWithAuth(this, myurl, rec.ip, null, false, new AtomicBoolean(), null);
		// response.response stays null when no answer came, for example after a connection error.
		if ((response == null) || (response.response == null))
			throw new IOException("no reply from " + myurl);
		try
		{
			JSONArray arrMovies = new JSONObject(response.response).getJSONArray("movies");
			for (int i = 0; i < arrMovies.length(); i++)
			{
				JSONObject movieDict = arrMovies.getJSONObject(i);
				// The first entry whose name matches exactly is used; null is returned if none
				// does.
				if (rec.name.equals(movieDict.getString("name")))
				{
					sMoviesListEntry movie = new sMoviesListEntry();
					movie.name = rec.name;
					movie.status = movieDict.getString("status");
					movie.params = movieDict.getJSONObject("params");
					return movie;
				}
			}
		}
		catch (JSONException e)
		{
			throw new IOException("bad movie list from " + myurl + ": " + response, e);
		}
		return null;
	}

	/** The last path segment of a playlist URI, still URL-encoded. */
	private static String LocalName(String uri)
	{
		// Drops any query and fragment, then keeps what follows the last '/'. Example:
		// "seg/part%201.ts?x=1" gives "part%201.ts"; a bare name is kept whole.
		String path = uri.replaceAll("[?#].*$", "");
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** Saves the playlist with its segment URIs turned into local names; returns the original URIs. */
	private List<String> CopyPlaylist(URL url, String localPath) throws IOException
	{
		List<String> segments = new ArrayList<String>();
		StringBuilder playlist = new StringBuilder();
		// Lines are trimmed. A non-empty line that does not start with '#' is a segment URI and is
		// replaced by its local name; tags and blank lines are copied as they are.
		try (BufferedReader rd = new BufferedReader(new InputStreamReader(OpenUrl(url))))
		{
			String line;
			while ((line = rd.readLine()) != null)
			{
				line = line.trim();
				if ((line.length() > 0) && !line.startsWith("#"))
				{
					segments.add(line);
					line = LocalName(line);
				}
				playlist.append(line).append('\n');
			}
		}
		// Written only after the whole playlist has been read, so a read failure leaves any
		// earlier local copy in place.
		WriteFile(new File(localPath, "stream.m3u8"), playlist.toString().getBytes());
		return segments;
	}

	private static InputStream OpenUrl(URL url) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		int code = connection.getResponseCode();
		// Any code other than 200 closes the connection and is thrown as an IOException that
		// carries the code.
		if (code != HttpURLConnection.HTTP_OK)
		{
			connection.disconnect();
			throw new IOException(url + ": HTTP " + code);
		}
		// The caller must close the returned stream; the try-with-resources blocks in CopyPlaylist
		// and CopyFile do this.
		return connection.getInputStream();
	}

	private static void CopyFile(URL url, File file) throws IOException
	{
		// The local file is created or truncated before the first byte arrives, so a failed copy
		// leaves a partial file that the next attempt overwrites.
		try (InputStream in = OpenUrl(url); OutputStream out = new FileOutputStream(file))
		{
			byte[] buf = new byte[64 * 1024];
			int len;
			while ((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
		}
	}

	private static void WriteFile(File file, byte[] data) throws IOException
	{
		try (OutputStream out = new FileOutputStream(file))
		{
			out.write(data);
		}
	}
}
