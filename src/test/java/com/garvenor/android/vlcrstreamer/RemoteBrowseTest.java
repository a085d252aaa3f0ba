/*
 * Drives the folder browser, the favourite folders and the create-movie screen reached from
 * remote_main, against a HelperServer that serves a temporary "videos" folder. Before each test
 * the folder gets a movie with a subtitle file, a text file, a Disc folder holding VIDEO_TS and an
 * empty Gone folder. The helper starts on a free port, and the tests pass its address to
 * RemoteMainTest.openRemoteMain. Each screen is built from the intent the previous one queued, and
 * results are handed back by hand with receiveResult. Listings load asynchronously, so checks poll
 * through waitBrowse for up to 20 s.
 */
package com.garvenor.android.vlcrstreamer;

import static com.garvenor.android.vlcrstreamer.RemoteMainTest.click;
import static com.garvenor.android.vlcrstreamer.RemoteMainTest.list;
import static com.garvenor.android.vlcrstreamer.RemoteMainTest.texts;
import static com.garvenor.android.vlcrstreamer.RemoteMainTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import kankan.wheel.widget.WheelView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import streamhelper.HelperServer;

/** Issue 4: browsing the helper's folders, favourite folders and creating a movie. */
@RunWith(AppRunner.class)
public class RemoteBrowseTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Set in startHelper and read by every test; rm is replaced whenever a test reopens the remote
	 * screen, and openBrowse clicks on whichever one is current.
	 */
	File folder;
	HelperServer helper;
	String address;
	remote_main rm;

	@Before
	public void startHelper() throws Exception
	{
		folder = tmp.newFolder("videos");
		Files.write(new File(folder, "Alpha.mp4").toPath(), new byte[1500000]);
		Files.write(new File(folder, "Alpha.srt").toPath(), "1\n00:00:01,000 --> 00:00:02,000\nHi\n".getBytes());
		// The rows the tests expect list only Alpha.mp4 and the folders, so neither the .srt file
		// nor notes.txt appears in the browser.
		Files.write(new File(folder, "notes.txt").toPath(), "x".getBytes());
		new File(folder, "Disc/VIDEO_TS").mkdirs();
		new File(folder, "Gone").mkdirs();
		// Port 0 lets the helper pick a free port, which getPort reads back.
		helper = new HelperServer(folder, 0, null);
		helper.start();
		address = "127.0.0.1:" + helper.getPort();
	}

	@After
	public void stopHelper()
	{
		helper.stop();
	}

	remote_browse openBrowse()
	{
		rm.findViewById(R.id.btnBrowse).performClick();
		return Robolectric.buildActivity(remote_browse.class, shadowOf(rm).getNextStartedActivity()).setup().get();
	}

	static String folderShown(remote_browse b)
	{
		return ((TextView) b.findViewById(R.id.textFolder)).getText().toString();
	}

	static boolean waitBrowse(remote_browse b, String dir, String... rows) throws InterruptedException
	{
		// The folder label and the rows must match at the same time, with the rows compared in
		// order starting from "Up..".
		return AppHost.waitFor(() -> folderShown(b).equals(dir)
				&& texts(list(b, R.id.PlaylistList), 1, 0).equals(Arrays.asList(rows)), 20000);
	}

	static <T extends Activity> T next(Activity from, Class<T> cls)
	{
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails at once if the previous screen started a different activity than expected.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void browseFolders() throws Exception
	{
		rm = RemoteMainTest.openRemoteMain(address).get();
		remote_browse b = openBrowse();
		String home = folder.getPath();
		assertTrue(waitBrowse(b, home, "Up..", "Alpha.mp4", "Disc", "Gone"));
		ListView lv = list(b, R.id.PlaylistList);

		// Positions are one-based over the rows: 1 is "Up..", 2 Alpha.mp4, 3 Disc, 4 Gone. A
		// folder holding VIDEO_TS lists a "Play DVD" entry.
		click(lv, 3);
		assertTrue(waitBrowse(b, home + "/Disc", "Up..", "Play DVD", "VIDEO_TS"));
		b.findViewById(R.id.btnUpDir).performClick();
		assertTrue(waitBrowse(b, home, "Up..", "Alpha.mp4", "Disc", "Gone"));
		click(lv, 1);
		// Going up from home lists its parent, which holds "videos".
		assertTrue(AppHost.waitFor(() -> folderShown(b).equals(folder.getParent()) && texts(lv, 1, 0).contains("videos"), 20000));

		b.findViewById(R.id.btnDrive).performClick();
		// The drives view is titled "Drives" and includes "tmp".
		assertTrue(AppHost.waitFor(() -> folderShown(b).equals("Drives") && texts(lv, 1, 0).contains("tmp"), 20000));
		b.findViewById(R.id.btnHome).performClick();
		assertTrue(waitBrowse(b, home, "Up..", "Alpha.mp4", "Disc", "Gone"));

		// Search filters the rows without the "Up.." row and ignores case: "dis" leaves only Disc.
		b.findViewById(R.id.btnStartSearch).performClick();
		((EditText) b.findViewById(R.id.EditSearch)).setText("dis");
		assertEquals(Arrays.asList("Disc"), texts(lv, 1, 0));
		b.findViewById(R.id.btnStopSearch).performClick();

		// Gone is removed after it was listed; opening it shows the toast and falls back to home,
		// where it is no longer listed.
		new File(folder, "Gone").delete();
		click(lv, 4);
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(b.getString(R.string.dir_dont_exist_going_to_home)), 20000));
		assertTrue(waitBrowse(b, home, "Up..", "Alpha.mp4", "Disc"));
	}

	@Test
	public void favouriteFolders() throws Exception
	{
		rm = RemoteMainTest.openRemoteMain(address).get();
		remote_browse b = openBrowse();
		String home = folder.getPath();
		assertTrue(waitBrowse(b, home, "Up..", "Alpha.mp4", "Disc", "Gone"));
		click(list(b, R.id.PlaylistList), 3);
		assertTrue(waitBrowse(b, home + "/Disc", "Up..", "Play DVD", "VIDEO_TS"));

		b.findViewById(R.id.btnSetDefault).performClick();
		remote_favorites fav = next(b, remote_favorites.class);
		ListView fl = list(fav, R.id.PlaylistList);
		// Position 0, "Add current directory", adds Disc, the folder the browser is in.
		click(fl, 0);
		assertEquals(Arrays.asList("Add current directory", "Disc"), texts(fl, 0, 0));

		b.findViewById(R.id.btnHome).performClick();
		assertTrue(waitBrowse(b, home, "Up..", "Alpha.mp4", "Disc", "Gone"));
		b.findViewById(R.id.btnSetDefault).performClick();
		fav = next(b, remote_favorites.class);
		fl = list(fav, R.id.PlaylistList);
		assertEquals(Arrays.asList("Add current directory", "Disc"), texts(fl, 0, 0));
		// A touch-up at x=20 followed by a click on the Disc row chooses it: the favourites screen
		// finishes, and its result sends the browser to Disc.
		touch(fl, MotionEvent.ACTION_UP, 20);
		fl.performItemClick(fl.getChildAt(1), 1, 0);
		assertTrue(fav.isFinishing());
		shadowOf(b).receiveResult(fav.getIntent(), shadowOf(fav).getResultCode(), null);
		assertTrue(waitBrowse(b, home + "/Disc", "Up..", "Play DVD", "VIDEO_TS"));
		b.findViewById(R.id.btnHome).performClick();
		// A fresh remote screen and browser now open in Disc rather than home.
		rm = RemoteMainTest.openRemoteMain(address).get();
		b = openBrowse();
		assertTrue(waitBrowse(b, home + "/Disc", "Up..", "Play DVD", "VIDEO_TS"));

		b.findViewById(R.id.btnSetDefault).performClick();
		fav = next(b, remote_favorites.class);
		fl = list(fav, R.id.PlaylistList);
		View row = fl.getChildAt(1);
		// The same click after a touch-up 10 px from the row's right edge removes the favourite
		// instead and keeps the screen open.
		touch(fl, MotionEvent.ACTION_UP, row.getWidth() - 10);
		fl.performItemClick(row, 1, 0);
		assertFalse(fav.isFinishing());
		assertEquals(Arrays.asList("Add current directory"), texts(fl, 0, 0));

		// With Disc deleted, opening the browser shows the toast, lands on home and resets
		// defaultDirvm to home.
		new File(folder, "Disc/VIDEO_TS").delete();
		new File(folder, "Disc").delete();
		rm = RemoteMainTest.openRemoteMain(address).get();
		assertTrue(waitBrowse(openBrowse(), home, "Up..", "Alpha.mp4", "Gone"));
		assertTrue(ShadowToast.showedToast(b.getString(R.string.dir_dont_exist_going_to_home)));
		assertEquals(home, Prefs.getStringPref(b, "defaultDirvm", ""));

		// A stored path with an extra leading slash is shown as stored, and going up keeps that
		// prefix.
		Prefs.setStringPref(b, "defaultDirvm", "/" + home);
		rm = RemoteMainTest.openRemoteMain(address).get();
		b = openBrowse();
		assertTrue(waitBrowse(b, "/" + home, "Up..", "Alpha.mp4", "Gone"));
		click(list(b, R.id.PlaylistList), 1);
		assertTrue(waitBrowse(b, "/" + folder.getParent(), "Up..", "videos"));
	}

	/**
	 * Opens a wheel's panel with its button, checks that the wheel's parent view is visible, then
	 * selects the item index.
	 */
	static void pick(create_movie_screen c, int button, int wheel, int item)
	{
		c.findViewById(button).performClick();
		assertEquals(View.VISIBLE, ((View) c.findViewById(wheel).getParent()).getVisibility());
		((WheelView) c.findViewById(wheel)).setCurrentItem(item);
	}

	@Test
	public void createMovie() throws Exception
	{
		ActivityController<remote_main> rmc = RemoteMainTest.openRemoteMain(address);
		rm = rmc.get();
		remote_browse b = openBrowse();
		rmc.pause();
		assertTrue(waitBrowse(b, folder.getPath(), "Up..", "Alpha.mp4", "Disc", "Gone"));
		// Position 2 is Alpha.mp4, which opens the create-movie screen.
		click(list(b, R.id.PlaylistList), 2);
		create_movie_screen c = next(b, create_movie_screen.class);
		// The badges fill in once the helper has answered, and each shows 1.
		assertTrue(AppHost.waitFor(() -> c.findViewById(R.id.badgeSubtitles).getVisibility() == View.VISIBLE, 20000));
		assertEquals("1", ((TextView) c.findViewById(R.id.badgeSubtitles)).getText().toString());
		assertEquals("1", ((TextView) c.findViewById(R.id.badgeAudioTracks)).getText().toString());
		assertEquals(View.VISIBLE, c.findViewById(R.id.relWheelNormal).getVisibility());
		// Subtitle wheel index 2 and audio wheel index 1 appear below as subtitletrack=2 and
		// audiotrack=2.
		pick(c, R.id.btnSelectSubtitles, R.id.wheelSubtitles, 2);
		pick(c, R.id.btnSelectAudioTrack, R.id.wheelAudioTrack, 1);

		// Copying to the device is refused with a full-version message, and the screen stays open.
		c.findViewById(R.id.btnCopyToDevice).performClick();
		AppHost.idle();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("purchase the full version"));
		assertFalse(c.isFinishing());

		// In advanced mode, width wheel index 4 and vb wheel index 0 give width=0 and vb=200 in
		// the saved command, with no good parameter.
		pick(c, R.id.btnSelectAdvanced, R.id.wheelWidth, 4);
		((WheelView) c.findViewById(R.id.wheelVB)).setCurrentItem(0);
		c.findViewById(R.id.btnWatch).performClick();
		String command = Prefs.getStringPref(c, "lastWheelCommand", "");
		assertTrue(command, command.contains("keyframe=30&type=file&"));
		assertTrue(command, command.contains("&vb=200&") && command.contains("&width=0&") && !command.contains("&good="));
		assertTrue(command, command.endsWith("&audiotrack=2&subtitles=1&subtitletrack=2"));
		// Watching again in normal mode finishes the screen; the helper's record below holds the
		// normal settings, width 960 and vb 1800 with a good value.
		c.findViewById(R.id.btnSelectNormal).performClick();
		c.findViewById(R.id.btnWatch).performClick();
		assertTrue(c.isFinishing());

		// Results go back by hand: the create screen's result finishes the browser, and the
		// browser's result then reaches the remote screen.
		shadowOf(b).receiveResult(c.getIntent(), shadowOf(c).getResultCode(), null);
		assertTrue(b.isFinishing());
		shadowOf(rm).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), null);
		rmc.resume();
		// On resume the creating popup shows until the player starts, then hides; the player gets
		// Alpha's stream path.
		assertEquals(View.VISIBLE, rm.findViewById(R.id.relCreatingPopup).getVisibility());
		assertTrue(AppHost.waitFor(() -> shadowOf(rm).peekNextStartedActivity() != null, 20000));
		assertEquals(View.INVISIBLE, rm.findViewById(R.id.relCreatingPopup).getVisibility());
		assertEquals("http://" + address + "/Alpha/stream.m3u8?finish=1&integer=1",
				shadowOf(rm).getNextStartedActivity().getStringExtra("path"));

		String movies = RemoteMainTest.get("http://" + address + "/secure?command=movies");
		// The client id the screen saved must match the one the helper recorded for the movie.
		for (String p : new String[] { "\"clientid\":\"" + Prefs.getStringPref(rm, "lastWheelClientId", ""), "\"width\":\"960\"",
				"\"vb\":\"1800\"", "\"subtitletrack\":\"2\"", "\"audiotrack\":\"2\"", "\"good\":\"" })
			assertTrue(p, movies.contains(p));
	}
}
