/*
 * Full-screen player that plays the path from the launching intent through MyVideoView, with
 * controls and ads supplied by MediaControlsActivity. When the static mVideoMode is 1, 2 or 3,
 * onResume starts WebService and polls every 100 ms for WebServer.mWebServerRunning before loading
 * the video; in mode 0 it loads after one 100 ms delay. onPause saves the movie position, stops
 * playback, cancels any pending start and stops the service, so each resume repeats the whole
 * startup. Once the video is prepared, the player restores the saved position, loops or closes. A
 * completed video is reloaded so that the same decision runs again.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garvenor.android.vlcrstreamer.activities.MediaControlsActivity;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;

import io.vov.vitamio.MediaPlayer;
import io.vov.vitamio.Vitamio;

import java.util.HashMap;

public class VideoStreamActivity extends MediaControlsActivity {

	/**
	 * True for modes 2 and 3, which are also among the modes where UseMyWebServer is true.
	 */
	public static boolean DoingRedirect()
	{
		return (mVideoMode == 2 || mVideoMode == 3);
	}

	/**
	 * Modes 1 to 3 make onResume start WebService and wait for the server before loading; mode 0
	 * loads path without it.
	 */
	public static boolean UseMyWebServer()
	{
		return (mVideoMode == 1 || mVideoMode == 2 || mVideoMode == 3);
	}


	@Override
	public void setAspectRatio() {
		// mVideoView is only assigned in StartVideoStuff, so a call made before the video loads
		// does nothing.
		if (mVideoView != null) {
			mVideoView.setVideoAspectRatio(new Prefsx(VideoStreamActivity.this).getAspectRatio());
		}
	}


	public void StartLoadingPopup(boolean bOn)
	{
		RelativeLayout rel = (RelativeLayout) findViewById(R.id.relSandClockPopup);
		ImageView iv = (ImageView) findViewById(R.id.actInd);
		if (bOn) {
			rel.setVisibility(View.VISIBLE);

			iv.setImageResource(R.drawable.xml_rotate_white);
			iv.setRotation(0f);
			// Rotates 180 × 60 = 10800 degrees, which is 30 full turns, over 30000 ms, so the icon
			// spins once per second for up to 30 seconds.
			iv.animate().rotation(180f*60).setDuration(30000L).start();
		}
		else
		{
			// Both the view animation and the property animator are stopped before the image is
			// cleared and the popup hidden.
			iv.clearAnimation();
			iv.animate().cancel();
			iv.setImageResource(0);
			rel.setVisibility(View.INVISIBLE);
		}
	}



    private MyVideoView mVideoView;
    private String path;
	private String mVideoName = "";
	/**
	 * Public and static, so every instance shares it; DoingRedirect and UseMyWebServer read it.
	 */
	public static int mVideoMode = 0;
	/**
	 * When non-null, this is the key for the last position read in onResume and written in
	 * onPause.
	 */
	public static String mMovieId = null;


	/**
	 * Number of polls posted since the last resume; onResume resets it to zero.
	 */
	private int mCounterWaitForServerToStart = 0;
	private Handler mHandlerWaitForServerToStart = new Handler();
	private Runnable runnableWaitForServerToStart = new Runnable() {
		@Override
		public void run() {
			if (WebServer.mWebServerRunning)
			{
				StartVideoStuff();
			}
			else
			{
				StartAsyncWaitForServerToStart();
			}
		}
	};

	private Handler mHandlerAsyncStartVideoStuff = new Handler();
	private Runnable runnableAsyncStartVideoStuff = new Runnable() {
		@Override
		public void run() {
			StartVideoStuff();
		}
	};


	private boolean checkDuration = false;
	private long currentDuration = 0;

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
		setContentView(R.layout.videoview);

		Vitamio.isInitialized(this);

		Bundle extras= getIntent().getExtras();
		if( extras != null) {
			path = extras.getString("path");
			mVideoName = extras.getString("name", "");
		}
		bindMediaControls();
		bindAds();

// The popup starts hidden. StartVideoStuff shows it, and onPrepared or an error alert hides it
// again.
StartLoadingPopup(false);
    }


	/**
	 * Loaded on each resume and used once by StartJumpToPreviousPositionTimer, which sets it back
	 * to zero.
	 */
	private long mNeededPositionToRestore = 0;
	private long mPositionToSeekTo = 0;
	private Handler mHandlerJumpToPreviousPosition = new Handler();
	private Runnable runnableJumpToPreviousPosition = new Runnable() {
		@Override
		public void run() {
			mVideoView.seekTo(mPositionToSeekTo);

		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Vitamio.isInitialized(this);

		if (mMovieId != null)
			mNeededPositionToRestore = main.GetMovieLastPos(this, mMovieId);

		if (new Prefsx(this).getRotation()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (UseMyWebServer()) {
			// The service is started on every resume, as every onPause stops it.
			startService(new Intent(this, WebService.class));
			mCounterWaitForServerToStart = 0;
			StartAsyncWaitForServerToStart();
		}
		else
			AsyncStartVideoStuff();

		// The play timer restarts only if a nonzero current time survived the pause.
		if (getCurrentTime()!=0)
			startPlayTimer();
	}

    @Override
    public void onPause() {
		if (mVideoView != null) {
			// The entry is written before the view is stopped and suspended.
			if (mMovieId != null)
				main.UpdateShownMovieEntry(VideoStreamActivity.this, mMovieId, getProgress(), getDuration());

			// An IllegalStateException from a player that cannot be stopped is ignored, so the
			// rest of onPause still runs.
			try {
				mVideoView.stopPlayback();
				mVideoView.suspend();
			} catch (IllegalStateException e) {
			}
		}
		if (!new Prefsx(this).getRotation())
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}


		if (isFinishing())
			stopAdsTimer();

		// Cancels any pending poll or delayed start, so the video is not loaded after the activity
		// has paused.
		mHandlerWaitForServerToStart.removeCallbacks(runnableWaitForServerToStart);
		mHandlerAsyncStartVideoStuff.removeCallbacks(runnableAsyncStartVideoStuff);

if (UseMyWebServer()) {
		Intent intent = new Intent(this, WebService.class);
		stopService(intent);
}



	new Prefsx(this).setMovieJustShown(true);
stopPlayTimer();
super.onPause();
    }


	// Polls every 100 ms until the local web server is running; gives up with an error after 51 polls.
	private void StartAsyncWaitForServerToStart()
	{
		// At 100 ms per poll this limit gives the server about 5.1 seconds. After that, the alert
		// closes the activity when OK is pressed.
		if (mCounterWaitForServerToStart>50)
			MyRealAlert(getString(R.string.media_unknown_error), getString(R.string.app_name), true);
		else
		{
			mCounterWaitForServerToStart++;
			mHandlerWaitForServerToStart.postDelayed(runnableWaitForServerToStart, 100);
		}
	}


	private void AsyncStartVideoStuff()
	{
		Log.i("*** streamer ***",  "dbg: ### AsyncStartVideoStuff... ###");
		mHandlerAsyncStartVideoStuff.postDelayed(runnableAsyncStartVideoStuff, 100);
	}

	private void StartVideoStuff() {
		// mVideoView is assigned only here, so the playback overrides below depend on this method
		// having run first.
		mVideoView = (MyVideoView) findViewById(R.id.videoview_surface);

		mVideoView.setOnErrorListener(new ErrorListener());
		mVideoView.setOnCompletionListener(new CompletionListener());
		mVideoView.setOnPreparedListener(new PreparedListener());
		mVideoView.setVideoPath(path);
		mVideoView.requestFocus();
		mVideoView.start();

		StartLoadingPopup(true);
	}



    @Override
    public void onStart() {
        super.onStart();
        FlurryProxy.onStartSession(this, main.GetFlurryKey());
		FlurryProxy.onEvent(this, "video screen", new HashMap<String, String>());
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryProxy.onEndSession(this);
    }

	@Override
	public void actionPlayPause(boolean play) {
		if (play)
			mVideoView.start();
		else
			mVideoView.pause();
	}

	@Override
	public void seekTo(long ms) {
		mVideoView.seekTo(ms);
	}

	@Override
	public void actionToBegin() {
		mVideoView.seekTo(0);
	}

	@Override
	public void appendGesturesListener(View.OnTouchListener listener) {
		findViewById(R.id.vv_frame_layout).setOnTouchListener(listener);
	}

	@Override
	public void StopMyAdsTimer()
	{
		stopAdsTimer();
	}


	private class ErrorListener implements MediaPlayer.OnErrorListener {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			boolean handled = false;
			// Codes 1 and 100 show an alert that closes the activity, and 200 shows one that
			// leaves it open. Any other code is only logged, and false is returned.
			switch (what) {
				// MEDIA_ERROR_UNKNOWN
				case 1: {
					Log.i("*** streamer ***", String.format("dbg: error %s", "MEDIA_ERROR_UNKNOWN"));
					handled = true;
					MyRealAlert(getString(R.string.media_unknown_error), getString(R.string.app_name), true);
				}
				break;
				// MEDIA_ERROR_SERVER_DIED
				case 100: {
					Log.i("*** streamer ***", String.format("dbg: error %s", "MEDIA_ERROR_SERVER_DIED"));
					handled = true;
					MyRealAlert(getString(R.string.media_unknown_error), getString(R.string.app_name), true);
				}
				break;
				// MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK
				case 200: {
					Log.i("*** streamer ***", String.format("dbg: error %s", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK"));
					handled = true;
					MyRealAlert(getString(R.string.media_unknown_error), getString(R.string.app_name), false);
				}
				break;
				default:
					Log.i("*** streamer ***", String.format("dbg: error %d", what));
					break;
			}
			return handled;
		}
	}


    private class PreparedListener implements MediaPlayer.OnPreparedListener {
        @Override
        public void onPrepared(MediaPlayer mp) {

							// The duration is in milliseconds, but the timer label takes seconds:
							// 95400 ms shows as 95.
							long dur = mVideoView.getDuration();
							long seconds = dur / 1000;
							setDuration(dur);
							getTimerTotal().setText(secondsToString(seconds));

	mVideoView.InitAspectRatio(mp.getVideoWidth(), mp.getVideoHeight(), new Prefsx(VideoStreamActivity.this).getAspectRatio());

	// The saved position is restored only once per resume, through a posted seek that runs after
	// this callback returns.
	if (mMovieId!=null)
	{ if (mNeededPositionToRestore!=0)
		StartJumpToPreviousPositionTimer();
	}

	// getCurrentTime is multiplied by 1000, so it counts seconds. With 30 and a 95400 ms video,
	// the seek goes to 30000 ms. When not playing and not looping, the screen closes.
	if (isPlaying() && dur >= getCurrentTime() * 1000) {
		mVideoView.seekTo(getCurrentTime() * 1000);
		startPlayTimer();
		startAdsTimer();

StartLoadingPopup(false);
	} else if (isLoop()) {
StartLoadingPopup(false);
		setCurrentTime(0);
		getSeekTime().setProgress(0);
		startPlayTimer();
		mVideoView.start();
    } else { 
	finish(); 
	}


        }
    }



	long lastDuration = 0;
    private class CompletionListener implements MediaPlayer.OnCompletionListener {
        @Override
        public void onCompletion(MediaPlayer mp) {
	Log.i("*** streamer ***",  "dbg: completed");
	stopPlayTimer(); 
	stopAdsTimer();

StartLoadingPopup(true);
	// Reloads the same path instead of stopping, so onPrepared runs again and chooses between
	// resuming, looping and finishing.
	mVideoView.setVideoPath(path);
	mVideoView.start();
	lastDuration = mVideoView.getDuration();
        }
    }


	private void StartJumpToPreviousPositionTimer()
	{
		// The saved position is copied and then cleared, so a later onPrepared, such as after a
		// completion reload, does not seek back again.
		mPositionToSeekTo = mNeededPositionToRestore;
		// Even with no delay, the post defers the seek until the current callback returns, so it
		// lands after any seek made in onPrepared.
		mHandlerJumpToPreviousPosition.postDelayed(runnableJumpToPreviousPosition, 0);
		mNeededPositionToRestore = 0;
	}


public void MyRealAlert(String txt, String title, final boolean in_bAndExit)
{
StartLoadingPopup(false);

	// No dialog is shown while the activity is finishing. A BadTokenException from a window that
	// is already gone is swallowed.
	if (!isFinishing()) {
		Dialog dlg = new AlertDialog.Builder(VideoStreamActivity.this)
		.setTitle(title)
		.setMessage(txt)
		.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Only alerts created with in_bAndExit true close the activity; the others just
				// dismiss.
				if (in_bAndExit)
					finish();
			}
		})
		.create();
		try {
			dlg.show();
		}
		catch(WindowManager.BadTokenException e)
		{}
	}
}


@Override
public long getVideoDuration()
{
	// This assumes StartVideoStuff has run, because mVideoView is null before then.
	long dur = mVideoView.getDuration();
	return dur;
}


}
