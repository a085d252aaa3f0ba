/*
 * Drives the remote_main movie screen and the movie details menu under Robolectric, against a
 * HelperServer that each test starts over a temporary folder of four 4000-byte .mp4 files. Movies
 * are registered by sending the helper's secure create2 command over plain HTTP. Tests then poll
 * the rendered rows of the movie list until they equal an expected sequence or a 20-second limit
 * passes. Row text is read through the list adapter, details are reached by touching a row's right
 * edge, and a finished child activity's result is handed back to remote_main by hand. The helper
 * held in the field when a test ends is stopped afterwards, including one restarted inside a test.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.VideoActivitySupport;
import com.garvenor.android.vlcrstreamer_free.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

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

/** Issue 4: the movie list of remote_main and a movie's details, against the helper stand-in. */
@RunWith(AppRunner.class)
public class RemoteMainTest
{
	/**
	 * JUnit deletes this folder after each test, so movie files never carry over between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	File folder;
	HelperServer helper;
	/**
	 * Written as host:port and used both for remote_main and for building helper URLs.
	 */
	String address;

	@Before
	public void startHelper() throws Exception
	{
		folder = tmp.newFolder("videos");
		// The names mix upper and lower case, so the expected Alpha, Bravo, charlie, delta order
		// shows that sorting ignores case.
		for (String name : new String[] { "delta", "Alpha", "charlie", "Bravo" })
			Files.write(new File(folder, name + ".mp4").toPath(), new byte[4000]);
		// The port is read back with getPort after start rather than fixed here.
		helper = new HelperServer(folder, 0, null);
		helper.start();
		address = "127.0.0.1:" + helper.getPort();
	}

	@After
	public void stopHelper()
	{
		helper.stop();
	}

	/**
	 * Reads the whole response body as UTF-8 and wraps any checked exception, so the method can be
	 * called inside waitFor lambdas.
	 */
	static String get(String url)
	{
		try
		{
			return new String(new URL(url).openStream().readAllBytes(), "UTF-8");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	/**
	 * The "+" in "Set+" decodes to a space, so the movie's set becomes "Set Alpha", as the details
	 * menu and settings screen later show; the response is ignored.
	 */
	void addMovie(String name, String date) throws Exception
	{
		get("http://" + address + "/secure?command=create2&type=file&set=Set+" + name + "&vb=600&file="
				+ Uri.encode(new File(folder, name + ".mp4").getPath()) + "&date=" + Uri.encode(date));
	}

	/** remote_main as main opens it for the computer at address. */
	static ActivityController<remote_main> openRemoteMain(String address)
	{
		// The version entry goes to RemoteMainInitValues with the name "vm", using a main that is
		// built but never set up, before remote_main itself is created.
		HashMap<String, String> txt = new HashMap<String, String>();
		txt.put("version", "5");
		remote_main.RemoteMainInitValues(Robolectric.buildActivity(main.class).get(), "vm", address, txt);
		return Robolectric.buildActivity(remote_main.class).setup();
	}

	static ListView list(Activity a, int id)
	{
		View v = a.findViewById(id);
		// The id may name a plain ListView or a PullToRefreshListView wrapper, and the inner list
		// is returned so adapter calls and item clicks reach the real rows.
		return (v instanceof ListView) ? (ListView) v : ((PullToRefreshListView) v).getRefreshableView();
	}

	/** The texts of a list's rows from..count-less. */
	static List<String> texts(ListView lv, int from, int less)
	{
		List<String> texts = new ArrayList<String>();
		// Each row view is built fresh from the adapter with no convertView. With 5 adapter items,
		// from 1 and less 1 read positions 1 to 3.
		for (int i = from; i < lv.getAdapter().getCount() - less; i++)
			texts.add(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text)).getText().toString());
		return texts;
	}

	static List<String> rows(remote_main rm)
	{
		// The first and last adapter positions are dropped, so index i of the result is list
		// position i+1, which is how the click positions below line up.
		return texts(list(rm, R.id.MoviesList), 1, 1);
	}

	static boolean waitRows(remote_main rm, String... expected) throws InterruptedException
	{
		// Returns false rather than failing on timeout, and callers assert on it.
		return AppHost.waitFor(() -> rows(rm).equals(Arrays.asList(expected)), 20000);
	}

	static void click(ListView lv, int position)
	{
		lv.performItemClick(null, position, 0);
		// Runs work posted by the click before the caller checks what was started.
		AppHost.idle();
	}

	static boolean touch(View v, int action, float x, float y)
	{
		// The result tells whether the view consumed the event, which lets tests check which rows
		// react to touch.
		return v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0));
	}

	static boolean touch(View v, int action, float x)
	{
		return touch(v, action, x, 5);
	}

	static void yes()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle();
	}

	@Test
	public void movieListFromMain() throws Exception
	{
		main m = AppHost.startMain().get();
		View pull = m.findViewById(R.id.MainList);
		for (int i = 0; !AppHost.waitFor(() -> m.mMainListItems.stream().anyMatch(r -> address.equals(r.confirmedIP)), 12000); i++)
		{
			assertTrue(i < 4);
			AppHost.pullDown(pull);
		}
		int pos = 0;
		while (!address.equals(m.mMainListItems.get(pos).confirmedIP))
			pos++;
		click(list(m, R.id.MainList), pos + 1);
		remote_main rm = Robolectric.buildActivity(remote_main.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// With no movies registered, the list shows the empty hint, the upgrade row and an empty
		// Movies section.
		assertTrue(waitRows(rm, "No movies yet", "Read about the full version", "Movies", "Delete me"));

		ListView lv = list(rm, R.id.MoviesList);
		// Position 1 is the "No movies yet" row, which opens remote_browse; position 2 opens
		// get_full_version.
		click(lv, 1);
		assertEquals(remote_browse.class.getName(), shadowOf(rm).getNextStartedActivity().getComponent().getClassName());
		click(lv, 2);
		assertEquals(get_full_version.class.getName(), shadowOf(rm).getNextStartedActivity().getComponent().getClassName());

		addMovie("delta", "2020-01-01 10:00:00 +0000");
		addMovie("Alpha", "2020-01-03 10:00:00 +0000");
		addMovie("charlie", "2020-01-04 10:00:00 +0000");
		// Once movies exist the empty hint is gone.
		assertTrue(waitRows(rm, "Read about the full version", "Movies", "Alpha", "charlie", "delta", "Delete me"));
		addMovie("Bravo", "2020-01-02 10:00:00 +0000");
		// With four movies a Recent section appears: charlie and Alpha carry the two latest dates
		// and are listed newest first.
		assertTrue(waitRows(rm, "Read about the full version", "Recent movies", "charlie", "Alpha",
				"Movies", "Alpha", "Bravo", "charlie", "delta", "Delete me"));
	}

	@Test
	public void hintSearchAndLostConnection() throws Exception
	{
		addMovie("Alpha", "2020-01-03 10:00:00 +0000");
		addMovie("Bravo", "2020-01-02 10:00:00 +0000");
		remote_main rm = openRemoteMain(address).get();
		assertTrue(waitRows(rm, "Read about the full version", "Movies", "Alpha", "Bravo", "Delete me"));

		ListView lv = list(rm, R.id.MoviesList);
		// Position 5 is the "Delete me" row, since rows index 4 maps to list position 5.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 5, 0);
		AppHost.idle();
		yes();
		assertEquals(Arrays.asList("Read about the full version", "Movies", "Alpha", "Bravo"), rows(rm));
		// A freshly opened remote_main also lacks the row, so dismissing it persists beyond this
		// activity.
		assertTrue(waitRows(openRemoteMain(address).get(), "Read about the full version", "Movies", "Alpha", "Bravo"));

		rm.findViewById(R.id.btnStartSearch).performClick();
		((EditText) rm.findViewById(R.id.EditSearch)).setText("BR");
		// In search mode only matching movies are listed, and "BR" matching Bravo shows that the
		// match ignores case.
		assertEquals(Arrays.asList("Bravo"), rows(rm));
		((EditText) rm.findViewById(R.id.EditSearch)).setText("");
		assertEquals(Arrays.asList("Alpha", "Bravo"), rows(rm));

		// The port is kept so a new helper can later answer on the same address.
		int port = helper.getPort();
		helper.stop();
		// The condition is never true, so this simply waits 2.5 seconds; the rows are unchanged
		// afterwards, so the loss is not shown that soon.
		AppHost.waitFor(() -> false, 2500);
		assertEquals(Arrays.asList("Alpha", "Bravo"), rows(rm));
		assertTrue(waitRows(rm, "Connection lost"));
		rm.findViewById(R.id.btnStopSearch).performClick();
		assertEquals(Arrays.asList("Connection lost"), rows(rm));
		// The new helper has no movies registered, so recovery shows the empty list without
		// reopening the screen.
		helper = new HelperServer(folder, port, null);
		helper.start();
		assertTrue(waitRows(rm, "No movies yet", "Read about the full version", "Movies"));
	}

	/** Opens the details of the movie row at position through its right-edge icon. */
	static movie_details_menu openDetails(remote_main rm, int position)
	{
		// Position is an adapter position, converted to a child index by subtracting the first
		// visible position.
		ListView lv = list(rm, R.id.MoviesList);
		View row = lv.getChildAt(position - lv.getFirstVisiblePosition());
		touch(row, MotionEvent.ACTION_DOWN, row.getWidth() - 10);
		touch(row, MotionEvent.ACTION_UP, row.getWidth() - 10);
		return Robolectric.buildActivity(movie_details_menu.class, shadowOf(rm).getNextStartedActivity()).setup().get();
	}

	static void result(remote_main rm, movie_details_menu details)
	{
		assertTrue(details.isFinishing());
		// The original intent is passed so Robolectric can match the result to rm's
		// start-for-result request.
		shadowOf(rm).receiveResult(details.getIntent(), shadowOf(details).getResultCode(), null);
		AppHost.idle();
	}

	@Test
	public void movieDetails() throws Exception
	{
		addMovie("Alpha", "2020-01-03 10:00:00 +0000");
		addMovie("Bravo", "2020-01-02 10:00:00 +0000");
		// Waits until the helper's movie listing contains neither text before the list is opened.
		assertTrue(AppHost.waitFor(() -> !get("http://" + address + "/secure?command=movies").matches(".*(segments|not processed).*"), 20000));
		remote_main rm = openRemoteMain(address).get();
		assertTrue(waitRows(rm, "Read about the full version", "Movies", "Alpha", "Bravo", "Delete me"));

		movie_details_menu details = openDetails(rm, 3);
		ListView menu = list(details, R.id.menuList);
		assertEquals(Arrays.asList("Play movie", "Copy to device", "See movie settings", "Rename", "Set Alpha", "Delete"),
				texts(menu, 0, 0));
		// The "Set Alpha" row consumes a touch, while the Rename row does not.
		assertTrue(touch(menu.getChildAt(4), MotionEvent.ACTION_DOWN, 10));
		assertFalse(touch(menu.getChildAt(3), MotionEvent.ACTION_DOWN, 10));
		// Copy to device only offers the purchase dialog, and the details screen stays open.
		click(menu, 1);
		assertTrue(ShadowAlertDialog.getLatestDialog().isShowing());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("purchase the full version"));
		assertFalse(details.isFinishing());

		click(menu, 2);
		// Each settings row is read as title=date, and the values come from the create2 parameters
		// sent by addMovie.
		movie_settings_display settings = Robolectric.buildActivity(movie_settings_display.class,
				shadowOf(details).getNextStartedActivity()).setup().get();
		assertEquals("Alpha", ((TextView) settings.findViewById(R.id.txtMovieName)).getText().toString());
		ListView sl = list(settings, R.id.SettingsList);
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < sl.getAdapter().getCount(); i++)
		{
			View v = sl.getAdapter().getView(i, null, sl);
			shown.add(((TextView) v.findViewById(R.id.title)).getText() + "=" + ((TextView) v.findViewById(R.id.date)).getText());
		}
		assertEquals("Settings=Set Alpha", shown.get(0));
		assertTrue(shown.contains("Video bitrate (kbps)=600"));
		assertTrue(shown.contains("Type=file"));
		assertTrue(shown.contains("File=" + new File(folder, "Alpha.mp4").getPath()));

		// Play finishes details, and rm then starts the player on Alpha's playlist at the helper,
		// which the helper really serves.
		click(menu, 0);
		result(rm, details);
		Intent play = shadowOf(rm).getNextStartedActivity();
		assertEquals(VideoActivitySupport.class.getName(), play.getComponent().getClassName());
		String path = play.getStringExtra("path");
		assertEquals("http://" + address + "/Alpha/stream.m3u8?finish=1&integer=1", path);
		assertEquals("Alpha", play.getStringExtra("name"));
		assertTrue(get(path).startsWith("#EXTM3U"));

		details = openDetails(rm, 3);
		click(list(details, R.id.menuList), 3);
		result(rm, details);
		AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
		EditText name = (EditText) shadowOf(rename).getView();
		assertEquals("Alpha", name.getText().toString());
		// A two-letter name is refused with a toast and the dialog stays open; "Zulu" is accepted
		// and keeps Alpha's place ahead of Bravo.
		name.setText("Zz");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(rm.getString(R.string.please_provide_a_longer_name), ShadowToast.getTextOfLatestToast());
		assertTrue(rename.isShowing());
		name.setText("Zulu");
		rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(rename.isShowing());
		assertTrue(waitRows(rm, "Read about the full version", "Movies", "Zulu", "Bravo", "Delete me"));

		// Position 4 is Bravo; menu position 5 is Delete, confirmed through the dialog, and the
		// helper's listing no longer has it.
		details = openDetails(rm, 4);
		click(list(details, R.id.menuList), 5);
		yes();
		result(rm, details);
		assertTrue(waitRows(rm, "Read about the full version", "Movies", "Zulu", "Delete me"));
		assertFalse(get("http://" + address + "/secure?command=movies").contains("Bravo"));
	}
}
