/*
 * Tests main's saved-computer rows together with the add_computer form that adds, edits or deletes
 * them, and tests connecting from a saved row. The form is followed by taking main's next
 * start-for-result intent, pausing main, and building add_computer from that intent. When the form
 * finishes, its result code is delivered back to main, which is then resumed. Saved computers are
 * written straight into FavoritesDB, and main is paused and resumed before rows are looked up. One
 * test starts a HelperServer, which is stopped afterwards only if it was created.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.garvenor.android.vlcrstreamer_free.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import streamhelper.HelperServer;

@RunWith(AppRunner.class)
public class SavedComputersTest
{
	/**
	 * Stays null unless a test starts a helper, hence the null check in stop.
	 */
	private HelperServer helper;
	private ActivityController<main> mc;
	private main m;
	/**
	 * The intent of the last opened form, kept so back can hand the same intent to receiveResult.
	 */
	private Intent form;

	@Before
	public void start() throws Exception
	{
		MainRows.quietStart();
		mc = MainRows.launch();
		m = mc.get();
	}

	@After
	public void stop()
	{
		if (helper != null)
			helper.stop();
	}

	/** Follows main into the add_computer screen it started, as main pauses. */
	private add_computer openForm(int requestCode)
	{
		ShadowActivity.IntentForResult next = shadowOf(m).getNextStartedActivityForResult();
		assertEquals(add_computer.class.getName(), next.intent.getComponent().getClassName());
		// The request code tells which path opened the form, and the tests expect different codes
		// for each entry point.
		assertEquals(requestCode, next.requestCode);
		form = next.intent;
		// Main is paused before the form is built, in the order a device would use when another
		// activity comes to the front.
		mc.pause();
		return Robolectric.buildActivity(add_computer.class, form).setup().get();
	}

	private void fill(add_computer a, String name, String address, int button)
	{
		((EditText) a.findViewById(R.id.EditName)).setText(name);
		((EditText) a.findViewById(R.id.EditAddress)).setText(address);
		a.findViewById(button).performClick();
	}

	private void back(add_computer a)
	{
		assertTrue(a.isFinishing());
		// The result is delivered before main resumes, matching a device's order of calls.
		shadowOf(m).receiveResult(form, shadowOf(a).getResultCode(), null);
		mc.resume();
		AppHost.idle();
	}

	private static String alertText()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void addByAddressStandsUnderSavedComputersAndBadAddressesGetAlert() throws Exception
	{
		MainRows.click(m, MainRows.ofType(m, 295));
		add_computer a = openForm(295);
		// Both an empty address and "#!?" get the please_enter_name alert, while an https address
		// gets error_in_address, and the form stays open.
		fill(a, "Den", "", R.id.btnSave);
		assertEquals(a.getString(R.string.please_enter_name), alertText());
		fill(a, "Den", "#!?", R.id.btnSave);
		assertEquals(a.getString(R.string.please_enter_name), alertText());
		fill(a, "Den", "https://10.0.0.5", R.id.btnSave);
		assertEquals(a.getString(R.string.error_in_address), alertText());
		assertFalse(a.isFinishing());
		// An empty name is accepted and replaced by the default name, and the new row sits right
		// under the saved_computers header.
		fill(a, "", "http://127.0.0.1:5555", R.id.btnSave);
		back(a);

		main.sMainListEntry row = MainRows.find(m, "127.0.0.1:5555");
		assertNotNull(row);
		assertEquals(a.getString(R.string.add_computer_name_default), row.text);
		assertEquals(101, row.type);
		assertEquals(m.getString(R.string.saved_computers), m.mMainListItems.get(m.mMainListItems.indexOf(row) - 1).text);
	}

	private void saved(String name, String address)
	{
		FavoritesDB db = new FavoritesDB(m);
		db.open();
		// The last two arguments are passed as "0" and an empty string.
		db.createFavorite(name, address, "0", "");
		db.close();
		// Main is paused and resumed, then idled, before the test looks for the new row.
		mc.pause().resume();
		AppHost.idle();
	}

	/** Taps the details icon at the right end of the saved computer's row. */
	private void tapDetails(String address)
	{
		main.sMainListEntry row = MainRows.find(m, address);
		ListView lv = ((PullToRefreshListView) m.findViewById(R.id.MainList)).getRefreshableView();
		// Main list children are one position ahead of mMainListItems indices, and the tag check
		// confirms the right row view was found.
		View v = lv.getChildAt(m.mMainListItems.indexOf(row) + 1 - lv.getFirstVisiblePosition());
		assertEquals(row, v.getTag());
		long t = SystemClock.uptimeMillis();
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP })
			v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() - 10, v.getHeight() / 2f, 0));
		AppHost.idle();
	}

	@Test
	public void detailsIconEditsAndDeletesSavedComputer() throws Exception
	{
		saved("Old", "127.0.0.1:5555");
		saved("Other", "127.0.0.1:6666");
		tapDetails("127.0.0.1:6666");
		add_computer a = openForm(1);
		assertEquals("Other", ((EditText) a.findViewById(R.id.EditName)).getText().toString());
		assertEquals(View.VISIBLE, a.findViewById(R.id.deleteLayout).getVisibility());
		// Saving with a new name and address replaces the 6666 entry rather than adding a row
		// beside it.
		fill(a, "Study", "127.0.0.1:7777", R.id.btnSave);
		back(a);
		assertNull(MainRows.find(m, "127.0.0.1:6666"));
		assertEquals("Study", MainRows.find(m, "127.0.0.1:7777").text);

		tapDetails("127.0.0.1:5555");
		// This form is expected with request code 0, unlike the 1 seen for the other saved row.
		a = openForm(0);
		a.findViewById(R.id.btnDelete).performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle();
		back(a);
		assertNull(MainRows.find(m, "127.0.0.1:5555"));
		assertNotNull(MainRows.find(m, "127.0.0.1:7777"));
	}

	@Test
	public void savedComputerConnectsWhenHelperAnswersElseCantConnect() throws Exception
	{
		helper = new HelperServer(new File("."), 0, null);
		helper.start();
		String addr = "127.0.0.1:" + helper.getPort();
		saved("Den", addr);
		// Port 1 on loopback is expected to refuse connections, so clicking this row must end in
		// the cant_connect alert and start no activity.
		saved("Gone", "127.0.0.1:1");

		MainRows.click(m, MainRows.find(m, "127.0.0.1:1"));
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& m.getString(R.string.cant_connect).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()), 10000));
		assertNull(shadowOf(m).getNextStartedActivity());

		MainRows.click(m, MainRows.find(m, addr));
		assertTrue(AppHost.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null, 10000));
		assertEquals(remote_main.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		// Connecting to the reachable helper starts remote_main and leaves its static address set
		// to the helper's host:port.
		assertEquals(addr, remote_main.g_szMyAddress);
	}
}
