// Stands in for the AppRate library: counts launches and days since the first launch and, once both
// minimums pass, shows the given rating dialog whose buttons rate (store page), remind later or decline.
package com.tjeannin.apprate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.format.DateUtils;
import android.widget.Button;

public class AppRate
{
	private static final String PREFS_NAME = "apprate_prefs";
	private static final String KEY_LAUNCHES = "launch_count";
	private static final String KEY_FIRST_LAUNCH = "first_launch_time";
	private static final String KEY_NEVER = "dont_show_again";
	private static final String KEY_CRASHED = "app_crashed";

	private final Activity mHost;
	private final SharedPreferences mPrefs;
	private AlertDialog.Builder mBuilder;
	private long mMinDays;
	private long mMinLaunches;
	private boolean mShowIfCrashed = true;
	private String mMarketPrefix = "market://details?id=";

	public AppRate(Activity host)
	{
		mHost = host;
		mPrefs = host.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
	}

	public AppRate setCustomDialog(AlertDialog.Builder builder)
	{
		mBuilder = builder;
		return this;
	}

	public AppRate setMinDaysUntilPrompt(long days)
	{
		mMinDays = days;
		return this;
	}

	public AppRate setMinLaunchesUntilPrompt(long launches)
	{
		mMinLaunches = launches;
		return this;
	}

	public AppRate setShowIfAppHasCrashed(boolean show)
	{
		mShowIfCrashed = show;
		return this;
	}

	public AppRate SetMarketAppPrefix(String prefix)
	{
		mMarketPrefix = prefix;
		return this;
	}

	/** Counts this launch and shows the dialog when it is due. */
	public void init()
	{
		if (!mShowIfCrashed)
			watchForCrash();
		if (mPrefs.getBoolean(KEY_NEVER, false) || (!mShowIfCrashed && mPrefs.getBoolean(KEY_CRASHED, false)))
			return;
		long now = System.currentTimeMillis();
		long launches = mPrefs.getLong(KEY_LAUNCHES, 0) + 1;
		long firstLaunch = mPrefs.getLong(KEY_FIRST_LAUNCH, now);
		mPrefs.edit().putLong(KEY_LAUNCHES, launches).putLong(KEY_FIRST_LAUNCH, firstLaunch).apply();
		if ((launches >= mMinLaunches) && (now - firstLaunch >= mMinDays * DateUtils.DAY_IN_MILLIS))
			showDialog();
	}

	private void watchForCrash()
	{
		final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
		if (previous instanceof CrashFlagger)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new CrashFlagger()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable ex)
			{
				mPrefs.edit().putBoolean(KEY_CRASHED, true).commit();
				if (previous != null)
					previous.uncaughtException(thread, ex);
			}
		});
	}

	private interface CrashFlagger extends Thread.UncaughtExceptionHandler
	{
	}

	private void showDialog()
	{
		// This stub always shows the builder given to setCustomDialog, so that builder has to be
		// set before init is called; the library instead falls back to its own default rating
		// dialog when no custom one is given.
		final AlertDialog dialog = mBuilder.create();
		dialog.show();
		int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
		for (final int which : buttons)
		{
			Button b = dialog.getButton(which);
			if (b != null)
				b.setOnClickListener(v -> {
					onButton(which);
					dialog.dismiss();
				});
		}
	}

	private void onButton(int which)
	{
		SharedPreferences.Editor editor = mPrefs.edit();
		switch (which)
		{
		case DialogInterface.BUTTON_POSITIVE:
			mHost.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mMarketPrefix + mHost.getPackageName())));
			editor.putBoolean(KEY_NEVER, true);
			break;
		case DialogInterface.BUTTON_NEUTRAL:
			editor.putLong(KEY_LAUNCHES, 0).putLong(KEY_FIRST_LAUNCH, System.currentTimeMillis());
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			editor.putBoolean(KEY_NEVER, true);
			break;
		}
		editor.apply();
	}
}
