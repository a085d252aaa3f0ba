/*
 * Tests the login flow against a HelperServer that requires the password "pw": a saved favourite
 * opens remote_main, whose refused first call starts login_screen for a result. The screen rejects
 * an empty password with an alert, shows a tip for a lost password, and finishes with result 1
 * once the right one is entered. After that result reaches remote_main, Command holds the password
 * for that address only and sends it when a call gives none, while a wrong one is refused with
 * 401. Turning savePasswords off and launching main again leaves no stored password.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import streamhelper.HelperServer;

@RunWith(AppRunner.class)
public class LoginTest
{
	private HelperServer helper;

	@After
	public void stop()
	{
		if (helper != null)
			helper.stop();
	}

	private static String alertText()
	{
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The next login screen that remote_main opens (the shared record also holds plain starts). */
	private static ShadowActivity.IntentForResult nextLogin(remote_main r, long ms) throws Exception
	{
		// A one-element array lets the lambda keep what it finds; draining stops at the first
		// login intent so later records stay unread.
		ShadowActivity.IntentForResult[] login = { null };
		AppHost.waitFor(() -> {
			ShadowActivity.IntentForResult next;
			while ((login[0] == null) && ((next = shadowOf(r).getNextStartedActivityForResult()) != null))
				if (next.intent.getComponent().getClassName().equals(login_screen.class.getName()))
					login[0] = next;
			return login[0] != null;
		}, ms);
		return login[0];
	}

	@Test
	public void firstRefusedCallAsksPasswordThenEveryCallSendsIt() throws Exception
	{
		MainRows.quietStart();
		helper = new HelperServer(new File("."), 0, "pw");
		helper.start();
		String addr = "127.0.0.1:" + helper.getPort();
		String movies = main.baseAddress(addr) + "secure?command=movies";
		FavoritesDB db = new FavoritesDB(RuntimeEnvironment.getApplication());
		db.open();
		// The favourite points main at the helper without any network scan.
		db.createFavorite("Den", addr, "0", "");
		db.close();
		main m = MainRows.launch().get();
		MainRows.click(m, MainRows.find(m, addr));
		// Waits up to 10 seconds for main to start remote_main, peeking so the intent stays for
		// the next line.
		assertTrue(AppHost.waitFor(() -> shadowOf(m).peekNextStartedActivity() != null, 10000));

		remote_main r = Robolectric.buildActivity(remote_main.class, shadowOf(m).getNextStartedActivity()).setup().get();
		ShadowActivity.IntentForResult login = nextLogin(r, 10000);
		// remote_main asks for the login with request code 99999.
		assertEquals(99999, login.requestCode);

		login_screen l = Robolectric.buildActivity(login_screen.class, login.intent).setup().get();
		EditText pw = l.findViewById(R.id.EditPassword);
		l.findViewById(R.id.btnSend).performClick();
		assertEquals(l.getString(R.string.login_please_enter_password), alertText());
		l.findViewById(R.id.btnLostPassword).performClick();
		assertEquals(l.getString(R.string.lost_password_tip), alertText());
		assertFalse(l.isFinishing());
		pw.setText("pw");
		l.findViewById(R.id.btnSend).performClick();
		assertTrue(l.isFinishing());
		assertEquals(1, shadowOf(l).getResultCode());
		// Hands result code 1 back to remote_main as the login's activity result.
		shadowOf(r).receiveResult(login.intent, 1, null);

		assertEquals("pw", Command.GetPassword(m, addr));
		// An address with no stored password gives "".
		assertEquals("", Command.GetPassword(m, "127.0.0.1:1"));
		// With no password given, the call still succeeds, so the stored one is sent.
		assertEquals(200, Command.SendCommandWithAuth(m, movies, addr, null, false, new AtomicBoolean(), null).HttpCode);
		assertEquals(401, Command.SendCommandWithAuth(m, movies, addr, "wrong", false, new AtomicBoolean(), null).HttpCode);

		// With saving off, launching main clears the stored password.
		Prefs.setBooleanPref(m, "savePasswords", false);
		MainRows.launch();
		assertEquals("", Command.GetPassword(m, addr));
	}
}
