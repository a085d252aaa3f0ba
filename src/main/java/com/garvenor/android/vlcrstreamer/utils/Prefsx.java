package com.garvenor.android.vlcrstreamer.utils;

import android.content.Context;
import android.os.Environment;

import com.garvenor.android.vlcrstreamer.Prefs;
import com.garvenor.android.vlcrstreamer.main;

import java.io.File;

/**
 * The values edited by SettingsActivity (keys as in res/xml/settings.xml, defaults the same), and
 * a little playback state.
 */
public class Prefsx 
{
	private final Context mCtx;

	public Prefsx(Context ctx)
	{
		mCtx = ctx;
	}

	public boolean isTracking()
	{
		return Prefs.getBooleanPref(mCtx, "tracking", true);
	}

	public boolean getSavePasswords()
	{
		return Prefs.getBooleanPref(mCtx, "savePasswords", true);
	}

	public boolean getUseCDCard()
	{
		return Prefs.getBooleanPref(mCtx, "useSDCard", false);
	}

	/**
	 * The folder that movies are copied into, ending with a separator.
	 */
	public String getDownloadFolder()
	{
		File base;
		if (getUseCDCard() || Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			base = new File(main.getSDCardPath(mCtx));
		else
			base = mCtx.getFilesDir();
		File folder = new File(base, "StreamedMovies");
		folder.mkdirs();
		return folder.getAbsolutePath() + File.separator;
	}

	/**
	 * 0 fit, 1 fill, 2 stretch, 3 original size.
	 */
	public int getAspectRatio()
	{
		return Integer.parseInt(Prefs.getStringPref(mCtx, "aspectRatio", "0"));
	}

	public void setAspectRatio(int ratio)
	{
		Prefs.setStringPref(mCtx, "aspectRatio", String.valueOf(ratio));
	}

	/**
	 * true: the player follows the sensor; false: it stays in landscape.
	 */
	public boolean getRotation()
	{
		return Prefs.getBooleanPref(mCtx, "rotation", true);
	}

	public boolean getShowRecent()
	{
		return Prefs.getBooleanPref(mCtx, "showRecent", true);
	}

	/**
	 * 0 keep the audio as it is, 1 mp3, 2 aac.
	 */
	public int getAudioFormat()
	{
		return Integer.parseInt(Prefs.getStringPref(mCtx, "audioFormat", "0"));
	}

	public boolean getMovieJustShown()
	{
		return Prefs.getBooleanPref(mCtx, "movieJustShown", false);
	}

	public void setMovieJustShown(boolean value)
	{
		Prefs.setBooleanPref(mCtx, "movieJustShown", value);
	}

	/** Seconds since the epoch. */
	public long getLastFullVersionInfo()
	{
		return Prefs.getLongPref(mCtx, "lastFullVersionInfo", 0);
	}

	public void setLastFullVersionInfo(long seconds)
	{
		Prefs.setLongPref(mCtx, "lastFullVersionInfo", seconds);
	}

	/** Seconds since the epoch at which the last movie started playing. */
	public long getMovieStartTime()
	{
		return Prefs.getLongPref(mCtx, "movieStartTime", 0);
	}

	public void setMovieStartTime(long seconds)
	{
		Prefs.setLongPref(mCtx, "movieStartTime", seconds);
	}
}
