/*
 * Helpers around TXT-record maps and the app version; each one turns a missing or unreadable input
 * into an empty value instead of null or an exception. infoToString and stringToInfo pass a map
 * through JSON text and back, e.g. a=1 becomes {"a":"1"} and then a=1 again.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utility 
{
	/**
	 * @return the TXT record's value for key, "" when absent.
	 */
	public static String GetFieldFromTXT(HashMap<String,String> txtRecord, String key)
	{
		String val = (txtRecord != null) ? txtRecord.get(key) : null;
		return (val != null) ? val : "";
	}

	/**
	 * A TXT record as JSON text; "" for none. stringToInfo reads it back.
	 */
	public static String infoToString(HashMap<String,String> info)
	{
		if ((info == null) || (info.size() == 0))
			return "";
		return new JSONObject(info).toString();
	}

	public static HashMap<String,String> stringToInfo(String text)
	{
		HashMap<String,String> info = new HashMap<String,String>();
		if ((text == null) || (text.length() == 0))
			return info;
		try 
		{
			JSONObject dict = new JSONObject(text);
			Iterator<String> keys = dict.keys();
			while (keys.hasNext())
			{
				String key = keys.next();
				// optString turns a non-string value, such as the number 5, into the text "5", so
				// the map keeps String values.
				info.put(key, dict.optString(key));
			}
		} catch (JSONException e) {}
		return info;
	}

	public static String getAppVersion(Context ctx)
	{
		try 
		{
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) 
		{
			return "";
		}
	}
}
