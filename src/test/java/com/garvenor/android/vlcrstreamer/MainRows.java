package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.widget.ListView;

import com.garvenor.android.vlcrstreamer_free.R;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Reading and clicking main's rows, and starts that skip what would reach past this machine. */
final class MainRows
{
	/** No setup dialog, no advert download, no "connected" report to the vendor. */
	static void quietStart() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Prefs.setBooleanPref(ctx, "skipFirstPage", true);
		Prefs.setLongPref(ctx, "adsLastTimeChecked", System.currentTimeMillis());
		Prefs.setBooleanPref(ctx, "reportedSuccess", true);
		AppHost.pointWifiAtThisMachine();
	}

	/** main on this machine's Wi-Fi without the scanning service: helpers running elsewhere on the machine can't change its rows. */
	static ActivityController<main> launch()
	{
		ActivityController<main> c = Robolectric.buildActivity(main.class).setup();
		AppHost.idle();
		return c;
	}

	static main.sMainListEntry find(main m, String address)
	{
		for (main.sMainListEntry row : m.mMainListItems)
			if (address.equals(row.confirmedIP) && !row.bSeperator)
				return row;
		return null;
	}

	static main.sMainListEntry ofType(main m, int type)
	{
		for (main.sMainListEntry row : m.mMainListItems)
			if (row.type == type)
				return row;
		return null;
	}

	/** Taps the row as the user does: list position 0 is the pull header. */
	static void click(main m, main.sMainListEntry row)
	{
		ListView lv = ((PullToRefreshListView) m.findViewById(R.id.MainList)).getRefreshableView();
		int pos = m.mMainListItems.indexOf(row) + 1;
		lv.performItemClick(null, pos, pos);
		AppHost.idle();
	}
}
