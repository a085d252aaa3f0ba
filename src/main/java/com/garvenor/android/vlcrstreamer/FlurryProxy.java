package com.garvenor.android.vlcrstreamer;

import android.content.Context;

import com.flurry.android.FlurryAgent;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;

import java.util.Map;

/**
 * Analytics calls, passed on to FlurryAgent only while tracking is on in the settings.
 */
public class FlurryProxy 
{
	public static void onStartSession(Context ctx, String key)
	{
		if (new Prefsx(ctx).isTracking())
			FlurryAgent.onStartSession(ctx, key);
	}

	public static void onEvent(Context ctx, String event, Map<String,String> params)
	{
		if (new Prefsx(ctx).isTracking())
			FlurryAgent.logEvent(event, params);
	}

	public static void onEndSession(Context ctx)
	{
		if (new Prefsx(ctx).isTracking())
			FlurryAgent.onEndSession(ctx);
	}
}
