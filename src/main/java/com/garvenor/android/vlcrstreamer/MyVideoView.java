package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.util.AttributeSet;

import com.garvenor.android.vlcrstreamer.activities.MediaControlsActivity;

import io.vov.vitamio.widget.VideoView;

/**
 * The player's video view; its picture size follows the aspect ratio setting (Prefsx).
 */
public class MyVideoView extends VideoView
{
	private float mVideoRatio = 0;

	public MyVideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * @param ratio 0 fit, 1 fill, 2 stretch, 3 original size.
	 */
	public void setVideoAspectRatio(int ratio)
	{
		int layout = VIDEO_LAYOUT_SCALE;
		if (ratio == 1)
			layout = VIDEO_LAYOUT_ZOOM;
		else if (ratio == 2)
			layout = VIDEO_LAYOUT_STRETCH;
		else if (ratio == 3)
			layout = VIDEO_LAYOUT_ORIGIN;
		setVideoLayout(layout, mVideoRatio);
	}

	public void InitAspectRatio(int w, int h, int ratio)
	{
		mVideoRatio = (h > 0) ? (float) w / h : 0;
		setVideoAspectRatio(ratio);
	}

	/**
	 * Every seek, also the resume of a saved position, moves the screen's play time with it.
	 */
	@Override
	public void seekTo(long msec)
	{
		super.seekTo(msec);
		if (getContext() instanceof MediaControlsActivity)
			((MediaControlsActivity) getContext()).setCurrentTime((int) (msec / 1000));
	}
}
