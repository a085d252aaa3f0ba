/*
 * Runs a Bonjour (JmDNS) lookup for the helper's service type on the device's Wi-Fi IPv4 address
 * in a background thread, and posts what it finds to the main thread. Static setters supply the
 * main screen, whose found-computers list and scanning flag it rewrites, and the listener that is
 * told each mode. A call that arrives while a scan runs is dropped. After onDestroy, later rounds
 * and still-queued reports are skipped.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * Finds the computers that run the helper (Bonjour on the Wi-Fi address) for main, which binds it.
 * A scan starts when the service starts and on each IService.triggerScan; each of its two rounds
 * replaces main.mFoundComputers and reports updateUI 2, then 3; 1 when there was nothing to scan.
 */
public class BackgroundService extends Service 
{
	/**
	 * The Bonjour type queried in each round; jmdns.list waits up to SCAN_TIME ms for answers.
	 */
	private static final String SERVICE_TYPE = "_streamhelper._tcp.local.";
	/**
	 * Milliseconds per round, so a full scan of two rounds takes about 6 s.
	 */
	private static final long SCAN_TIME = 3000;

	/**
	 * Static, so a report reaches whichever screen registered last; while either value is null,
	 * that part of the report is skipped.
	 */
	private static main sMain = null;
	private static ServiceUpdateUIListener sListener = null;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set under the lock in StartScan and cleared by the scan thread when Scan returns; volatile
	 * so the next StartScan sees the clear.
	 */
	private volatile boolean mScanning = false;
	/**
	 * Read on the scan thread and in posted reports, so rounds and reports queued before onDestroy
	 * stop having any effect.
	 */
	private volatile boolean mDestroyed = false;

	public static void SetMainContext(main mainContext)
	{
		sMain = mainContext;
	}

	public static void setUpdateListener(ServiceUpdateUIListener listener)
	{
		sListener = listener;
	}

	private final IService.Stub mBinder = new IService.Stub()
	{
		public void triggerScan()
		{
			StartScan();
		}
	};

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		StartScan();
	}

	@Override
	public void onDestroy()
	{
		mDestroyed = true;
		super.onDestroy();
	}

	/**
	 * synchronized together with the mScanning check, so two triggers at the same moment start a
	 * single thread.
	 */
	private synchronized void StartScan()
	{
		if (mScanning)
			return;
		mScanning = true;
		new Thread(new Runnable()
		{
			public void run()
			{
				Scan();
				mScanning = false;
			}
		}, "bonjour scan").start();
	}

	private void Scan()
	{
		WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// getIpAddress gives 0 when there is no Wi-Fi address; then nothing is scanned and mode 1
		// is reported.
		int ip = (wm != null) ? wm.getConnectionInfo().getIpAddress() : 0;
		if (ip == 0)
		{
			Report(null, 1);
			return;
		}
		// mDNS answers arrive as multicast, so a multicast lock is held for the whole scan and
		// released in finally.
		WifiManager.MulticastLock lock = wm.createMulticastLock("*** streamer ***");
		lock.setReferenceCounted(true);
		lock.acquire();
		JmDNS jmdns = null;
		try 
		{
			// The int holds the address least significant byte first, so the bytes are taken from
			// low to high. Example: 0x0A01A8C0 becomes 192.168.1.10.
			InetAddress addr = InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
			jmdns = JmDNS.create(addr);
			// Two rounds: mode 2 leaves main marked as scanning and mode 3 ends that. Each round's
			// list replaces the one before, and the loop stops early once the service is
			// destroyed.
			for (int mode = 2; (mode <= 3) && !mDestroyed; mode++)
				Report(ToComputers(jmdns.list(SERVICE_TYPE, SCAN_TIME)), mode);
		} catch (IOException e) 
		{
			Log.i("*** bonjour_strm ***", "scan failed: " + e);
			// A failure in either round reports mode 1 with no list, so main keeps the computers
			// it already had.
			Report(null, 1);
		} finally 
		{
			if (jmdns != null)
				try { jmdns.close(); } catch (IOException e) {}
			lock.release();
		}
	}

	/**
	 * Turns each answer into an entry; answers with no IPv4 address are dropped.
	 */
	private static ArrayList<sComputerEntry> ToComputers(ServiceInfo[] infos)
	{
		ArrayList<sComputerEntry> found = new ArrayList<sComputerEntry>();
		for (ServiceInfo info : infos)
		{
			Inet4Address[] addrs = info.getInet4Addresses();
			if (addrs.length == 0)
				continue;
			sComputerEntry rec = new sComputerEntry();
			rec.name = info.getName();
			rec.allIPs = new ArrayList<String>();
			for (Inet4Address a : addrs)
				rec.allIPs.add(a.getHostAddress());
			rec.confirmedAddress = rec.allIPs.get(0);
			if (info.getPort() != 54340)
				rec.confirmedAddress += ":" + info.getPort();
			HashMap<String,String> txtRecord = new HashMap<String,String>();
			Enumeration<String> names = info.getPropertyNames();
			while (names.hasMoreElements())
			{
				String key = names.nextElement();
				txtRecord.put(key, info.getPropertyString(key));
			}
			rec.setTxtRecord(txtRecord);
			String version = Utility.GetFieldFromTXT(txtRecord, "version");
			try 
			{
				// An empty version counts as a current helper. A number below 4, or text that
				// isn't a number, marks an old one. Examples: "3" is old, "" is not, "4b" is old.
				rec.bOldHelper = (version.length() != 0) && (Integer.parseInt(version) < 4);
			} catch (NumberFormatException e) 
			{
				rec.bOldHelper = true;
			}
			Log.i("*** bonjour_strm ***", "found " + rec);
			found.add(rec);
		}
		return found;
	}

	/**
	 * On the main thread: found (unless null) replaces main's list, then the listener hears mode.
	 */
	private void Report(final ArrayList<sComputerEntry> found, final int mode)
	{
		// Posting keeps the changes to the list and the listener calls on the main thread, where
		// main reads them.
		mHandler.post(new Runnable()
		{
			public void run()
			{
				if (mDestroyed)
					return;
				if (sMain != null)
				{
					if (found != null)
					{
						sMain.mFoundComputers.clear();
						sMain.mFoundComputers.addAll(found);
					}
					// Mode 2 means another round is coming; modes 1 and 3 clear the flag.
					sMain.mNowScanning = (mode == 2);
				}
				if (sListener != null)
					sListener.updateUI(mode);
			}
		});
	}
}
