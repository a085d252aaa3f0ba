/*
 * Static helpers that read and write single typed values in the app's default SharedPreferences.
 * The setters use apply, so the in-memory value changes at once and the write to disk follows
 * later.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's key/value store; the settings screen writes into the same default preferences.
 */
public class Prefs 
{
	private static SharedPreferences get(Context ctx)
	{
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	public static String getStringPref(Context ctx, String key, String defValue)
	{
		// The default is returned when the key is missing; a key stored with a different type
		// makes the getter throw ClassCastException.
		return get(ctx).getString(key, defValue);
	}

	public static void setStringPref(Context ctx, String key, String value)
	{
		get(ctx).edit().putString(key, value).apply();
	}

	/**
	 * Each key must keep one type: reading a string-valued key with this getter throws.
	 */
	public static int getIntPref(Context ctx, String key, int defValue)
	{
		return get(ctx).getInt(key, defValue);
	}

	public static void setIntPref(Context ctx, String key, int value)
	{
		get(ctx).edit().putInt(key, value).apply();
	}

	public static long getLongPref(Context ctx, String key, long defValue)
	{
		return get(ctx).getLong(key, defValue);
	}

	public static void setLongPref(Context ctx, String key, long value)
	{
		get(ctx).edit().putLong(key, value).apply();
	}

	public static boolean getBooleanPref(Context ctx, String key, boolean defValue)
	{
		return get(ctx).getBoolean(key, defValue);
	}

	public static void setBooleanPref(Context ctx, String key, boolean value)
	{
		get(ctx).edit().putBoolean(key, value).apply();
	}
}
