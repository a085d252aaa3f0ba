/*
 * Tests main's first screen and the screens it opens: the row types of a fresh start and the setup
 * dialog that a decline hides until its row is tapped, SettingsActivity writing each value that
 * Prefsx reads, the rating prompt's seven-day and ten-launch rule, and the full-version screen
 * with its store links. Every test starts from MainRows.quietStart, so launches skip setup, advert
 * download and success report; the Flurry test also checks that nothing is logged under its tag
 * once tracking is off. Each launch builds a new main on the same stored preferences, which is how
 * launch counts and declines carry over.
 */
package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppRunner.class)
public class MainScreenTest
{
	/**
	 * Runs before each test, so only the first test turns the setup page back on.
	 */
	@Before
	public void quiet() throws Exception
	{
		MainRows.quietStart();
	}

	private static main launch()
	{
		return MainRows.launch().get();
	}

	private static List<Integer> types(main m)
	{
		List<Integer> t = new ArrayList<Integer>();
		for (main.sMainListEntry row : m.mMainListItems)
			t.add(row.type);
		return t;
	}

	/**
	 * Found by fragment tag; null when main didn't show the dialog.
	 */
	private static DialogFragment setupDialog(main m)
	{
		return (DialogFragment) m.getFragmentManager().findFragmentByTag("SetupInstructionsFragment");
	}

	@Test
	public void startListsRowsAndShowsSetupInstructionsUntilDeclined() throws Exception
	{
		Prefs.setBooleanPref(RuntimeEnvironment.getApplication(), "skipFirstPage", false);
		main m = launch();
		// The row types of a fresh start, in order; the first row reads "scanning" until a scan
		// finds computers.
		assertEquals(List.of(0, 293, 0, 295, 292, 299, 298), types(m));
		assertEquals(m.getString(R.string.scanning), m.mMainListItems.get(0).text);
		assertEquals(m.getString(R.string.cant_see_your_computer), MainRows.ofType(m, 293).text);
		assertEquals(m.getString(R.string.more), m.mMainListItems.get(2).text);
		ListView lv = ((PullToRefreshListView) m.findViewById(R.id.MainList)).getRefreshableView();
		// One more list position than rows, for the pull header.
		assertEquals(m.mMainListItems.size() + 1, lv.getCount());

		AlertDialog setup = (AlertDialog) setupDialog(m).getDialog();
		assertTrue(setup.isShowing());
		// Declining stops the next launch from showing the dialog; tapping the type 292 row shows
		// it again.
		setup.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppHost.idle();
		m = launch();
		assertNull(setupDialog(m));
		MainRows.click(m, MainRows.ofType(m, 292));
		assertTrue(setupDialog(m).getDialog().isShowing());

		// The type 293 row opens web_screen with urlToOpen ending in "/help.htm".
		MainRows.click(m, MainRows.ofType(m, 293));
		assertEquals(web_screen.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
		assertTrue(Prefs.getStringPref(m, "urlToOpen", "").endsWith("/help.htm"));
	}

	/**
	 * Finds the preference's list position by identity and clicks it; a key not in the list is not
	 * tapped.
	 */
	private static void tap(PreferenceActivity s, String key)
	{
		ListView lv = s.getListView();
		Preference p = s.findPreference(key);
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getAdapter().getItem(i) == p)
				lv.performItemClick(null, i, i);
		AppHost.idle();
	}

	@Test
	public void settingsScreenEditsEveryValuePrefsxReads() throws Exception
	{
		main m = launch();
		MainRows.click(m, MainRows.ofType(m, 299));
		Intent i = shadowOf(m).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), i.getComponent().getClassName());
		PreferenceActivity s = Robolectric.buildActivity(SettingsActivity.class, i).setup().get();
		Prefsx px = new Prefsx(s);
		// Before any tap, the defaults match those Prefsx falls back to.
		assertTrue(px.isTracking() && px.getSavePasswords() && px.getRotation() && px.getShowRecent() && !px.getUseCDCard());
		assertEquals(0, px.getAspectRatio() + px.getAudioFormat());

		// Each tap toggles one checkbox, so every value read below is the opposite of its default.
		for (String key : new String[] { "tracking", "savePasswords", "useSDCard", "rotation", "showRecent" })
			tap(s, key);
		// List picks by position: 2 for aspectRatio and 1 for audioFormat, which Prefsx parses
		// back as the same numbers.
		int[] picks = { 2, 1 };
		String[] lists = { "aspectRatio", "audioFormat" };
		for (int k = 0; k < 2; k++)
		{
			tap(s, lists[k]);
			((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, picks[k], picks[k]);
			AppHost.idle();
		}
		assertFalse(px.isTracking() || px.getSavePasswords() || px.getRotation() || px.getShowRecent());
		assertTrue(px.getUseCDCard());
		assertEquals(2, px.getAspectRatio());
		assertEquals(1, px.getAudioFormat());
		// With useSDCard on, the download folder sits under main.getSDCardPath and ends with a
		// separator.
		assertTrue(px.getDownloadFolder().startsWith(main.getSDCardPath(s)));
		assertTrue(px.getDownloadFolder().endsWith(File.separator));
	}

	/**
	 * Null unless the latest alert is showing and titled as the rating prompt.
	 */
	private static AlertDialog rateDialog(main m)
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return ((d != null) && d.isShowing() && m.getString(R.string.rate_title).equals(shadowOf(d).getTitle())) ? d : null;
	}

	/** Moves the rating prompt's first launch back (its clock is the wall clock, which tests can't move). */
	private static void later(int days)
	{
		// Moves the stored first launch back by whole days, e.g. later(6) then later(1) put it
		// seven days back.
		SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("apprate_prefs", 0);
		p.edit().putLong("first_launch_time", p.getLong("first_launch_time", 0) - days * DateUtils.DAY_IN_MILLIS).commit();
	}

	@Test
	public void ratingPromptAfterSevenDaysAndTenLaunches() throws Exception
	{
		main m = launch();
		later(6);
		// Launches 2 to 10 at six days show no prompt; after one more day the eleventh launch
		// does.
		for (int i = 2; i <= 10; i++)
			assertNull(rateDialog(m = launch()));
		later(1);
		AlertDialog d = rateDialog(m = launch());
		assertNotNull(d);
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		AppHost.idle();

		// After the neutral button, nine launches pass quietly and the tenth prompts again.
		later(8);
		for (int i = 1; i < 10; i++)
			assertNull(rateDialog(m = launch()));
		assertNotNull(rateDialog(launch()));
	}

	private static boolean flurryHeard(String what)
	{
		// Searches Robolectric's captured log for a message starting with what, under the
		// "FlurryAgent" tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			if (item.msg.startsWith(what))
				return true;
		return false;
	}

	@Test
	public void fullVersionShowsAdvantagesAndOpensStoreAnalyticsOnlyWhileTracking() throws Exception
	{
		main m = launch();
		assertFalse(main.isPaidVersion());
		assertTrue(m.findViewById(R.id.btnGetFullVersionLayout).isShown());
		assertTrue(flurryHeard("event main view"));
		m.findViewById(R.id.btnGetFullVersion).performClick();
		Intent i = shadowOf(m).getNextStartedActivity();
		get_full_version g = Robolectric.buildActivity(get_full_version.class, i).setup().get();
		// The advantages text is split on blank lines; its first three parts fill the three lines
		// in order.
		String[] advantages = g.getString(R.string.full_version_advantages).split("\n\n");
		int[] lines = { R.id.TextViewLine1, R.id.TextViewLine2, R.id.TextViewLine3 };
		for (int k = 0; k < 3; k++)
			assertEquals(advantages[k], ((TextView) g.findViewById(lines[k])).getText().toString());
		for (int button : new int[] { R.id.btnGetFullVersion, R.id.btnGetFullVersion1 })
		{
			g.findViewById(button).performClick();
			Intent store = shadowOf(g).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, store.getAction());
			// Both buttons open the same store page of the paid app.
			assertEquals("market://details?id=com.garvenor.android.vlcrstreamer", store.getDataString());
		}
		g.findViewById(R.id.btnLater).performClick();
		assertTrue(g.isFinishing());
		assertTrue(flurryHeard("event get full version view"));

		Prefs.setBooleanPref(m, "tracking", false);
		// The log is cleared first, so only what this launch and get_full_version's lifecycle
		// write is checked.
		ShadowLog.clear();
		launch();
		Robolectric.buildActivity(get_full_version.class).setup().pause().stop();
		assertTrue(ShadowLog.getLogsForTag("FlurryAgent").isEmpty());
	}
}
