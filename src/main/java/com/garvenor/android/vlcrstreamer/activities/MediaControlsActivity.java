package com.garvenor.android.vlcrstreamer.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer.AdUtils;
import com.garvenor.android.vlcrstreamer.FlurryProxy;
import com.garvenor.android.vlcrstreamer.IVideoViewAdTimer;
import com.garvenor.android.vlcrstreamer.main;
import com.garvenor.android.vlcrstreamer.utils.Prefsx;
import com.garvenor.android.vlcrstreamer_free.R;
import com.mopub.mobileads.MoPubView;

import java.util.HashMap;

/**
 * The base of both player screens: the controls over the video, the play timer and the own text
 * ads. getCurrentTime() is in seconds; progress and duration are in ms.
 */
public abstract class MediaControlsActivity extends Activity implements IVideoViewAdTimer
{
	private static final long ADS_INTERVAL = 10000;

	private int mCurrentTime = 0;
	private long mDuration = 0;
	private boolean mPlaying = true;
	// Whether the play time moved since the timer last started.
	private boolean mAdvanced = false;
	private boolean mLoop = false;
	private boolean mSeeking = false;
	private boolean mStartTimeSaved = false;

	private View mControls;
	private ImageButton mBtnPlayPause;
	private Button mBtnAspect;
	private SeekBar mSeekTime;
	private TextView mTimerElapsed;
	private TextView mTimerTotal;
	private MoPubView mAdView;
	private TextSwitcher mAdText;

	private final Handler mHandler = new Handler();

	private final Runnable mPlayTick = new Runnable()
	{
		public void run()
		{
			// The time stops at the end of what is loaded; the duration is -1 while loading.
			if ((mCurrentTime + 1) * 1000L <= getVideoDuration())
			{
				mCurrentTime++;
				mAdvanced = true;
				if (!mSeeking)
					showTime();
			}
			mHandler.postDelayed(this, 1000);
		}
	};

	private final Runnable mAdsTick = new Runnable()
	{
		public void run()
		{
			AdUtils.ShowNextAd(mAdText, MediaControlsActivity.this);
			mHandler.postDelayed(this, ADS_INTERVAL);
		}
	};

	public abstract void setAspectRatio();

	public abstract void actionPlayPause(boolean play);

	public abstract void seekTo(long ms);

	public abstract void actionToBegin();

	public abstract void appendGesturesListener(View.OnTouchListener listener);

	/**
	 * In ms, from the player; -1 while it is not prepared.
	 */
	public abstract long getVideoDuration();

	@Override
	public void onResume()
	{
		super.onResume();
		// Both players start the movie again on every resume.
		mPlaying = true;
		showPlayState();
	}

	@Override
	public void onDestroy()
	{
		mHandler.removeCallbacksAndMessages(null);
		if (mAdView != null)
			AdUtils.cleanup(mAdView);
		super.onDestroy();
	}

	public void bindMediaControls()
	{
		mControls = findViewById(R.id.player_controls);
		mBtnPlayPause = (ImageButton) findViewById(R.id.player_play_pause);
		mBtnAspect = (Button) findViewById(R.id.player_aspect);
		mSeekTime = (SeekBar) findViewById(R.id.player_seek);
		mTimerElapsed = (TextView) findViewById(R.id.player_time_elapsed);
		mTimerTotal = (TextView) findViewById(R.id.player_time_total);
		((TextView) findViewById(R.id.player_title)).setText(getIntent().getStringExtra("name"));
		showTime();
		showPlayState();
		showAspectRatio(new Prefsx(this).getAspectRatio());

		mBtnPlayPause.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				boolean play = !mPlaying;
				actionPlayPause(play);
				if (play)
					startPlayTimer();
				else
				{
					stopPlayTimer();
					mPlaying = false;
					showPlayState();
				}
			}
		});
		findViewById(R.id.player_to_begin).setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				actionToBegin();
				setCurrentTime(0);
			}
		});
		mBtnAspect.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Prefsx prefs = new Prefsx(MediaControlsActivity.this);
				int ratio = (prefs.getAspectRatio() + 1) % 4;
				prefs.setAspectRatio(ratio);
				setAspectRatio();
				showAspectRatio(ratio);
			}
		});
		((CheckBox) findViewById(R.id.player_loop)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				mLoop = isChecked;
			}
		});
		mSeekTime.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
					mTimerElapsed.setText(secondsToString(progress / 1000));
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
				mSeeking = true;
			}

			public void onStopTrackingTouch(SeekBar seekBar)
			{
				mSeeking = false;
				long ms = seekBar.getProgress();
				setCurrentTime((int) (ms / 1000));
				seekTo(ms);
			}
		});
		// A tap shows or hides the controls, once the movie is loaded.
		appendGesturesListener(new View.OnTouchListener()
		{
			public boolean onTouch(View v, MotionEvent event)
			{
				if ((event.getAction() == MotionEvent.ACTION_UP) && (mDuration > 0))
					mControls.setVisibility(mControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
				return true;
			}
		});
	}

	/**
	 * The own text ads rotate in the banner's space; its button opens the shown ad's address.
	 */
	public void bindAds()
	{
		if (main.isPaidVersion())
		{
			findViewById(R.id.player_ads_bar).setVisibility(View.GONE);
			return;
		}
		mAdView = (MoPubView) findViewById(R.id.player_mopub_view);
		mAdText = (TextSwitcher) findViewById(R.id.player_ad_text);
		Button btn = (Button) findViewById(R.id.player_ad_button);
		btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				String tag = main.GetMyAdsSingleAdFlurryTag(AdUtils.mMyAdIndex);
				if (tag != null)
					FlurryProxy.onEvent(MediaControlsActivity.this, tag, new HashMap<String, String>());
				String url = main.GetMyAdsSingleAdURL(AdUtils.mMyAdIndex);
				if (url != null)
				{
					try
					{
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					}
					catch (ActivityNotFoundException e)
					{
					}
				}
			}
		});
		AdUtils.InitAdView(mAdView, this, mAdText, btn, getResources().getDimensionPixelSize(R.dimen.player_ad_width), this);
	}

	/**
	 * Advances the play time each second. The first start records the movie start time that
	 * remote_main reads for the full-version info.
	 */
	public void startPlayTimer()
	{
		if (!mStartTimeSaved)
		{
			new Prefsx(this).setMovieStartTime(System.currentTimeMillis() / 1000);
			mStartTimeSaved = true;
		}
		mPlaying = true;
		mAdvanced = false;
		showPlayState();
		mHandler.removeCallbacks(mPlayTick);
		mHandler.postDelayed(mPlayTick, 1000);
	}

	/**
	 * A stop with no second played since the start (a completion right after resuming at the
	 * end) ends playing, so the next onPrepared loops or closes instead of resuming again.
	 */
	public void stopPlayTimer()
	{
		mHandler.removeCallbacks(mPlayTick);
		if (!mAdvanced)
		{
			mPlaying = false;
			showPlayState();
		}
	}

	public void startAdsTimer()
	{
		mHandler.removeCallbacks(mAdsTick);
		mHandler.postDelayed(mAdsTick, ADS_INTERVAL);
	}

	public void stopAdsTimer()
	{
		mHandler.removeCallbacks(mAdsTick);
	}

	/**
	 * In seconds.
	 */
	public int getCurrentTime()
	{
		return mCurrentTime;
	}

	public void setCurrentTime(int seconds)
	{
		mCurrentTime = seconds;
		showTime();
	}

	/**
	 * The seek bar's position, in ms.
	 */
	public long getProgress()
	{
		return mSeekTime.getProgress();
	}

	/**
	 * In ms.
	 */
	public long getDuration()
	{
		return mDuration;
	}

	public void setDuration(long ms)
	{
		mDuration = ms;
		mSeekTime.setMax((int) ms);
	}

	public boolean isPlaying()
	{
		return mPlaying;
	}

	public boolean isLoop()
	{
		return mLoop;
	}

	public TextView getTimerTotal()
	{
		return mTimerTotal;
	}

	public SeekBar getSeekTime()
	{
		return mSeekTime;
	}

	public String secondsToString(long seconds)
	{
		long hours = seconds / 3600;
		if (hours > 0)
			return String.format("%02d:%02d:%02d", hours, (seconds % 3600) / 60, seconds % 60);
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}

	private void showTime()
	{
		mSeekTime.setProgress(mCurrentTime * 1000);
		mTimerElapsed.setText(secondsToString(mCurrentTime));
	}

	private void showPlayState()
	{
		mBtnPlayPause.setImageResource(mPlaying ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
	}

	private void showAspectRatio(int ratio)
	{
		mBtnAspect.setText(getResources().getStringArray(R.array.player_aspect_names)[ratio]);
	}
}
