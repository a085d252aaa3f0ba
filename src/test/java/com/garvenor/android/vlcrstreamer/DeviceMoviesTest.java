/*
 * Tests, under Robolectric with AppRunner, how a movie is copied from a HelperServer to the device
 * and how the movies kept on the device are listed. The first test queues a movie through main,
 * has the helper create it, runs the MoviesDownloadService that the queuing started, and checks
 * the row's status sequence, the copied bytes, the params file and what remote_main then shows.
 * The second seeds folders and database rows directly, opens remote_main from main's section with
 * no address, then plays one movie, retries a failed one against a closed port and deletes one
 * through the long-press dialog. Both tests share the app's own DownloadedMoviesDB and the
 * download folder from Prefsx.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import streamhelper.HelperServer;

/** Issue 6: the download service and the movies on the device (main's section, remote_main without an address). */
@RunWith(AppRunner.class)
public class DeviceMoviesTest
{
	/**
	 * Holds the source movie that the helper serves in the first test; JUnit deletes it after each
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Only the first test starts a helper, so this stays null in the second and stopHelper must
	 * check it.
	 */
	private HelperServer helper;
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Stops the helper so its port and threads don't outlive the test.
	 */
	@After
	public void stopHelper()
	{
		if (helper != null)
			helper.stop();
	}

	/**
	 * Prefsx creates the folder and ends the path with a separator, so appending a name gives a
	 * child path directly, e.g. downloadFolder() + "Kept".
	 */
	private String downloadFolder()
	{
		return new Prefsx(app).getDownloadFolder();
	}

	/**
	 * Reads the whole response body as UTF-8; for an http URL an error status surfaces as an
	 * IOException rather than a body.
	 */
	private static String get(String url) throws Exception
	{
		try (InputStream in = new URL(url).openStream())
		{
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	/** A movie folder as the service leaves it. */
	private File movieFolder(String dir, String params) throws Exception
	{
		// A one-segment playlist of three bytes is enough for the list and the player; params.txt
		// is written only when given, and the second test expects a folder with no database row to
		// be shown by the "name" inside it ("Loose movie"), not by its folder name.
		File f = new File(downloadFolder() + dir);
		f.mkdirs();
		Files.writeString(new File(f, "stream.m3u8").toPath(), "#EXTM3U\n#EXTINF:10.0,\nstream-1.ts\n#EXT-X-ENDLIST\n");
		Files.write(new File(f, "stream-1.ts").toPath(), new byte[] {1, 2, 3});
		if (params != null)
			Files.writeString(new File(f, "params.txt").toPath(), params);
		return f;
	}

	/**
	 * The serverid is derived from the name, e.g. "Kept" gives "Kept-id"; ip is the address the
	 * row would be downloaded from, and the returned id is what row() looks up.
	 */
	private long addRow(String name, String status, File folder, String ip, boolean error) throws Exception
	{
		sMoviesListEntry rec = new sMoviesListEntry();
		rec.type = 7;
		rec.name = name;
		rec.status = status;
		rec.params = new JSONObject().put("name", name).put("serverid", name + "-id");
		rec.localPath = folder.getPath();
		rec.error = error;
		// A fresh handle per call, closed before returning, as row() does too.
		DownloadedMoviesDB db = new DownloadedMoviesDB(app).open();
		long id = db.createDownload(rec, ip);
		db.close();
		return id;
	}

	/** The table row's {status, error, lastError}, or null when the row is gone. */
	private String[] row(long rowId)
	{
		// Columns are read by index: 6 is matched against the id, and 2, 7 and 8 give status,
		// error and lastError, so a change in the table's column order breaks these reads; if no
		// row matches, res stays null.
		DownloadedMoviesDB db = new DownloadedMoviesDB(app).open();
		Cursor c = db.fetchAllDownloads();
		String[] res = null;
		while (c.moveToNext())
			if (c.getLong(6) == rowId)
				res = new String[] {c.getString(2), c.getString(7), c.getString(8)};
		c.close();
		db.close();
		return res;
	}

	/**
	 * The refreshable ListView inside the pull-to-refresh wrapper; its adapter positions are
	 * offset by the pull header.
	 */
	private static ListView movieList(remote_main r)
	{
		return ((PullToRefreshListView)r.findViewById(R.id.MoviesList)).getRefreshableView();
	}

	/** The rows remote_main shows ("text|details"), by list position (0 is the pull header). */
	private static List<String> rows(remote_main r)
	{
		ListView lv = movieList(r);
		ListAdapter a = lv.getAdapter();
		List<String> res = new ArrayList<String>();
		res.add("header");
		// The loop starts at 1 past the header and stops before the adapter's last position, so
		// each index of the result equals the list position used by click().
		for (int p = 1; p < a.getCount() - 1; p++)
		{
			// A null convertView makes the adapter build a fresh row; rows without a text1 view
			// give just "text".
			View v = a.getView(p, null, lv);
			TextView t1 = (TextView)v.findViewById(R.id.text1);
			res.add(((TextView)v.findViewById(R.id.text)).getText() + (t1 == null ? "" : "|" + t1.getText()));
		}
		return res;
	}

	/**
	 * Only the part before "|" is compared, so "Failed" finds "Failed|<error text>"; a missing
	 * text fails with the current rows in the message.
	 */
	private static int position(remote_main r, String text)
	{
		List<String> rows = rows(r);
		for (int p = 0; p < rows.size(); p++)
			if (rows.get(p).split("\\|")[0].equals(text))
				return p;
		throw new AssertionError(text + " not in " + rows);
	}

	/**
	 * Idles the main looper afterwards so the work the click posts has run before the caller
	 * checks results.
	 */
	private static void click(remote_main r, String text)
	{
		ListView lv = movieList(r);
		int p = position(r, text);
		lv.performItemClick(lv.getAdapter().getView(p, null, lv), p, p);
		AppHost.idle();
	}

	/**
	 * Robolectric only records startService calls, so this drains the recorded intents, discarding
	 * other services, until it reaches MoviesDownloadService, then creates the service itself and
	 * runs onStartCommand once.
	 */
	private MoviesDownloadService runStartedService()
	{
		Intent svc;
		do
			svc = shadowOf(app).getNextStartedService();
		while ((svc != null) && !svc.getComponent().getClassName().equals(MoviesDownloadService.class.getName()));
		assertNotNull("download service not started", svc);
		return Robolectric.buildService(MoviesDownloadService.class, svc).create().startCommand(0, 1).get();
	}

	@Test
	public void serviceCopiesQueuedMovieFromHelper() throws Exception
	{
		// 5.5 MiB of seeded random bytes, so each run has the same data; the copy must come back
		// as exactly 6 segments whose concatenation is these bytes.
		byte[] movie = new byte[(int)(5.5 * 1024 * 1024)];
		new Random(6).nextBytes(movie);
		File source = tmp.newFile("Trip.mp4");
		Files.write(source.toPath(), movie);
		main m = AppHost.startMain().get();
		// Before any download, main has no movies-on-device row.
		for (main.sMainListEntry e : m.mMainListItems)
			assertFalse(e.text.equals(m.getString(R.string.movies_on_device)));
		// Port 0 lets the helper pick a free port; the null third argument, unlike LoginTest's
		// "pw", leaves it without a password.
		helper = new HelperServer(tmp.getRoot(), 0, null);
		helper.start();
		String ip = "127.0.0.1:" + helper.getPort();
		sMoviesListEntry rec = new sMoviesListEntry();
		rec.name = "Trip";
		rec.status = "not processed";
		rec.params = new JSONObject().put("name", "Trip");
		rec.localPath = downloadFolder() + "Trip";
		// The fresh database gives this first row id 1, which is why the checks below read row(1).
		m.AddMovieEntryToDownloads(rec, ip);
		assertEquals("queued", row(1)[0]);
		// remote_main reads its target from these static values, so they must be set before the
		// activity is built.
		remote_main.RemoteMainInitValues(m, "helper", ip, new HashMap<String, String>());
		remote_main r = Robolectric.buildActivity(remote_main.class).setup().get();

		get(main.baseAddress(ip) + "secure?command=create2&file=" + URLEncoder.encode(source.getPath(), "UTF-8"));
		// The queuing recorded a start of the download service; this runs it.
		MoviesDownloadService svc = runStartedService();
		// seen keeps each status once per change, in order, while polling up to 30 seconds for
		// completion and the service having stopped.
		List<String> seen = new ArrayList<String>();
		AppHost.waitFor(() -> {
			String status = row(1)[0];
			if (seen.isEmpty() || !seen.get(seen.size() - 1).equals(status))
				seen.add(status);
			return status.equals("complete") && !MoviesDownloadService.isRunning();
		}, 30000);
		assertTrue(seen.toString(), seen.contains("waiting"));
		assertEquals("complete", seen.get(seen.size() - 1));
		for (String s : seen)
			assertTrue(s, s.matches("queued|waiting|downloading - \\d+%|complete"));
		assertTrue(shadowOf(svc).isStoppedBySelf());

		// Rebuilds the movie by reading the playlist's non-comment lines as segment file names and
		// concatenating their bytes.
		File dir = new File(rec.localPath);
		ByteArrayOutputStream copied = new ByteArrayOutputStream();
		int segments = 0;
		for (String line : Files.readAllLines(new File(dir, "stream.m3u8").toPath()))
			if (!line.startsWith("#"))
			{
				copied.write(Files.readAllBytes(new File(dir, line).toPath()));
				segments++;
			}
		assertEquals(6, segments);
		assertArrayEquals(movie, copied.toByteArray());
		// The local params.txt must carry the same serverid as the helper's first listed movie,
		// tying the copy to the helper's record.
		JSONObject onHelper = new JSONObject(get(main.baseAddress(ip) + "secure?command=movies")).getJSONArray("movies").getJSONObject(0);
		assertEquals(onHelper.getJSONObject("params").getString("serverid"),
				new JSONObject(Files.readString(new File(dir, "params.txt").toPath())).getString("serverid"));

		String onDevice = r.getString(R.string.movies_on_device);
		// remote_main refreshes on its own, so the test waits for the section title to be followed
		// by "Trip", then asserts with the rows shown.
		AppHost.waitFor(() -> rows(r).contains(onDevice) && rows(r).get(rows(r).indexOf(onDevice) + 1).equals("Trip"), 5000);
		List<String> shown = rows(r);
		assertEquals(shown.toString(), "Trip", shown.get(shown.indexOf(onDevice) + 1));
	}

	@Test
	public void moviesOnDeviceListPlayDeleteAndRetry() throws Exception
	{
		int deadPort;
		// Opening and closing a socket on port 0 yields a port that nothing listens on, so the
		// retried download fails to connect.
		try (ServerSocket s = new ServerSocket(0))
		{
			deadPort = s.getLocalPort();
		}
		movieFolder("Loose", "{\"name\":\"Loose movie\",\"serverid\":\"loose-id\"}");
		File kept = movieFolder("Kept", null);
		long keptRow = addRow("Kept", "complete", kept, "127.0.0.1:1", false);
		File failed = movieFolder("Failed", null);
		long failedRow = addRow("Failed", "queued", failed, "127.0.0.1:" + deadPort, true);

		main m = AppHost.startMain().get();
		List<String> mainRows = new ArrayList<String>();
		for (main.sMainListEntry e : m.mMainListItems)
			mainRows.add(e.text);
		// lastIndexOf being above indexOf proves the section text appears at least twice in main;
		// the later occurrence is clicked, one position further down for the pull header.
		int p = mainRows.lastIndexOf(m.getString(R.string.movies_on_device));
		assertTrue(mainRows.toString(), p > mainRows.indexOf(m.getString(R.string.movies_on_device)));
		ListView mainList = ((PullToRefreshListView)m.findViewById(R.id.MainList)).getRefreshableView();
		mainList.performItemClick(null, p + 1, p + 1);
		Intent open = shadowOf(m).getNextStartedActivity();
		assertEquals(remote_main.class.getName(), open.getComponent().getClassName());
		// An empty address means remote_main is opened without a computer.
		assertEquals("", remote_main.g_szMyAddress);
		remote_main r = Robolectric.buildActivity(remote_main.class, open).setup().get();
		// A condition that never holds turns waitFor into a fixed 300 ms run of the looper,
		// letting the list load.
		AppHost.waitFor(() -> false, 300);

		List<String> shown = rows(r);
		// The section ends with the title, then the failed row with its error text, then "Kept",
		// then the loose folder.
		assertTrue(shown.toString(), shown.get(shown.size() - 4).equals(r.getString(R.string.movies_on_device)));
		assertTrue(shown.toString(), shown.get(shown.size() - 3).startsWith("Failed|" + r.getString(R.string.error_downloading)));
		assertEquals("Kept", shown.get(shown.size() - 2));
		assertEquals("Loose movie", shown.get(shown.size() - 1));

		click(r, "Kept");
		Intent play = shadowOf(r).getNextStartedActivity();
		assertEquals(kept.getPath() + "/stream.m3u8", play.getStringExtra("path"));
		assertEquals("Kept", play.getStringExtra("name"));

		// Drains earlier service starts so runStartedService below finds the one that the retry
		// tap records.
		while (shadowOf(app).getNextStartedService() != null)
			;
		click(r, "Failed");
		// Tapping an errored row resets error and lastError to "0" and drops the error text before
		// the service runs.
		assertEquals("0", row(failedRow)[1]);
		assertEquals("0", row(failedRow)[2]);
		assertFalse(rows(r).toString(), rows(r).get(position(r, "Failed")).contains(r.getString(R.string.error_downloading)));
		// lastError is compared with this wall-clock millisecond value, so it must be set by this
		// attempt.
		long before = System.currentTimeMillis();
		MoviesDownloadService svc = runStartedService();
		AppHost.waitFor(() -> row(failedRow)[1].equals("1") && !MoviesDownloadService.isRunning(), 15000);
		assertEquals("1", row(failedRow)[1]);
		assertTrue(Long.parseLong(row(failedRow)[2]) >= before);
		assertTrue(shadowOf(svc).isStoppedBySelf());
		AppHost.waitFor(() -> rows(r).get(position(r, "Failed")).contains(r.getString(R.string.error_downloading)), 3000);
		assertTrue(rows(r).toString(), rows(r).get(position(r, "Failed")).contains(r.getString(R.string.error_downloading)));

		ListView lv = movieList(r);
		int keptPos = position(r, "Kept");
		// The listener is called directly with a null view, then the dialog's positive button
		// confirms the delete of folder, row and list entry.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, keptPos, keptPos);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> !kept.exists() && !rows(r).contains("Kept"), 5000);
		assertFalse(kept.exists());
		assertEquals(null, row(keptRow));
		assertFalse(rows(r).toString(), rows(r).contains("Kept"));
	}
}
