/*
 * Runs the start screen: a pull-to-refresh list of computers found by a bound background service,
 * computers saved in the favorites database, downloaded movies and fixed action rows. Each row
 * carries a type code that picks both how it is drawn and what a tap does. Codes 1-100 point into
 * mScannedComputers (type-1) and 101-200 into mSavedComputers (type-101), so those lists must stay
 * in step with the rows. Service updates go through a listener into a debounced Handler runnable,
 * which rebuilds only the found-computers section. Static helpers also handle the advert JSON,
 * download and playback databases, saved passwords and store links.
 */
package com.garvenor.android.vlcrstreamer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.flurry.android.FlurryAgent;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.garvenor.android.vlcrstreamer.activities.SettingsActivity;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;
import com.tjeannin.apprate.AppRate;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;

public class main extends Activity 
{
	/**
	 * Advert configuration shared by the static getters below. It is filled by LoadMyAds and
	 * replaced by GetUpdatedAdsTask; while it is null every getter returns -1 or null.
	 */
	private static JSONObject mMyAdsDict = null;
	/**
	 * Set in onResume and cleared in onPause, so it is non-null only while this activity is in the
	 * foreground.
	 */
	public static main Instance = null;
	/**
	 * One row of the main list. The adapter uses the separator layout only when type is 0, and
	 * HandlePressOnMainList maps type back to a computer list or a fixed action.
	 */
	static class sMainListEntry
	{
		boolean bSeperator;
		int icon;
		String text;
		/**
		 * Fixed action rows use 291-299, and the two computer ranges are list offsets: type 3 is
		 * mScannedComputers.get(2), type 102 is mSavedComputers.get(1).
		 */
		int type;		// 0=separator/header, 1-100=found ones, 101-200=saved ones
		String confirmedIP;
		ArrayList<String> allIPs;
		HashMap<String,String> txtRecord;
		/**
		 * The adapter greys the computer icon for states 0 and 4. Saved rows keep the 0 set by
		 * AddMainListEntry, so they show computer_gray, while scanned rows are set to 1.
		 */
		int 	nConnectionState;	// 0 = not tested yet, 1 - connected, 2 - connecting, 3 - disconnect, 4 - err
		/**
		 * When true the adapter makes the row's subtitle visible; otherwise the subtitle stays
		 * hidden.
		 */
		boolean bOldHelper;
	}
	
	// 0 - unknown, 1 - not tablet, 2 - is tablet
	static private int mDeviceIsTablet = 0;
	/**
	 * Shorter screen side in pixels divided by 320, so it does not depend on orientation: a
	 * 720x1280 screen gives 2.25 in either orientation.
	 */
	static private double g_fScreenRatio = 1;
	/**
	 * 48 dp converted to pixels. The adapter treats touches this close to a row's right edge as
	 * presses on the details icon.
	 */
	static private double g_f48 = 48;
	/**
	 * Timeouts in milliseconds, set on both the client and the request in GetXMLResponse.
	 */
	private static int GET_XML_RESPONSE_SOCKET_TIMEOUT = 4000;
	private static int GET_XML_RESPONSE_SCONNECTION_TIMEOUT = 5000;
	/**
	 *
	 * @return true for Amazon version, false for Google Play version
	 */
	static public boolean ThisIsAmazon()
	{
		String paymentMethod = "GooglePlay";

		return paymentMethod.equals("Amazon");
	}
	/**
	 * @return true for paid version, false for free version
	 */
	static public boolean isPaidVersion()
	{
		return false;
	}

	static public String GetFlurryKey()
	{
		return isPaidVersion()
				?
				"YOUR_FLURRY_API_KEY_PAID"
				:
				"YOUR_FLURRY_API_KEY_FREE";
	}
		
	/**
	 * Uses the smaller dimension so the ratio survives rotation. It also refreshes g_f48, which
	 * the list adapter needs before any row is touched.
	 */
	private void CalcScreenRatio()
	{
        int nWidth = getResources().getDisplayMetrics().widthPixels;
        int nHeight = getResources().getDisplayMetrics().heightPixels;
        if (nHeight > nWidth)
        	g_fScreenRatio = nWidth / 320.0;
        else
        	g_fScreenRatio = nHeight / 320.0;
		Log.i("*** streamer ***", String.format("dbg: ### screen ratio=%f (w=%d, h=%d) ###", g_fScreenRatio, nWidth, nHeight));
		g_f48 = CalcDPI2Real(this, 48);
	}

	/**
	 * Scales by densityDpi/160 and truncates: 48 at 320 dpi gives 96, and 48 at 240 dpi gives 72.
	 */
	public static int CalcDPI2Real(Context ctx, int val)
	{
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float px = val * (metrics.densityDpi / 160f);
		return (int)px;
	}

	/**
	 * Inverse of CalcDPI2Real, also truncating: 100 px at 480 dpi gives 33.
	 */
	public static int CalcRealToDPI(Context ctx, int val)
	{
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float dp = val / (metrics.densityDpi / 160f);
		return (int)dp;
	}
	
	/**
	 * The URL travels in the "urlToOpen" preference rather than the Intent, so it must be written
	 * before the activity starts. A later call overwrites it.
	 */
	public static void OpenURLInternally(Context ctx, String url)
	{
		Prefs.setStringPref(ctx, "urlToOpen", url);
		ctx.startActivity(new Intent(ctx, web_screen.class));
	}
	

    /**
     * Null until mConnection reports a connection and again after a disconnect, so callers must
     * check for null.
     */
    public IService getEngineInterface() {
		return engineInterface;
	}
			
	/**
	 * Rebuilds only the found-computers section and leaves the saved, movies and action sections
	 * in place. It expects row 0 to be the found-computers header. It finds the section's first
	 * row, deletes rows up to the next header, and inserts fresh rows at the same index. It
	 * refills mScannedComputers in the same sorted order, so type-1 still indexes it.
	 */
	private void UpdateMainListFromFoundComputersList()
	{
		mNowScanning = Command.IsWiFiConnected(this, true);
		mScannedComputers.clear();
		
		// If no row matches, the loop leaves i at the list size, and the placeholder below is
		// appended at the end.
		int i, type=0, indexOfFirstBonjourComputer=-1;
		for (i=0; i<mMainListItems.size(); i++)
		{
			type = mMainListItems.get(i).type;
			// The section starts either with the "can't see your computer" placeholder (293) or
			// with the first computer, which is always numbered 1.
			if ((type==293) || (type==1))	
			{
				indexOfFirstBonjourComputer = i;				
				break;
			}
		}		
		if (indexOfFirstBonjourComputer != -1)
		{
			// type still holds the matched row's non-zero type, so the first pass removes that
			// row. The loop stops at the next header (type 0) or at the end of the list.
			while (type != 0)
			{
				mMainListItems.remove(indexOfFirstBonjourComputer);
				if (indexOfFirstBonjourComputer < mMainListItems.size())
					type = mMainListItems.get(indexOfFirstBonjourComputer).type;
				else
					type = 0;
			}			
		}
		
		// An empty scan result puts back the 293 help row at i, where the old section began.
		if (mFoundComputers.size() == 0)
		{
			sMainListEntry trec = new sMainListEntry();
			trec.bSeperator = false;
			trec.icon = R.drawable.icon_help;
			trec.text = getString(R.string.cant_see_your_computer);
			trec.type = 293;
			trec.confirmedIP = "";
			trec.allIPs = null;
			trec.nConnectionState = 1;
			trec.txtRecord = new HashMap<String,String>();
			
			// The header shows the spinner only while Wi-Fi is up; otherwise it reverts to the
			// plain title.
			if (Command.IsWiFiConnected(this, false))
			{
				mMainListItems.get(0).icon = R.drawable.xml_rotate_white;			
				mMainListItems.get(0).text = getString(R.string.scanning);
			}
			else
			{
				mMainListItems.get(0).icon = 0;
				mMainListItems.get(0).text = getString(R.string.found_computers);
			}
			
			mMainListItems.add(i, trec);							
		}
		else
		{
			mMainListItems.get(0).icon = 0;
			mMainListItems.get(0).text = getString(R.string.found_computers);
			// Numbering restarts at 1, so the n-th sorted computer gets type n and maps to
			// mScannedComputers.get(n-1).
			type = 1;
			i = indexOfFirstBonjourComputer;
			if (i == -1)
				i = 0;
			if (mFoundComputers != null)
			{
				// Sorts a copy so mFoundComputers keeps its order; sComputerEntry must be
				// Comparable for this call.
				ArrayList<sComputerEntry> _mFoundComputers = new ArrayList<sComputerEntry>(mFoundComputers);
				Collections.sort(_mFoundComputers);					
				for (sComputerEntry rec: _mFoundComputers)
				{
					if (rec != null)
					{
						mScannedComputers.add(rec);
						sMainListEntry trec = new sMainListEntry();
						trec.bSeperator = false;
						trec.icon = R.drawable.computer;
						trec.text = rec.name;
						trec.type = type; 
						trec.confirmedIP = rec.confirmedAddress;
						trec.allIPs = CopyArrayList(rec.allIPs);
						trec.nConnectionState = 1;
						trec.txtRecord = rec.getTxtRecord();
						trec.bOldHelper = rec.bOldHelper;
						
						mMainListItems.add(i, trec);													
						type++;
						i++;
					}
				}
			}
		}
	}

	/**
	 * A missing or empty record, or one without a version field, counts as valid. A version below
	 * 4 shows an alert and returns false, so ConnectToComputer does not open the remote screen. A
	 * non-numeric version throws NumberFormatException, which is not caught here.
	 */
	private boolean ValidateHelperVersion(HashMap<String,String> txtRecord)
	{
		boolean bValid = true;
		if ((txtRecord != null) && (txtRecord.size() != 0))
		{				
			String szHelperApiVer = Utility.GetFieldFromTXT(txtRecord, "version");
			if (szHelperApiVer.length() != 0)
			{
				if (Integer.valueOf(szHelperApiVer) < 4)
				{
					bValid = false;
					MyAlert(getString(R.string.wrong_helper_version), getString(R.string.app_name));
				}
			}
		}
		return bValid;
	}
	
	/**
	 * Debounces UI updates. Only the first request while none is pending is scheduled, and its
	 * mode wins: modes 2 then 1 arriving within the 100 ms delay run once with mode 2. The
	 * runnable resets the start time to 0 to allow the next request.
	 */
	private void StartAsyncUpdateUITimer(long delay, int nUpdateMode)
	{
		if (mAsyncUpdateUITimerStartTime == 0)
		{
			mAsyncUpdateUITimerUpdateMode = nUpdateMode;
			mAsyncUpdateUITimerStartTime = System.currentTimeMillis();
			mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
			mAsyncUpdateUITimerHandler.postDelayed(mAsyncUpdateUITimerTask, delay);
		}
	}
	
	
	/**
	 * Skipped when Build.PRODUCT names an emulator image. Otherwise, if Wi-Fi is off, it asks and
	 * enables Wi-Fi only on the positive button.
	 */
	private void OpenWiFiIfOff()
	{
		final WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
		if ((Build.PRODUCT.equals("google_sdk")) || (Build.PRODUCT.equals("sdk")))	
			Log.i("*** streamer ***", "dbg: ### Running on SIMULATOR ###");
		else
		{
			if (wifiManager.isWifiEnabled() == false)
			{
			   AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			   dlg.setMessage(getString(R.string.wifi_off_ask_if_want_to_turn_on));
			   dlg.setIcon(android.R.drawable.ic_dialog_alert);
			   
			   dlg.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
			   {
				public void onClick(DialogInterface dialog, int whichButton)
				{					
				   wifiManager.setWifiEnabled(true);					
				}	
			   });
			   
			   dlg.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
			   {
				    public void onClick(DialogInterface dialog, int whichButton)
				    {					
				    	// Do nothing
				    }	
			   });

			   dlg.create();
			   dlg.show();
			}
		}
	}	
		
	/**
	 * Round-robin over the "adverts" array, persisted in "adsLastAddShown". With 3 adverts and a
	 * stored 2, the value becomes 3, wraps to 0, is saved and returned. The first call with
	 * nothing stored returns 1. It returns -1 with no dict, an empty array or a JSON error.
	 */
	public static int GetMyAdsNextAddIndex(Context ctx)
	{
		int i = -1;
		JSONArray arr;
		
		if (mMyAdsDict == null)
			return i;
		try 
		{
			arr = mMyAdsDict.getJSONArray("adverts");
			if ((arr != null) && (arr.length() > 0))
			{				
				i = Prefs.getIntPref(ctx, "adsLastAddShown", 0);
				++i;
				if (i >= arr.length())
					i = 0;
				Prefs.setIntPref(ctx, "adsLastAddShown", i);
			}
		} catch (JSONException e) {
			i = -1;
		}
		return i;
	}	
	
	/**
	 * Returns "defaultUrl", or null if there is no dict or no such key. For the non-Play store
	 * flavor a Play details link is rewritten: substring(46) drops exactly the 46-character prefix
	 * tested above and keeps the package id for the other store's scheme.
	 */
	public static String GetMyAdsDefaultUrl()
	{
		String defUrl;
		
		if (mMyAdsDict != null)
		{			
			try {
				defUrl =  mMyAdsDict.getString("defaultUrl");
				if (ThisIsAmazon())
				{
					if (defUrl.startsWith("https://play.google.com/store/apps/details?id="))
					{
						String addendum = defUrl.substring(46);
						defUrl = "amzn://apps/android?p="+addendum;
					}
				}
				return defUrl;
			} catch (JSONException e) {}			
		}
		return null;
	}	
	
	/**
	 * Returns null for a missing dict, an empty array, an index past the end, an empty object or a
	 * JSON error. A negative index makes getJSONObject throw, which is caught and also gives null.
	 */
	public static JSONObject GetMyAdsSingleAddDict(int index)
	{
		JSONArray arr;
		JSONObject d = null;
		
		if (mMyAdsDict == null)
			return d;
		try 
		{
			arr = mMyAdsDict.getJSONArray("adverts");
			if ((arr != null) && (arr.length() > 0) && (index<arr.length()))
			{				
				d = arr.getJSONObject(index);
				if ((d != null) && (d.length() > 0))
					return d;
			}
		} catch (JSONException e) {}
		return null;
	}
	
	/**
	 * A non-empty "text" wins. Otherwise the entries of "lines" are joined with newlines, so
	 * ["Buy","now"] becomes "Buy\nnow". It returns null when neither yields a value.
	 */
	public static String GetMyAdsSingleAdText(int index)
	{		
		String txt;
		
		JSONObject dict = GetMyAdsSingleAddDict(index);
		if (dict != null)
		{
			try 
			{
				txt = dict.getString("text");			
				if ((txt != null) && (txt.length() > 0))
					return txt;
			} catch (JSONException e) {}			
			
			try 
			{
				String val;
				JSONArray lines = dict.getJSONArray("lines");
				if ((lines != null) && (lines.length() > 0))
				{				
					int tot = lines.length();
					txt = "";
					for (int i = 0; i < tot; ++i)
					{
						val = lines.getString(i);
						if (val != null)
						{
							if (i > 0) txt = txt + "\n";
							txt = txt + val;
						}
					}
					return txt;
				}
			} catch (JSONException e) {}
		}
		return null;
	}
	
	/**
	 * Falls back to the default URL when the advert has no non-empty "url"; the result can still
	 * be null.
	 */
	public static String GetMyAdsSingleAdURL(int index)
	{
		String url;
		
		JSONObject dict = GetMyAdsSingleAddDict(index);
		if (dict != null)
		{
			try 
			{
				url =  dict.getString("url");			
				if ((url != null) && (url.length() > 0))
					return url;
			} catch (JSONException e) {}						
		}
		url = GetMyAdsDefaultUrl();
		return url;
	}		
	
	/**
	 * Returns the advert's "fTag" tag for analytics, or null when it is absent or empty.
	 */
	public static String GetMyAdsSingleAdFlurryTag(int index)
	{
		String tag;
		
		JSONObject dict = GetMyAdsSingleAddDict(index);
		if (dict != null)
		{
			try 
			{
				tag =  dict.getString("fTag");			
				if ((tag != null) && (tag.length() > 0))
					return tag;
			} catch (JSONException e) {}						
		}
		return null;
	}
	
	/**
	 * True when more than one day has passed since the last successful update. A missing timestamp
	 * reads as 0, so the first run always asks for an update.
	 */
	private boolean NeedToUpdateAds()
	{
		long lastCheck = Prefs.getLongPref(this, "adsLastTimeChecked", 0);
		long now  = System.currentTimeMillis();
		
		// one day in milliseconds
		return (now-lastCheck) > DateUtils.DAY_IN_MILLIS;
	}
	
	/**
	 * Called only after a downloaded advert JSON parses, so failed downloads are retried on the
	 * next launch.
	 */
	private void SaveLastTimeAdsUpdated()
	{
		long now = System.currentTimeMillis();		
		Prefs.setLongPref(this, "adsLastTimeChecked", now);
	}
	
	/**
	 * Prefers the copy cached in the "my_ads" preference and falls back to the bundled asset for
	 * the current store flavor. If parsing fails, mMyAdsDict keeps its previous static value,
	 * which is null on a fresh process. The refresh task starts after parsing because it reads
	 * "adUrl" from this dict.
	 */
	private void LoadMyAds()
	{
		String myAds = Prefs.getStringPref(this, "my_ads", "");
		
		if ((myAds==null) || (myAds.length() == 0))
		{
			AssetManager am = getAssets();
			InputStream is;
			try 
			{
				if (ThisIsAmazon())
					is = am.open("androidAdvertsAmazon.txt");
				else
					is = am.open("androidAdverts.txt");
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// Copies the asset one byte at a time; toString then decodes with the platform
				// default charset.
				int i = is.read();
				while (i != -1) 
				{
					byteArrayOutputStream.write(i);
					i = is.read();
				}
				is.close();
				myAds = byteArrayOutputStream.toString();
			} catch (IOException e) {}
		}
		
		try
		{
			mMyAdsDict = new JSONObject(myAds);
		} catch (JSONException e){}
		
		if (NeedToUpdateAds() == true)
		{
			GetUpdatedAdsTask tsk = new GetUpdatedAdsTask();
			tsk.execute();
		}
	}
	
	/**
	 * Only a non-empty dict is cached, so an empty download never replaces the stored adverts.
	 */
	private void SaveMyAds()
	{
		if ((mMyAdsDict != null) && (mMyAdsDict.length() > 0))
		{
			Prefs.setStringPref(this, "my_ads", mMyAdsDict.toString());
		}
	}

	
	/**
	 * Fetches new advert JSON from the "adUrl" of the current dict on a background thread.
	 * onPostExecute runs on the UI thread and swaps the shared dict, caches it and stamps the
	 * time, but only when the body parses as JSON.
	 */
	private class GetUpdatedAdsTask extends AsyncTask<Void, Void, String> 
	{
		
		@Override 
		protected void onPostExecute(String result) 
		{
			super.onPostExecute(result);
			if (result != null)
			{
				try 
				{
					mMyAdsDict = new JSONObject(result);
					SaveMyAds();
					SaveLastTimeAdsUpdated();
				} catch (JSONException e){}
			}
		}
		
		@Override
		protected String doInBackground(Void... params) 
		{
			String res=null, url;		
			try 
			{
				// A null mMyAdsDict raises NullPointerException here, which is caught so the task
				// just yields null.
				url = mMyAdsDict.getString("adUrl");					
				res = GetUpdatedAds(url);
			} catch (JSONException | NullPointerException e){}
			return res;
		}
		
		/**
		 * Blocking GET that returns the whole body as a string, or null on any exception. Timeouts
		 * are set both on the client (2 s connect, 3 s socket) and on the request (10 s each). The
		 * finally block shuts down the connection manager on every path, including the early
		 * returns.
		 */
		public String GetUpdatedAds(String myurl) 
		{
			HttpParams httpParameters = new BasicHttpParams();
			int timeoutConnection = 2000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);				
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(myurl);       
	        HttpParams hp = request.getParams(); 
	        hp.setIntParameter("http.connection.timeout", 10000); 
	        hp.setIntParameter("http.socket.timeout", 10000);
	        hp.setLongParameter("http.conn-manager.timeout", 10000); 
	        InputStream is;
	        HttpResponse re;
	        String res;
	        
			try 
			{
				re = client.execute(request);
 			    if(re!=null)
 			    {
 			    	is = re.getEntity().getContent();
 			    	BufferedInputStream bis = new BufferedInputStream(is, 200);	
		    		ByteArrayBuffer baf = new ByteArrayBuffer(20);
				    int current = 0;
				    while ((current = bis.read()) != -1) 
				    {
				    	baf.append((byte) current);	    	        
				    }
				    // Decodes with the platform default charset; the JSON parser in onPostExecute
				    // then decides whether the text is usable.
				    res=new String(baf.toByteArray());	
 			    	
 				    return res;
 			    } 
 			    else 
 			    	return null;
			} 
			catch (IllegalArgumentException e) {} 
			catch (ClientProtocolException e) {} 
			catch (IOException e) {} 
			catch (Exception e) {}
			finally
			{
				client.getConnectionManager().shutdown();
			}
			return null;			
		}
	}
	
	/**
	 * Registers this activity with the service, hooks service updates to the debounce timer, binds
	 * the service and rebuilds the full list. The adapter is nulled first, but UpdateMainList
	 * creates a new one before this method returns.
	 */
	public void onResume(){
	    super.onResume();
	    Log.i("*** streamer ***", "onResume");
	    mMainListAdapter = null;
	    Instance = this;
		// Cleared on each return to the foreground.
		Prefs.setBooleanPref(this, "txtRecordUsedNow", false);
		BackgroundService.SetMainContext(this);
		BackgroundService.setUpdateListener(new ServiceUpdateUIListener()
		{			
			public void updateUI(int nUpdateMode) 
			{				
				switch (nUpdateMode)
				{
				case 3: // second scan
					Log.i("*** bonjour_strm ***", "UpdateUI (2nd scan)");
					break;
				}				
				// Every update mode goes through the debounce timer, so bursts of service
				// callbacks lead to one list refresh.
				StartAsyncUpdateUITimer(100, nUpdateMode);
			}
		});
		// engineInterface stays null until onServiceConnected runs, so a scan requested before
		// then is silently skipped by ScanForComputers.
		bindService(new Intent(this, BackgroundService.class), mConnection, Context.BIND_AUTO_CREATE);
		UpdateMainList();
	  }

	
	  /**
	   * Unbinds and also stops the service, so discovery runs only while this screen is in front;
	   * onResume binds it again.
	   */
	  public void onPause(){
	    super.onPause();
	    Log.i("*** streamer ***", "onPause");
	    Instance = null;
		unbindService(mConnection);
	    Intent svc = new Intent(this, BackgroundService.class);
	    this.stopService(svc);
	  }

	  @Override
	  public void onConfigurationChanged(Configuration newConfig) 
	  {
	      super.onConfigurationChanged(newConfig);

	      Log.i("*** streamer ***", "dbg: Orientation changed...");
	      // Hands rotation back to the sensor after a configuration change.
	      this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	  }	  	  
	  
	  /**
	   * Shows a halo background while the button is pressed and clears it on release. Returning
	   * false lets the normal click listener still receive the event.
	   */
	  public void InitHugeImageButton(int id)
	  {
			ImageButton ib = (ImageButton)findViewById(id);			
			
			ib.setOnTouchListener(new View.OnTouchListener() 
			{
		        @Override
		        public boolean onTouch(View v, MotionEvent evt) 
		        {
		        	if (evt.getAction() == MotionEvent.ACTION_DOWN)			            	
		        		v.setBackgroundResource(R.drawable.button_halo);
		        	if (evt.getAction() == MotionEvent.ACTION_UP)			            	
		        		v.setBackgroundResource(0);
		            return false;
		        }
			});			
	  }
	  
	  /**
	   * Order matters: the screen ratio (and with it g_f48) is set before any list row exists, and
	   * LoadMyAds runs before any advert getter is used. Saved passwords are wiped on each launch
	   * when saving passwords is turned off.
	   */
	  @Override
	  public void onCreate(Bundle savedInstanceState) 
	  {
		Log.i("*** streamer ***", String.format("onCreate\napp-ver: %s\ndevice: %s\nos-ver: %s\n", 
				Utility.getAppVersion(this), android.os.Build.MODEL, Build.VERSION.RELEASE));

		CalcScreenRatio();
		
		MakeImageFilesHiddenFromGallery(this);
	    
	    Command.IsWiFiConnected(this, true);

	    super.onCreate(savedInstanceState);
	    
	    if ((new Prefsx(this)).isTracking()) {
			Fabric.with(this, new Crashlytics());
		}
	    setContentView(R.layout.main);
		LoadMyAds();
		if ((new Prefsx(this)).getSavePasswords() == false)
			ResetAllPasswords(this);

		if (isPaidVersion())
		{
			findViewById(R.id.btnGetFullVersionLayout).setVisibility(View.INVISIBLE);
		}
		else
		{
			InitHugeImageButton(R.id.btnGetFullVersion);
			findViewById(R.id.btnGetFullVersion).setOnClickListener(new View.OnClickListener()
			{
				public void onClick(android.view.View v)
				{
					startActivity(new Intent(main.this, get_full_version.class));
				}
			});	    			
		}
	    
	    PullToRefreshListView lv = (PullToRefreshListView)findViewById(R.id.MainList);
	    ListView realLv = lv.getRefreshableView();
	    realLv.setOnItemClickListener(new AdapterView.OnItemClickListener()
	    {
			// The pull-to-refresh list reports one leading row before the data, so position 0 is
			// ignored and the rest shift by one into mMainListItems.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (position != 0)
				{
					int pos = position - 1;
					if (pos < mMainListItems.size())
						HandlePressOnMainList(mMainListItems.get(pos).type);
				}			
			}
		});
	    
	    // Long presses on any row are consumed by returning true; only saved computers act on
	    // them.
	    realLv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
	    {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) 
			{
				if (position != 0)
				{
					int pos = position - 1;
					if (pos < mMainListItems.size())				
						HandleLongPressOnMainList(mMainListItems.get(pos).type);
				}			
				return true;
			}
		});
				
		// A pull always starts a scan task; without Wi-Fi the toast only warns, and
		// ScanForComputers is still called.
		lv.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() 
		{
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) 
			{
				if (Command.IsWiFiConnected(main.this, false) == false)
				{	
					Toast toast = Toast.makeText(main.this, getString(R.string.no_wifi_toast), Toast.LENGTH_SHORT); 
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				}
				GetDataTask task = new GetDataTask();
				task.execute();	  
			}
		});
	    
	    UpdateMainList();
	    
	    OpenWiFiIfOff();
	    
		// Shows setup instructions until "skipFirstPage" is set. The tag lookup keeps a second
		// copy from opening when the fragment already exists after recreation.
		if (Prefs.getBooleanPref(this, "skipFirstPage", false) == false)
		{
			Fragment fragment = getFragmentManager().findFragmentByTag("SetupInstructionsFragment");
			if (fragment == null)
			{
				SetupInstructionsFragment dFragment = new SetupInstructionsFragment();
				dFragment.show(getFragmentManager(), "SetupInstructionsFragment");
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle(getString(R.string.rate_title)).setIcon(R.drawable.icon)
			.setMessage(getString(R.string.rate_message))
			.setPositiveButton(getString(R.string.rate_rate_it), null)
			.setNeutralButton(getString(R.string.rate_remind_me), null)
			.setNegativeButton(getString(R.string.rate_no_thanks), null);
		// The rating prompt waits for at least 7 days and 10 launches, and is not shown after a
		// crash.
		AppRate ar = new AppRate(this).setCustomDialog(builder).setMinDaysUntilPrompt(7).setMinLaunchesUntilPrompt(10).setShowIfAppHasCrashed(false);
		if (ThisIsAmazon())
			ar.SetMarketAppPrefix("amzn://apps/android?p=");
		ar.init();
	  }
	  		
	  /**
	   * Callable from any thread; the work is posted to the UI thread. It relies on the adapter
	   * built by UpdateMainList and on row 0 being the found-computers header.
	   */
	  public void scan() 
	  {
			runOnUiThread(new Runnable() 
			{
			    public void run() 
			    {
					if (Command.IsWiFiConnected(main.this, false))
					{	
						GetDataTask task = new GetDataTask();
						task.execute();	
						
						mMainListItems.get(0).icon = R.drawable.xml_rotate_white;			
						mMainListItems.get(0).text = getString(R.string.scanning);
						mMainListAdapter.notifyDataSetChanged();
						mMainListAdapter.notifyDataSetInvalidated();						
					}
					else
					{
						mMainListItems.get(0).icon = 0;
						mMainListItems.get(0).text = getString(R.string.found_computers);
						mMainListAdapter.notifyDataSetChanged();
						mMainListAdapter.notifyDataSetInvalidated();											
					}
			    }			 
			});
	  }

	  /**
	   * Analytics start only when tracking is enabled, while onStop ends the session either way.
	   */
	  @Override
	    public void onStart()
	    {
	        super.onStart();
	
	        if ((new Prefsx(this)).isTracking())
	        {
	            FlurryAgent.init(this, GetFlurryKey());
	            FlurryProxy.onStartSession(this, GetFlurryKey());
	            FlurryProxy.onEvent(this, "main view", new HashMap<String,String>());
	        }
	    }
	    
	    @Override 
	    public void onStop()
	    {
	        super.onStop();	        
	        FlurryProxy.onEndSession(this);
	    }		    

	  
	  /**
	   * True when nothing has been read yet (lastRead 0) or when the read marker is newer than the
	   * shown marker.
	   */
	  public static boolean HaveNewNews(Context ctx)
	  {
		long lastRead = Prefs.getLongPref(ctx, "newsLatestNewsRead2", 0);
		long lastShown = Prefs.getLongPref(ctx, "newsLatestNewsShown2", 0);
		
		return ((lastRead == 0) || (lastRead > lastShown));
	  }
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}		

	/**
	 * Returns a fixed external card path when that option is set, otherwise the primary external
	 * storage directory.
	 */
	public static String getSDCardPath(Context ctx)
	{
		String szDownloadFolder;
		if ((new Prefsx(ctx)).getUseCDCard())
			{ szDownloadFolder = "/storage/extSdCard"; }
		else 
		    { File path = Environment.getExternalStorageDirectory();
			  szDownloadFolder = path.getAbsolutePath(); }
		return szDownloadFolder;
	}
	
	/**
	 * A movie folder counts as playable when it holds stream.m3u8; UpdateMainList uses the same
	 * file to decide whether to show the movies section.
	 */
	public static boolean isStreamFileExist(sMoviesListEntry movie)
	{
		File file = new File(movie.localPath + "/" + "stream" + ".m3u8"); 
		return file.exists();
	}	
	
	/**
	 * Writes an empty .nomedia file into the download folder so media scanners skip it. Any
	 * failure, such as a missing folder, is ignored.
	 */
	public static void MakeImageFilesHiddenFromGallery(Context ctx)
	{
		File f = new File((new Prefsx(ctx)).getDownloadFolder());
		String fname = f.getAbsolutePath() + "/" + ".nomedia";		
		try 
		{
		    FileOutputStream fOut = new FileOutputStream(fname);
		    fOut.flush();
		    fOut.close();
		} catch (Exception e) {}		
	}
	
	/**
	 * Stores a copy marked as queued (type 7) and creates its local folder before inserting the
	 * database row, so the caller's entry is left unchanged.
	 */
	public void AddMovieEntryToDownloads(sMoviesListEntry in_rec, String ip)
	{
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(this);
		if (downloadsDB != null)
		{
			downloadsDB.open();
			sMoviesListEntry rec = new sMoviesListEntry();
			rec.Copy(in_rec);
			rec.type = 7;	// queued download
			rec.status = "queued";
			File path = new File(rec.localPath);
			path.mkdirs();
							
			Log.i("*** streamer ***", String.format("dbg: n=%s s=%s", rec.localPath, rec.status));
			
			downloadsDB.createDownload(rec, ip);
			
			downloadsDB.close();
		}
	}

	
	/**
	 * Deletes children depth-first and then the folder. If listFiles returns null it returns true
	 * without deleting the path. A path that does not exist reaches path.delete() and returns
	 * false.
	 */
	public static boolean deleteDirectory(File path) {
	    if( path.exists() ) {
	      File[] files = path.listFiles();
	      if (files == null) 
	      {
	          return true;
	      }
	      for(int i=0; i<files.length; i++) {
	         if(files[i].isDirectory()) {	            
	           deleteDirectory(files[i]);	           
	         }
	         else {
	           files[i].delete();
	         }
	      }
	    }
	    return( path.delete() );
	  }	
	
	/**
	 * Removes the files first and then the database row with the entry's rowId; the result of the
	 * file delete is ignored.
	 */
	public static void DeleteMovieEntryFromDownloads(Context ctx, sMoviesListEntry rec)
	{
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(ctx);
		if (downloadsDB != null)
		{
			downloadsDB.open();							
			File f = new File(rec.localPath); 

			deleteDirectory(f);		
			downloadsDB.deleteDownload(rec.rowId);
			
			downloadsDB.close();
		}
	}	
	
	public void UpdateMovieEntryInDownloads(sMoviesListEntry rec, String ip)
	{
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(this);
		if (downloadsDB != null)
		{
			downloadsDB.open();							
			downloadsDB.updateDownload(rec.rowId, rec, ip);
			
			downloadsDB.close();
		}
	}
	
	/**
	 * Upserts by movie id: an existing row is updated, otherwise a new one is created. The cursor
	 * is closed before the database.
	 */
	public static void UpdateShownMovieEntry(Context ctx, String movieId, long lastPos, long totLength)
	{
		ShownMoviesDB shownDB = new ShownMoviesDB(ctx);
		if (shownDB != null)
		{
			shownDB.open();
			Cursor curr = shownDB.fetchShownByMovieId(movieId);
			if ((curr != null) && (curr.getCount() > 0))
				shownDB.updateShownByMovieId(movieId, lastPos, totLength);
			else
				shownDB.createShown(movieId, lastPos, totLength);
			if (curr != null)
				curr.close();
			Log.i("*** streamer ***", String.format("dbg: Update MOVIE(%s) lastPos=%d, tot=%d", movieId, lastPos, totLength));
			shownDB.close();
		}		
	}

	/**
	 * Returns the saved resume position in the same units as totLength, or 0 when none exists.
	 */
	public static int GetMovieLastPos(Context ctx, String movieId)
	{
		int lastPos = 0, totLength;
		
		ShownMoviesDB shownDB = new ShownMoviesDB(ctx);
		if (shownDB != null)
		{
			shownDB.open();
			Cursor curr = shownDB.fetchShownByMovieId(movieId);
			if ((curr != null) && (curr.getCount() > 0))
			{
				lastPos = curr.getInt(curr.getColumnIndex("SHOWN_LAST_POS"));
				totLength = curr.getInt(curr.getColumnIndex("SHOWN_TOT_LENGTH"));
				// Restarts near the end only for longer movies. With totLength 600000 and lastPos
				// 580000, 580000 >= 570000 and the length is over 300000, so playback restarts at
				// 0. A 4-minute movie keeps its position.
				if ((lastPos >= totLength - 30*1000) && (totLength >=5*60*1000))
				{
					// if lastPos is very close to the end of the movie, start from the beginning
					lastPos = 0;
				}
			}			
			if (curr != null)
				curr.close();
			shownDB.close();
		}
		Log.i("*** streamer ***", String.format("dbg: MOVIE(%s) lastPos=%d", movieId, lastPos));
		return lastPos;
	}
	   	
	/**
	 * Without a TXT record, the host is probed first by CheckForVLCTask behind a progress dialog.
	 * With one, the helper version is checked and the remote screen opens directly.
	 */
	private void ConnectToComputer(String name, String address, HashMap<String,String> txtRecord)
	{
		if ((txtRecord == null) || (txtRecord.size()==0))
		{
			CheckForVLCTask tsk = new CheckForVLCTask();
			tsk.mName = name;
			tsk.mAddress = address;
			tsk.mTxtRecord = txtRecord;
			tsk.execute();									
			return;
		}								
	    if (ValidateHelperVersion(txtRecord))
	    {
			remote_main.RemoteMainInitValues(this, name, address, txtRecord);
			FlurryProxy.onEvent(this, "SelectComputer", new HashMap<String,String>());
			startActivity(new Intent(this, remote_main.class));
	    }
	}
	
	/**
	 * An empty address and empty record make the remote screen list local movies instead of
	 * connecting.
	 */
	private void ShowMoviesOnDevice()
	{		
		remote_main.RemoteMainInitValues(this, getString(R.string.movies_on_device), "", new HashMap<String,String>());
		startActivity(new Intent(this, remote_main.class));				
	}
	
	/**
	 * Only saved computers (101-200) respond to long press, and they open the edit screen.
	 */
	private void HandleLongPressOnMainList(int type)
	{
		if ((type >= 101) && (type <= 200))
		{
			HandleOtherActionPress(type - 101);
		}	
	}	
	
	/**
	 * The saved-list index doubles as the request code, so onActivityResult maps codes up to 200
	 * back to mSavedComputers.
	 */
	private void HandleOtherActionPress(int posInSavedList)
	{
		sComputerEntry rec = mSavedComputers.get(posInSavedList);
		add_computer.InitValues(rec.name, rec.confirmedAddress, true, rec.getTxtRecord());						
		startActivityForResult(new Intent(this, add_computer.class), posInSavedList);
	}	
		
	private void HandlePressOnMainList(int type)
	{
		int pos;
		
		switch (type)
		{
		case 0: // header
			break;
		case 295: // add computer
			add_computer.InitValues("", "", false, new HashMap<String,String>());				
			startActivityForResult(new Intent(this, add_computer.class), 295);
			break;
		case 291: // movies on device
			ShowMoviesOnDevice();
			break;
		case 298: // help
			OpenURLInternally(this, "https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm");
			break;						
		case 293: // can't see your computer
			OpenURLInternally(this, "https://vendor.example/MobileHelp/VLCStreamer_Site/help.htm");
			break;			
		case 296: // news
			startActivity(new Intent(this, news_main.class));
			break;
		case 299: // settings
		    startActivity(new Intent(this, SettingsActivity.class));				
			break;
		case 292: // setup instructions
			{
				SetupInstructionsFragment dFragment = new SetupInstructionsFragment();
				dFragment.show(getFragmentManager(), "SetupInstructionsFragment");
			}
			break;
		// Types outside 1-100 fall to the saved-computer branch and index mSavedComputers by
		// type-101.
		default:
			if ((type >= 1) && (type <= 100))
			{
				pos = type - 1;
				ConnectToComputer(mScannedComputers.get(pos).name, mScannedComputers.get(pos).confirmedAddress, 
						mScannedComputers.get(pos).getTxtRecord());
			}
			else
			{
				pos = type - 101;
				ConnectToComputer(mSavedComputers.get(pos).name, mSavedComputers.get(pos).confirmedAddress,
						mSavedComputers.get(pos).getTxtRecord());
			}
			break;
		}
	}
	
	
	  /**
	   * Any cancelled result is ignored. Other results are sorted by request code: 294 and 295
	   * create favorites, and codes up to 200 are the saved-list indexes passed by
	   * HandleOtherActionPress.
	   */
	  @Override
	  public void onActivityResult(int requestCode, int resultCode, Intent data) 
	  {
		    if (resultCode == Activity.RESULT_CANCELED) 
		    	return; // "Do nothing"
		    
		    switch (requestCode)
		    {	
		    case 294:
		    	FavoritesDB favDB = new FavoritesDB(this);
			    if (favDB != null)
				{
			    	favDB.open();
					long nRes = favDB.createFavorite(add_computer.getName(), add_computer.getAddress(), "0", "");
					// createFavorite returns -1 on failure; only a real row id is mirrored into
					// the in-memory list before the rebuild.
					favDB.close();
					if (nRes != -1)
					{
						sComputerEntry rec = new sComputerEntry();
						rec.name = add_computer.getName();
						rec.confirmedAddress = add_computer.getAddress();
						rec.bUseAsDefault = false;
						rec.setTxtRecord(add_computer.getTextRecord());
						rec.allIPs = null;
						rec.rowId = nRes;
						
						mSavedComputers.add(rec);						
						UpdateMainList();
						ScanForComputers(false);
					}
				}
		    	break;
		    	
		    // The list is not rebuilt here; onResume runs after this result and its UpdateMainList
		    // reloads favorites from the database.
		    case 295:
		    	{
			    	FavoritesDB favDB1 = new FavoritesDB(this);
				    if (favDB1 != null)
					{
				    	favDB1.open();
						favDB1.createFavorite(add_computer.getName(), add_computer.getAddress(), "0", "");
						favDB1.close();
					}
		    	}
		    	break;
		    	
		    default:
		    	// resultCode 1 means updated; any other non-cancelled result deletes the favorite.
		    	// The size check guards against an index that no longer exists, and local fields
		    	// change only after the database update succeeds.
		    	if (requestCode <= 200)
		    	{
				    favDB = new FavoritesDB(this);
				    if (favDB != null)
					{
				    	favDB.open();
				    	if (mSavedComputers.size() > requestCode)
				    	{
					    	long rowId = mSavedComputers.get(requestCode).rowId;					    		
					    	if (resultCode == 1)	// updated
					    	{
					    		if (favDB.updateFavorite(rowId, add_computer.getName(), add_computer.getAddress(), "0", add_computer.getTextRecord()))
					    		{
						    		mSavedComputers.get(requestCode).confirmedAddress = add_computer.getAddress();
							    	mSavedComputers.get(requestCode).name = add_computer.getName();
							    	UpdateMainList();	
							    }
					    	}
					    	else
					    	{
					    		if (favDB.deleteFavorite(rowId))
					    			UpdateMainList();
					    	}
				    	}
				    	favDB.close();
					}
		    	}
		    	break;
		    }
	  }	  	  	  	
	  
		/**
		 * Keeps null as null; otherwise returns a new list holding the same String references.
		 */
		public static ArrayList<String> CopyArrayList(ArrayList<String> src)
		{
			ArrayList<String> res = null;			
			if (src != null)
				res = new ArrayList<String>(src);
			return res;
		}

	  
		static class MainListViewHolder {
			ImageView icon;
			TextView text;
			TextView subtitle;
			ImageView otherAction;
		}

	    /**
	     * Holds the activity's own mMainListItems list rather than a copy, so in-place edits
	     * appear after notifyDataSetChanged. The context must be a main, because getView calls
	     * back into it.
	     */
	    private static class MainListAdapter extends BaseAdapter 
	    {
	        private LayoutInflater mInflater;
	        public ArrayList<sMainListEntry> mEntries;
	        private main pMainClass;
	        
	        public MainListAdapter(Context context, ArrayList<sMainListEntry> entries) 
	        {
	            mInflater = LayoutInflater.from(context);
	            mEntries = entries;
	            pMainClass = (main)context;
	        }

	        public int getCount() {
	            return mEntries.size();
	        }

	        /**
	         * Returns the position, not the entry; callers go through mMainListItems instead.
	         */
	        public Object getItem(int position) {
	            return position;
	        }

	        public long getItemId(int position) {
	            return position;	            
	        }

			/**
			 * bNeedNewHolder is always true, so a new view is inflated for every call and
			 * convertView is never reused. The holder tag is later replaced by the entry itself,
			 * which the touch listener reads.
			 */
			public View getView(int position, View convertView, ViewGroup parent) {
	            MainListViewHolder holder;
	            boolean bNeedNewHolder = true;
	            if (bNeedNewHolder)
	            {	            	
		            holder = new MainListViewHolder();
		            if (mEntries.get(position).type == 0)
		            {
		            	convertView = mInflater.inflate(R.layout.main_list_seperator, null);
		                holder.icon = (ImageView) convertView.findViewById(R.id.separator_icon);
			            holder.text = (TextView) convertView.findViewById(R.id.text);
		            }
		            else
		            {
			            convertView = mInflater.inflate(R.layout.main_list_item, null);
			            holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			            holder.text = (TextView) convertView.findViewById(R.id.text);
			            holder.subtitle = (TextView) convertView.findViewById(R.id.subtitle);
			            holder.otherAction = (ImageView) convertView.findViewById(R.id.OtherAction);
		            }
		            convertView.setTag(holder);		            
	            }
	            else
	            	holder = (MainListViewHolder) convertView.getTag();
	            
	            holder.text.setText(mEntries.get(position).text);
	            if (holder.subtitle != null)
	            {
	            	holder.subtitle.setVisibility(View.GONE);
	            }	
	            
	            int iconId = mEntries.get(position).icon;
	            if (mEntries.get(position).type != 0)
	            { 	            		            
		            int otherIconId = 0;
	            	// The computer icon is greyed for untested (0) and error (4) states; other
	            	// states keep the original icon.
	            	switch (mEntries.get(position).nConnectionState)
	            	{
	            	case 0:
	            	case 4:
	            		if (iconId == R.drawable.computer)
	            			iconId = R.drawable.computer_gray;
	            		otherIconId = 0;
	            		break;
	            	}
	            	
	            	boolean oldHelper = mEntries.get(position).bOldHelper;
	            	if (oldHelper)
	            		holder.subtitle.setVisibility(View.VISIBLE);
	            	
	            	if ((mEntries.get(position).type >= 101) &&
						(mEntries.get(position).type <= 200))
	            	{	  
	            		otherIconId = R.drawable.icon_details;
	            	}
	            	
	            	holder.icon.setImageResource(iconId);
		            holder.otherAction.setImageResource(otherIconId);	
	            }
	            else
	            {
	            	if (iconId != 0)
	            	{
	            		holder.icon.setImageResource(iconId);
	            		// Only headers with an icon animate; UpdateMainList and scan set the
	            		// scanning icon there, and its id is also passed to loadAnimation.
	            		holder.icon.startAnimation(AnimationUtils.loadAnimation(pMainClass, iconId));	            			
	            	}
	            }
	            	            	            
	            convertView.setTag(mEntries.get(position));
	            // A touch within g_f48 pixels of the right edge on a saved row is handled here. It
	            // swaps the details icon on press and opens the edit screen on release. At 320 dpi
	            // g_f48 is 96, so in a 720 px row x=650 is 70 from the edge and counts. Elsewhere
	            // false is returned and normal clicks proceed.
	            convertView.setOnTouchListener(new View.OnTouchListener() 
	            {
	                public boolean onTouch(View v, MotionEvent event) 
	                {	
	                	int clickXpos =  (int)event.getX();
	                	if ((v.getWidth() - clickXpos) < g_f48)
	                	{
		                    sMainListEntry rec = (sMainListEntry)v.getTag();
		                    if (rec != null)
		                    {
		            			if ((rec.type >= 101) &&
		            			 (rec.type <= 200))
			                    {                    					                    	
			                    	ImageView otherAction = (ImageView)v.findViewById(R.id.OtherAction);			                    	
			                    	switch (event.getAction()) 
			                    	{
				                        case MotionEvent.ACTION_DOWN: 
				                        	otherAction.setImageResource(R.drawable.icon_details_p);
				                            break;
				                        case MotionEvent.ACTION_UP: 
				                        	otherAction.setImageResource(R.drawable.icon_details);
				                        	pMainClass.HandleOtherActionPress(rec.type - 101);
				                            break;  
			                    	}
			                    	return true;
			                    }
		                    }
	                	}	                    
	                    return false;
	                }});
	            return convertView;
	        }			        	  
	    }
	    	    
	/**
	 * Appends at the end with connection state 0 and keeps a reference to the given TXT map rather
	 * than a copy.
	 */
	private void AddMainListEntry(boolean bSeperator, int type, int icon, String text, String ip, ArrayList<String> allIPs, HashMap<String,String> txtRecord)
	{
		sMainListEntry rec = new sMainListEntry();
		rec.bSeperator = bSeperator;
		rec.icon = icon;
		rec.text = text;
		rec.type = type;										
		rec.confirmedIP = ip;
		rec.allIPs = CopyArrayList(allIPs);
		rec.nConnectionState = 0;
		rec.txtRecord = txtRecord;
		mMainListItems.add(rec);
	}																		
	//*************************************************************************
	//* VLC Remote
	//*************************************************************************

	public static String baseAddress(String hostAddress) 
	{	
		boolean portSpecified = false;
		for (int i = 0; i < hostAddress.length(); i++) 
		{
			if (hostAddress.charAt(i) == ']')
				portSpecified = false;
			else if (hostAddress.charAt(i) == ':')
				portSpecified = true;
		}
		String result;
		if (portSpecified)
			result = String.format("http://%s/", hostAddress);
		else
			result = String.format("http://%s:%s/", hostAddress, "54340");
		return result;
	}	  	
		
	// returns 1 = VLC ok, 2 = forbidden, 4 = no address, 0 = no answer
	public int CheckIfVLCConnected(String ip) 
	{	
		String res;
		InputStream inputStream;
		int nResult = 1;
		
		if ((ip == null) || (ip.length()==0))
			return 4;
					
		StringBuffer resBuffer = new StringBuffer("");
		String myurl = String.format("%s", baseAddress(ip));
		String line;
		Log.i("*** streamer ***", String.format("dbg: posting to %s ???", myurl));
		HttpURLConnection connection = null;
		try 
		{		 
		    URL url = new URL(myurl);
		    connection =  (HttpURLConnection)url.openConnection();

	        connection.setConnectTimeout(10000);
		    connection.setReadTimeout(10000);	        
		        
        	inputStream = connection.getInputStream();	        	        
			BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
		    while ((line = rd.readLine()) != null) 
		        resBuffer.append(line);		    	
	        
			res = resBuffer.toString();
			if (MyIndexOf("VLC Streamer", res) != -1)
			{
				if (Prefs.getBooleanPref(this, "reportedSuccess", false) == false)
				{
					Prefs.setBooleanPref(this, "reportedSuccess", true);
					ReportConnectionSuccess();
				}						
				Log.i("*** streamer ***", "dbg: VLC_OK");
				return nResult;
			}							
			else
			if (MyIndexOf("forbidden", res) != -1)
			{
				Log.i("*** streamer ***", "dbg: VLC_FORBIDDEN");
				return 2;
			}
				
		} 		
        catch (Exception e) {}			 		
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
		return 0;

	}
	//*******************************************************************************	
	private void ReportConnectionSuccess()
	{
		WifiManager wm = (WifiManager) getSystemService(WIFI_SERVICE);
		if (wm != null) 
		{
			String szDeviceID = wm.getConnectionInfo().getMacAddress();
			String myurl = String.format("https://setuphelp.vendor.example/setup_request/connected_succesfully?application=%s&udid=%s",
					Uri.encode("vlcstream-android-free"), szDeviceID);
			
			HttpParams httpParameters = new BasicHttpParams();			
			int timeoutConnection = 2000;
			HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
			int timeoutSocket = 3000;
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);				
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet request = new HttpGet(myurl);       
	        HttpParams hp = request.getParams(); 
	        hp.setIntParameter("http.connection.timeout", 10000);
	        hp.setIntParameter("http.socket.timeout", 10000);
	        hp.setLongParameter("http.conn-manager.timeout", 10000);
				        			
			Log.i("*** streamer ***", String.format("dbg: URL=%s", myurl));
	        		
		    try 
		    {		
		    	HttpResponse response;		    	
		    	response = client.execute(request);
		    	Log.i("*** streamer ***", response.getStatusLine().toString());
		    } 
		    catch (Exception e) { Log.i("*** streamer ***", String.format("dbg: ClientProtocolException")); }
		}
	}	
	//*******************************************************************************		
	private class GetDataTask extends AsyncTask<Void, Void, String[]> 
	{
		@Override protected void onPostExecute(String[] result) {
		    super.onPostExecute(result);    
		}

		@Override protected String[] doInBackground(Void... params) {
		    if (!isCancelled())	
		    {	
		    	ScanForComputers(true); 
		    }
		     return null;
		}								
	}
	
	//*******************************************************************************
	private class CheckForVLCTask extends AsyncTask<Void, Void, Integer> 
	{
		private ProgressDialog progress;
		public String mName;
		public String mAddress;
		public HashMap<String,String> mTxtRecord;
		
		@Override
	    protected void onPreExecute() 
		{
			progress = new ProgressDialog(main.this);
			progress.setIndeterminate(true); 
			progress.setCancelable(true);
			progress.setCanceledOnTouchOutside(false);
			progress.setMessage(getString(R.string.connecting).concat("..."));
			progress.show();
			progress.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{     				 
			   public void onCancel(DialogInterface dialogInterface) 
			   { 
		            progress.dismiss(); 
		            cancel(true); 
		       } 
			});
	    }
		
		@Override	    
		protected void onPostExecute(Integer result) 
		{
			super.onPostExecute(result);
		    if (!isCancelled())	    
		    {
				progress.dismiss();
		    	
				if (result!=null)
				{
					// Codes 0 and 4 show an error; any other code, including 2 for forbidden,
					// opens the remote screen.
					switch (result)
					{
					case 0:
					case 4:
						MyAlert(getString(R.string.err_no_vlc_response), 
							getString(R.string.cant_connect));						
						break;
					default:												
						remote_main.RemoteMainInitValues(main.this, mName, mAddress, mTxtRecord);
						FlurryProxy.onEvent(main.this, "SelectComputer", new HashMap<String,String>());
						startActivity(new Intent(main.this, remote_main.class));							
						break;
					}	
				}						
		    }							
		}
																					

		@Override
		protected Integer doInBackground(Void... params) 
		{			
			return CheckIfVLCConnected(mAddress);
		}					
	}

	/**
	 * Does nothing when the service is not bound; a RemoteException is only printed.
	 */
	private void ScanForComputers(boolean bManualScan)
	{
		IService iServive = getEngineInterface();
		if (iServive != null)
			try 
			{
				iServive.triggerScan();
			} catch (RemoteException e) {
				e.printStackTrace();
			}
	}
	
	/**
	 * Full rebuild of every section in display order: found computers (types from 1), a 293
	 * placeholder when none, saved favorites (types from 101), movies (291) when a stream file
	 * exists, then the fixed action rows. It ends by creating and attaching a new adapter.
	 * mSavedComputers is refilled from the database, so its order matches the 101-based types.
	 */
	private void UpdateMainList()
	{
		mMainListItems.clear();
		mSavedComputers.clear();
		
		// Only saved favorites clear this flag, so the setup-instructions row appears whenever
		// there are no saved computers, however many are found by scanning.
		boolean bNoComputersFoundYet = true;
				
		if (mNowScanning && Command.IsWiFiConnected(this, false) && (mScannedComputers.size() == 0))
			AddMainListEntry(true, 0, R.drawable.xml_rotate_white, getString(R.string.scanning), "", null, new HashMap<String,String>());											
		else
			AddMainListEntry(true, 0, 0, getString(R.string.found_computers), "", null, new HashMap<String,String>());
		
		int index = 1;
		try 
		{
			// Sorts the shared list in place; any exception is swallowed, and the unsorted order
			// is used.
			Collections.sort(mFoundComputers);
		} catch (Exception exception) {}

		for (sComputerEntry rec : mFoundComputers) 
		{
			if (rec != null) 
			{
                mScannedComputers.add(rec);
                AddMainListEntry(false, index, R.drawable.computer,
                        rec.name, rec.confirmedAddress, rec.allIPs, rec.getTxtRecord());
                mMainListItems.get(mMainListItems.size() - 1).nConnectionState = 1;
                ++index;
            }
		}
		
		if ((mScannedComputers == null) || (mScannedComputers.size() ==0))
		{
			bNoComputersFoundYet = true;
			AddMainListEntry(false, 293, R.drawable.icon_help, getString(R.string.cant_see_your_computer), "", null, new HashMap<String,String>());
		}
		
		FavoritesDB favDB = new FavoritesDB(this);
		if (favDB != null)
		{
			favDB.open();
			Cursor cFavorites = favDB.fetchAllFavorites();
							
			if ((cFavorites != null) && (cFavorites.getCount() > 0))
			{
				AddMainListEntry(true, 0, 0, getString(R.string.saved_computers), "", null, new HashMap<String,String>());
				if (cFavorites.moveToFirst() == true)
				{
					index = 101;
					do 
					{								
						sComputerEntry rec = new sComputerEntry();
						// The cursor supplies name, address, TXT string and row id in columns 0,
						// 1, 3 and 4; column 2 is not read.
						rec.name = cFavorites.getString(0);
						rec.confirmedAddress = cFavorites.getString(1);
						rec.allIPs = null;
						rec.bUseAsDefault = false;
						rec.setTxtRecord(Utility.stringToInfo(cFavorites.getString(3)));
						rec.rowId = cFavorites.getLong(4);
						mSavedComputers.add(rec);
						int icon = R.drawable.computer;
						AddMainListEntry(false, index, icon, rec.name, rec.confirmedAddress, rec.allIPs, rec.getTxtRecord());
						bNoComputersFoundYet = false;
						index++;						
					} while (cFavorites.moveToNext() == true);
				}				
				cFavorites.close();
			}				
			else if (cFavorites != null)
				cFavorites.close();
			favDB.close();
		}
		DownloadedMoviesDB downloadsDB = new DownloadedMoviesDB(this);
		if (downloadsDB != null)
		{
			downloadsDB.open();
			Cursor cDownloads = downloadsDB.fetchAllDownloads();
			if (cDownloads != null)
			{
				// First looks for a database download under the current download folder that has
				// stream.m3u8. Failing that, it checks each subfolder of the download folder for
				// that file. Either match adds the movies section.
				boolean moviesExist = false;
				if ((cDownloads.getCount() > 0) && (cDownloads.moveToFirst() == true))
				{
					do 
					{
						String localPath = cDownloads.getString(4);
						File file = new File(localPath + "/" + "stream.m3u8"); 
						if ((localPath.startsWith((new Prefsx(this)).getDownloadFolder())) && (file.exists()))
						{
							moviesExist = true;
							break;
						}
					} while (cDownloads.moveToNext() == true);
						
				}					
				if (moviesExist == false)
				{
					File file = new File((new Prefsx(this)).getDownloadFolder());
					if (file != null)
					{
						File[] list = file.listFiles();
						if (list != null)
						{
						   for(int i = 0; i < list.length; i++)
						   {
						       if(list[i].isDirectory())
						       {
						    	   File file1 = new File(list[i]+"/"+"stream.m3u8"); 
						           if (file1.exists())
						        	   moviesExist = true;
						       }
						   }
						}						
					}						
				}
				
				if (moviesExist == true)
				{
					AddMainListEntry(true, 0, 0, getString(R.string.movies_on_device), "", null, new HashMap<String,String>());											
					AddMainListEntry(false, 291, R.drawable.browse_movie, getString(R.string.movies_on_device), "", null, new HashMap<String,String>());								
				}				
				cDownloads.close();
			}				
			downloadsDB.close();
		}
		
		AddMainListEntry(true, 0, 0, getString(R.string.more), "", null, new HashMap<String,String>());
		AddMainListEntry(false, 295, R.drawable.browse_add1, getString(R.string.add_computer_row), "", null, new HashMap<String,String>());
		if (bNoComputersFoundYet)
			AddMainListEntry(false, 292, R.drawable.icon_bubble, getString(R.string.setup_instructions_v2), "", null, new HashMap<String, String>());
		AddMainListEntry(false, 299, R.drawable.icon_settings, getString(R.string.settings), "", null, new HashMap<String,String>());
		AddMainListEntry(false, 298, R.drawable.icon_help, getString(R.string.help), "", null, new HashMap<String,String>());	
		
		PullToRefreshListView lv = (PullToRefreshListView)findViewById(R.id.MainList);
	    ListView realLv = lv.getRefreshableView();			
		mMainListAdapter = new MainListAdapter(this, mMainListItems);
		realLv.setAdapter(mMainListAdapter);		
	}						    
	    
	/**
	 * A start time of 0 means no UI refresh is pending; StartAsyncUpdateUITimer sets it and the
	 * runnable clears it.
	 */
	private Handler mAsyncUpdateUITimerHandler = new Handler();
	private long mAsyncUpdateUITimerStartTime = 0;
	private int mAsyncUpdateUITimerUpdateMode = 1;
	/**
	 * Clears the pending flag first so the next service update can schedule again. Modes 2 and 3
	 * rebuild the found section. The adapter is created if it is missing, otherwise notified, and
	 * the pull-to-refresh indicator is stopped.
	 */
	private Runnable mAsyncUpdateUITimerTask = new Runnable() 
	{	   	    	
	   	   public void run() 
	   	   {
			if (mAsyncUpdateUITimerStartTime == 0)
				return;
			mAsyncUpdateUITimerHandler.removeCallbacks(mAsyncUpdateUITimerTask);
	   		mAsyncUpdateUITimerStartTime = 0;

			PullToRefreshListView lv = (PullToRefreshListView)findViewById(R.id.MainList);			
	   		   		
    		if ((mAsyncUpdateUITimerUpdateMode == 2) ||
    			(mAsyncUpdateUITimerUpdateMode == 3))
    		{
    			UpdateMainListFromFoundComputersList();    			
    			if (mNowScanning == false)
    				lv.onRefreshComplete();
    		}    		
    		if (mAsyncUpdateUITimerUpdateMode == 1)
	   		{
	   			if (mNowScanning == false)
	   				lv.onRefreshComplete();
	   		}	   		
	   		if (mMainListAdapter == null)
	   		{
				ListView realLv = lv.getRefreshableView();			   				   			
				mMainListAdapter = new MainListAdapter(main.this, mMainListItems);
				realLv.setAdapter(mMainListAdapter);			   			
	   		}
	   		else
	   		{
    	    	mMainListAdapter.notifyDataSetChanged();
    	    	mMainListAdapter.notifyDataSetInvalidated();
	   		}			   		
	   		// Runs whatever mNowScanning is, so the refresh indicator stops after every timer run.
	   		lv.onRefreshComplete();
	   	   }
	};

	/**
	 * Index i matches row type 101+i and the request code sent to the edit screen.
	 */
	public ArrayList<sComputerEntry> mSavedComputers = new ArrayList<sComputerEntry>();
	/**
	 * Index i matches row type 1+i; both list rebuilds append to it in sorted order.
	 */
	public ArrayList<sComputerEntry> mScannedComputers = new ArrayList<sComputerEntry>();	
	/**
	 * Source list for both rebuilds; this class only reads and sorts it.
	 */
	public ArrayList<sComputerEntry> mFoundComputers = new ArrayList<sComputerEntry>();
	public ArrayList<sMainListEntry> mMainListItems = new ArrayList<sMainListEntry>();
	/**
	 * Starts true and is refreshed from the Wi-Fi check at each incremental rebuild; while true,
	 * the refresh indicator is left to the final onRefreshComplete call.
	 */
	public boolean mNowScanning = true;			
    private MainListAdapter mMainListAdapter = null;
	private IService engineInterface = null;
	/**
	 * Keeps engineInterface in step with the binding started in onResume and released in onPause.
	 */
	private ServiceConnection mConnection = new ServiceConnection() 
	{
		
		public void onServiceConnected(ComponentName className, IBinder service) {
			engineInterface = IService.Stub.asInterface(service);
		}
		
		public void onServiceDisconnected(ComponentName className) {
			engineInterface = null;
		}
	};

	/**
	 * Reads a leading integer, or two fraction digits when the value starts with '0'. "1.5" gives
	 * 1, "0.5" gives 50, "0,123" gives 12, "12" gives 12, and null or empty gives 0. Non-numeric
	 * text throws NumberFormatException.
	 */
	public static int MyParseInt(String val)
	{
		int i = 0;	
		int dotOffset;
		
		if ((val==null) || (val.length()==0))
			return i;
				
		dotOffset = val.indexOf(".");
		if (dotOffset == -1) dotOffset = val.indexOf(",");
		if (dotOffset != -1)
		{
			if (val.charAt(0) == '0')
			{
				String val1 = val.substring(dotOffset+1);
				if (val1.length() >= 2)
				{
					i = Integer.parseInt(val1.substring(0, 2));					
				}
				else					
					i = Integer.parseInt(val1) * 10;
			}
			else			
				i = Integer.parseInt(val.substring(0, dotOffset));			
		}
		else
			i = Integer.parseInt(val);
		return i;
	}
	
	public void MyAlert(String txt, String title) 
	{
	   MyRealAlert(this, txt, title);
	}
	
	/**
	 * If the window is no longer valid, show() throws BadTokenException, which is swallowed so no
	 * dialog appears.
	 */
	public void MyRealAlert(Context ctx, String txt, String title)
	{
	   AlertDialog dlg = new AlertDialog.Builder(ctx).setTitle(title)
		   		.setMessage(txt)
	   			.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
	   			{				 
	   				public void onClick(DialogInterface dialog, int whichButton)
	   				{
	   				}							
	   			}).create();
	   try {
		   dlg.show();}
	   catch (WindowManager.BadTokenException e) {}
	}	
	
	/**
	 * A connected mobile network counts first; otherwise the answer comes from the Wi-Fi check.
	 */
	public static boolean IsInternetConnected(Context ctx)
	{
		boolean connected = false;
		ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec != null )
		{ 
			NetworkInfo.State mobile;
			NetworkInfo ni = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (ni != null)
			    mobile = ni.getState();
			else
				mobile = NetworkInfo.State.UNKNOWN;			
	
	        connected = mobile == NetworkInfo.State.CONNECTED;
		}
		
		if (connected == false)
			return Command.IsWiFiConnected(ctx, false);
		else
			return true;
	}
	
 	/**
 	 * Not cancelable, so the user must press a button; the neutral button opens the store page.
 	 */
 	public static void MyBlockingAlert(Context in_ctx)
	{
		final Context ctx = in_ctx;
		AlertDialog dlg = new AlertDialog.Builder(ctx)
 			   .setMessage("You need to purchase the full version to use this feature.\n\nIt is listed here just to show you what you are missing !")
 			   .setPositiveButton("Back", new DialogInterface.OnClickListener()
 			   {				 
 				    public void onClick(DialogInterface dialog, int whichButton)
 				    {
 				    }							
 			   }).setNeutralButton("Get full version...", new DialogInterface.OnClickListener()
 			   {				 
 					public void onClick(DialogInterface dialog, int whichButton)
 					{
 						MainPurchaseFullApp(ctx);
 					}							
 			   }).create();
		dlg.setCancelable(false);
		dlg.show();
	}
 	
 	/**
 	 * Returns the paid-version store link for the current store flavor.
 	 */
 	public static String UrlForBuyFullVersion()
	{
		return ThisIsAmazon()
				?
				"https://www.amazon.com/gp/mas/dl/android?p=com.garvenor.android.vlcrstreamer"
				:
				"market://details?id=com.garvenor.android.vlcrstreamer";
	}

	public static String UrlForShowMoreAppsByMe()
	{
		return ThisIsAmazon()
				?
				"amzn://apps/android?s=Example Publisher"
				:
				"market://search?q=pub:Example Publisher Ltd";
	}

    /**
     * If no installed app handles the store URI, ActivityNotFoundException is swallowed and
     * nothing opens.
     */
    public static  void MainPurchaseFullApp(Context ctx) 
    {        
    	try
    	{
    		String url = UrlForBuyFullVersion();
    	 	Uri myUri = Uri.parse(url);
    	 	Intent callIntent = new Intent(Intent.ACTION_VIEW);
    	 	callIntent.setData(myUri);
    	 	ctx.startActivity(callIntent);	            
    	} catch (ActivityNotFoundException ex){ }            
    }    
    
    /**
     * One device model string returns false before the cache is consulted. Otherwise the isTablet
     * resource is read once and cached in mDeviceIsTablet.
     */
    public static boolean ScreenIsLarge(Context ctx)
    {
    	boolean bResult = false;
		// NOTE: hack for amazon kindle fire
		if (android.os.Build.MODEL.equalsIgnoreCase("KFTT"))
			return false;

		if (mDeviceIsTablet == 0)
    	{
    		boolean tabletSize = ctx.getResources().getBoolean(R.bool.isTablet);
    		Log.i("*** streamer ***", String.format("dbg: ### device is %s ###", tabletSize ? "Tablet" : "Phone"));
    		mDeviceIsTablet = tabletSize ? 2 : 1;
    	}
    	bResult = (mDeviceIsTablet == 2);    	
    		
    	return bResult;
    }

	/**
	 * The same timeouts are set on the client and on the request. It returns a reader over the
	 * open response stream, so the caller must read the response; nothing is closed here. A
	 * response without an entity gives null, and I/O errors propagate.
	 */
	@SuppressLint("UseValueOf")
	public static InputSource GetXMLResponse(String url) throws IOException 
	{
		HttpClient client = new DefaultHttpClient();
		client.getParams().setParameter("http.socket.timeout", new Integer(GET_XML_RESPONSE_SOCKET_TIMEOUT));
		client.getParams().setParameter("http.connection.timeout", new Integer(GET_XML_RESPONSE_SCONNECTION_TIMEOUT));
		client.getParams().setParameter("http.connection-manager.timeout", new Integer(GET_XML_RESPONSE_SCONNECTION_TIMEOUT));
		HttpGet get = new HttpGet(url);
		get.getParams().setParameter("http.socket.timeout", new Integer(GET_XML_RESPONSE_SOCKET_TIMEOUT));
		get.getParams().setParameter("http.connection.timeout", new Integer(GET_XML_RESPONSE_SCONNECTION_TIMEOUT));
		get.getParams().setParameter("http.connection-manager.timeout", new Integer(GET_XML_RESPONSE_SCONNECTION_TIMEOUT));
		HttpResponse response = client.execute(get);
		HttpEntity entity = response.getEntity();
		if (entity == null)
		{
			Log.i("*** streamer ***", "GetXMLResponse Error 4");
			return null;
		}

		InputStream stream = entity.getContent();
		BufferedReader read = new BufferedReader(new InputStreamReader(stream));
		return new InputSource(read);
	}	
	
	/**
	 * Case-insensitive search that upper-cases both strings in Locale.US, with the needle first:
	 * MyIndexOf("vlc", "The VLC") returns 4. Null arguments throw.
	 */
	public static int MyIndexOf(String whatToLookFor, String inString) 
	{
		
		String caps_whatToLookFor = whatToLookFor.toUpperCase(Locale.US);
		String caps_inString = inString.toUpperCase(Locale.US);
		
		return caps_inString.indexOf(caps_whatToLookFor);		
	}

	/**
	 * Passwords are stored as a JSON object keyed by IP in the "passwords" preference. The
	 * existing object is parsed and updated so other entries survive. If the stored JSON is
	 * invalid, the exception is swallowed and nothing is saved.
	 */
	public static void SavePassword(Context ctx, String ip, String newPassword)
	{
		String passwords = Prefs.getStringPref(ctx, "passwords", "");
		JSONObject dict=null;
		try 
		{
			// BE CAREFULL NOT TO RESET (SAVED) ALL OTHER PASSWORDS!!!
			if (passwords.length() == 0)
				dict = new JSONObject();
			else
				dict = new JSONObject(passwords);
			if (dict != null)
			{
				dict.put(ip, newPassword);										
				Prefs.setStringPref(ctx, "passwords", dict.toString());
			}
		} catch (JSONException e){}									
	}
	
	/**
	 * An empty string makes the next SavePassword start a fresh object.
	 */
	public static void ResetAllPasswords(Context ctx)
	{
		Prefs.setStringPref(ctx, "passwords", "");												
	}
}
