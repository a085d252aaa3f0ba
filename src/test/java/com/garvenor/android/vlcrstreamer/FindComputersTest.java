package com.garvenor.android.vlcrstreamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.garvenor.android.vlcrstreamer_free.R;

import java.io.File;
import java.net.InetAddress;
import java.util.Collections;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import streamhelper.HelperServer;

@RunWith(AppRunner.class)
public class FindComputersTest
{
	private HelperServer helper;
	/**
	 * A bare JmDNS registration closed after the test along with the helper.
	 */
	private JmDNS oldHelper;

	@After
	public void stop() throws Exception
	{
		if (helper != null)
			helper.stop();
		if (oldHelper != null)
			oldHelper.close();
	}

	/**
	 * The scan is detected only by a live thread named "bonjour scan".
	 */
	private static boolean scanRunning()
	{
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("bonjour scan"));
	}

	/** Pulls the list down, as often as a user would, until the row shows. */
	private static boolean pullUntilListed(main m, String address) throws Exception
	{
		View lv = m.findViewById(R.id.MainList);
		// At most three pulls: each waits for any scan to end, pulls, waits up to 3 seconds for
		// the scan thread, then waits for the row or the scan's end.
		for (int i = 0; (i < 3) && (MainRows.find(m, address) == null); i++)
		{
			AppHost.waitFor(() -> !scanRunning(), 20000);
			AppHost.pullDown(lv);
			AppHost.waitFor(() -> scanRunning(), 3000);
			AppHost.waitFor(() -> (MainRows.find(m, address) != null) || !scanRunning(), 20000);
		}
		return MainRows.find(m, address) != null;
	}

	@Test
	public void pullToRefreshFindsHelpersAndConnectChecksVersion() throws Exception
	{
		MainRows.quietStart();
		main m = AppHost.startMain().get();
		helper = new HelperServer(new File("."), 0, null);
		helper.start();
		String addr = "127.0.0.1:" + helper.getPort();
		oldHelper = JmDNS.create(InetAddress.getByName("127.0.0.1"), "old");
		oldHelper.registerService(ServiceInfo.create(HelperServer.SERVICE_TYPE, "old helper", 1, 0, 0,
				Collections.singletonMap("version", "3")));

		assertTrue(pullUntilListed(m, addr));
		assertTrue(pullUntilListed(m, "127.0.0.1:1"));
		assertEquals(m.getString(R.string.found_computers), m.mMainListItems.get(0).text);
		// Once computers are found, the row of type 293 is no longer listed.
		assertNull(MainRows.ofType(m, 293));

		// The old helper's row gets the wrong-version alert and no activity starts.
		MainRows.click(m, MainRows.find(m, "127.0.0.1:1"));
		assertEquals(m.getString(R.string.wrong_helper_version), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertNull(shadowOf(m).getNextStartedActivity());

		MainRows.click(m, MainRows.find(m, addr));
		Intent next = shadowOf(m).getNextStartedActivity();
		assertEquals(remote_main.class.getName(), next.getComponent().getClassName());
		assertEquals(addr, remote_main.g_szMyAddress);
	}
}
