/*
 * Plays the "path" extra in a VideoView and drives the base class's timer, seek bar and ads from
 * the MediaPlayer callbacks. Every onResume reloads the path and shows the loading popup.
 * onPrepared then seeks to the saved or current time and starts the timers, or restarts from zero
 * when looping, or finishes. A completion stops the timers and reloads the path, so the end of the
 * movie also goes through onPrepared, where the play state left by stopPlayTimer chooses the
 * branch. onPause saves the position for the movie id and stops playback.
 */
package com.garvenor.android.vlcrstreamer.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.garvenor.android.vlcrstreamer.FlurryProxy;
import com.garvenor.android.vlcrstreamer.VideoStreamActivity;
import com.garvenor.android.vlcrstreamer.main;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;

import java.util.HashMap;

/**
 * The player of VideoStreamActivity on Android's own VideoView: the same controls, resume by
 * VideoStreamActivity.mMovieId, errors, loop and ads.
 */
public class VideoActivitySupport extends MediaControlsActivity
{
	/**
	 * Android's VideoView, sized by the aspect ratio setting: 0 fit, 1 fill, 2 stretch, 3 original.
	 */
	private static class SupportVideoView extends VideoView
	{
		private int mVideoWidth = 0;
		private int mVideoHeight = 0;
		private int mRatio = 0;

		SupportVideoView(Context context)
		{
			super(context);
		}

		void setVideoAspect(int width, int height, int ratio)
		{
			mVideoWidth = width;
			mVideoHeight = height;
			mRatio = ratio;
			requestLayout();
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			// getDefaultSize uses the spec's size for EXACTLY and AT_MOST and the video size only
			// for UNSPECIFIED; inside the MATCH_PARENT frame this is the frame's size.
			int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
			int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
			if ((mVideoWidth > 0) && (mVideoHeight > 0) && (mRatio != 2))
			{
				// Original size is kept only when it fits. A larger video falls through to the
				// branches below with mRatio 3, which is not 1, so it is scaled as fit.
				if ((mRatio == 3) && (mVideoWidth <= width) && (mVideoHeight <= height))
				{
					width = mVideoWidth;
					height = mVideoHeight;
				}
				// Fill covers the screen and is cropped; fit stays inside it.
				else if (((long) width * mVideoHeight > (long) height * mVideoWidth) == (mRatio == 1))
					height = (int) ((long) width * mVideoHeight / mVideoWidth);
				else
					width = (int) ((long) height * mVideoWidth / mVideoHeight);
			}
			// Example with a 1280x720 frame and a 640x480 video: fit compares 614400 > 460800 and
			// gives 960x720, fill gives 1280x960, and stretch keeps 1280x720. The long casts keep
			// the products from overflowing int.
			setMeasuredDimension(width, height);
		}
	}

	private SupportVideoView mVideoView;
	private String path;
	/**
	 * Saved position in ms, loaded on resume; 0 means none. onPrepared clears it after one use, so
	 * a reload after completion seeks by the play time instead.
	 */
	private long mPositionToRestore = 0;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.videoview_support);
		path = getIntent().getStringExtra("path");

		mVideoView = new SupportVideoView(this);
		((FrameLayout) findViewById(R.id.vv_frame_layout)).addView(mVideoView, 0,
				new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				long dur = mVideoView.getDuration();
				setDuration(dur);
				getTimerTotal().setText(secondsToString(dur / 1000));
				mVideoView.setVideoAspect(mp.getVideoWidth(), mp.getVideoHeight(), new Prefsx(VideoActivitySupport.this).getAspectRatio());

				// As in VideoStreamActivity: resume the play time, else loop or close at the end.
				if (isPlaying() && (dur >= getCurrentTime() * 1000L))
				{
					// A saved position first moves the play time to its second, e.g. 95500 ms
					// becomes 95 s, so the timer and the seek bar match where the video starts.
					if (mPositionToRestore != 0)
						setCurrentTime((int) (mPositionToRestore / 1000));
					// After a completion this seeks back near the end. The next completion comes
					// with no second played, so stopPlayTimer clears the play state, and the
					// following onPrepared loops or finishes.
					mVideoView.seekTo(mPositionToRestore != 0 ? (int) mPositionToRestore : getCurrentTime() * 1000);
					mPositionToRestore = 0;
					startPlayTimer();
					startAdsTimer();
					showLoading(false);
				}
				else if (isLoop())
				{
					showLoading(false);
					// No seek is needed, since a freshly loaded video starts at zero.
					setCurrentTime(0);
					startPlayTimer();
					mVideoView.start();
				}
				else
					finish();
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				stopPlayTimer();
				stopAdsTimer();
				showLoading(true);
				mVideoView.setVideoPath(path);
				mVideoView.start();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				// Returning false leaves the code to VideoView's own handling; returning true
				// keeps VideoView from showing its dialog or calling onCompletion.
				Log.i("*** streamer ***", String.format("dbg: error %d", what));
				// 1 unknown and 100 server died close the screen on OK; 200 (not valid for
				// progressive playback) keeps it.
				if ((what != 1) && (what != 100) && (what != 200))
					return false;
				alert(what != 200);
				return true;
			}
		});
		bindMediaControls();
		bindAds();
		// The popup starts hidden; onResume, which follows, shows it while the video loads.
		showLoading(false);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		FlurryProxy.onStartSession(this, main.GetFlurryKey());
		FlurryProxy.onEvent(this, "video screen", new HashMap<String, String>());
	}

	@Override
	public void onStop()
	{
		super.onStop();
		FlurryProxy.onEndSession(this);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Read on every resume, so coming back to the screen continues from what onPause last
		// saved for this movie.
		if (VideoStreamActivity.mMovieId != null)
			mPositionToRestore = main.GetMovieLastPos(this, VideoStreamActivity.mMovieId);

		setRequestedOrientation(new Prefsx(this).getRotation() ? ActivityInfo.SCREEN_ORIENTATION_SENSOR : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		// With a play time past zero the timer restarts now; the later startPlayTimer in
		// onPrepared only reposts the tick.
		if (getCurrentTime() != 0)
			startPlayTimer();
		mVideoView.setVideoPath(path);
		mVideoView.start();
		showLoading(true);
	}

	@Override
	public void onPause()
	{
		// Saved only once the movie was prepared, so leaving while it loads keeps the old position.
		if ((VideoStreamActivity.mMovieId != null) && (getDuration() > 0))
			main.UpdateShownMovieEntry(this, VideoStreamActivity.mMovieId, getProgress(), getDuration());
		// Releases the player; the next onResume loads the path from the start.
		mVideoView.stopPlayback();
		if (!new Prefsx(this).getRotation())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		// Ads stop only when the screen is closing; after a plain pause their timer keeps running.
		if (isFinishing())
			stopAdsTimer();
		new Prefsx(this).setMovieJustShown(true);
		stopPlayTimer();
		super.onPause();
	}

	private void showLoading(boolean on)
	{
		View popup = findViewById(R.id.relSandClockPopup);
		ImageView iv = (ImageView) findViewById(R.id.actInd);
		if (on)
		{
			popup.setVisibility(View.VISIBLE);
			iv.setImageResource(R.drawable.xml_rotate_white);
			iv.startAnimation(AnimationUtils.loadAnimation(this, R.drawable.xml_rotate_white));
		}
		else
		{
			iv.clearAnimation();
			iv.setImageResource(0);
			popup.setVisibility(View.INVISIBLE);
		}
	}

	private void alert(final boolean andExit)
	{
		showLoading(false);
		if (isFinishing())
			return;
		try
		{
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.app_name))
					.setMessage(getString(R.string.media_unknown_error))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							if (andExit)
								finish();
						}
					})
					.show();
		}
		catch (WindowManager.BadTokenException e)
		{
		}
	}

	@Override
	public void setAspectRatio()
	{
		// Keeps the video size from the last onPrepared and applies the newly chosen ratio. Before
		// the first prepare the sizes are 0, and the view just fills the frame.
		mVideoView.setVideoAspect(mVideoView.mVideoWidth, mVideoView.mVideoHeight, new Prefsx(this).getAspectRatio());
	}

	@Override
	public void actionPlayPause(boolean play)
	{
		if (play)
			mVideoView.start();
		else
			mVideoView.pause();
	}

	@Override
	public void seekTo(long ms)
	{
		mVideoView.seekTo((int) ms);
	}

	@Override
	public void actionToBegin()
	{
		mVideoView.seekTo(0);
	}

	@Override
	public void appendGesturesListener(View.OnTouchListener listener)
	{
		findViewById(R.id.vv_frame_layout).setOnTouchListener(listener);
	}

	@Override
	public long getVideoDuration()
	{
		return mVideoView.getDuration();
	}

	@Override
	public void StopMyAdsTimer()
	{
		stopAdsTimer();
	}
}
