package com.garvenor.android.vlcrstreamer.activities;

import android.os.Build;

/**
 * Which player a movie opens in.
 */
public final class VideoActivityKt
{
	/**
	 * Vitamio (VideoStreamActivity) below Android 6.0, whose loader refuses Vitamio's native
	 * libraries; from 6.0 on, Android's own player (VideoActivitySupport).
	 */
	public static boolean shouldUseVitamio()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
	}
}
