package com.garvenor.android.vlcrstreamer;

/**
 * The player screen as AdUtils sees it: a loaded banner stops the rotation of the own text ads.
 */
public interface IVideoViewAdTimer
{
	void StopMyAdsTimer();
}
