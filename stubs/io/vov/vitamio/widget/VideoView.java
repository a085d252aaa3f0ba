// Stands in for the Vitamio player library's VideoView: a SurfaceView that hands playback to
// Android's own android.media.MediaPlayer and sizes itself by Vitamio's video layouts.
package io.vov.vitamio.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import io.vov.vitamio.MediaPlayer;

public class VideoView extends SurfaceView
{
	public static final int VIDEO_LAYOUT_ORIGIN = 0;
	public static final int VIDEO_LAYOUT_SCALE = 1;
	public static final int VIDEO_LAYOUT_STRETCH = 2;
	public static final int VIDEO_LAYOUT_ZOOM = 3;

	private android.media.MediaPlayer mPlayer;
	private MediaPlayer mVitamioPlayer;
	private SurfaceHolder mHolder;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private long mSeekWhenPrepared = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private int mVideoLayout = VIDEO_LAYOUT_SCALE;
	private float mAspectRatio = 0;

	private MediaPlayer.OnErrorListener mOnErrorListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;
	private MediaPlayer.OnPreparedListener mOnPreparedListener;

	public VideoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		getHolder().addCallback(new SurfaceHolder.Callback()
		{
			public void surfaceCreated(SurfaceHolder holder)
			{
				mHolder = holder;
				if (mPlayer != null)
					mPlayer.setDisplay(holder);
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
			}

			public void surfaceDestroyed(SurfaceHolder holder)
			{
				mHolder = null;
				if (mPlayer != null)
					mPlayer.setDisplay(null);
			}
		});
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener l)
	{
		mOnErrorListener = l;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
	{
		mOnCompletionListener = l;
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
	{
		mOnPreparedListener = l;
	}

	/**
	 * Prepares at once; the picture is attached whenever the surface exists.
	 */
	public void setVideoPath(String path)
	{
		release();
		mPlayer = new android.media.MediaPlayer();
		mVitamioPlayer = new MediaPlayer(mPlayer);
		mPlayer.setOnPreparedListener(new android.media.MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(android.media.MediaPlayer mp)
			{
				mPrepared = true;
				mVideoWidth = mp.getVideoWidth();
				mVideoHeight = mp.getVideoHeight();
				requestLayout();
				if (mOnPreparedListener != null)
					mOnPreparedListener.onPrepared(mVitamioPlayer);
				// The listener may have stopped playback or loaded another path.
				if ((mPlayer != mp) || !mPrepared)
					return;
				if (mSeekWhenPrepared != 0)
					seekTo(mSeekWhenPrepared);
				if (mStartWhenPrepared)
					start();
			}
		});
		mPlayer.setOnVideoSizeChangedListener(new android.media.MediaPlayer.OnVideoSizeChangedListener()
		{
			public void onVideoSizeChanged(android.media.MediaPlayer mp, int width, int height)
			{
				mVideoWidth = width;
				mVideoHeight = height;
				requestLayout();
			}
		});
		mPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(android.media.MediaPlayer mp)
			{
				if (mOnCompletionListener != null)
					mOnCompletionListener.onCompletion(mVitamioPlayer);
			}
		});
		mPlayer.setOnErrorListener(new android.media.MediaPlayer.OnErrorListener()
		{
			public boolean onError(android.media.MediaPlayer mp, int what, int extra)
			{
				return (mOnErrorListener != null) && mOnErrorListener.onError(mVitamioPlayer, what, extra);
			}
		});
		try
		{
			mPlayer.setDataSource(path);
			if (mHolder != null)
				mPlayer.setDisplay(mHolder);
			mPlayer.prepareAsync();
		}
		catch (Exception e)
		{
			Log.w("VideoView", "cannot open " + path, e);
			if (mOnErrorListener != null)
				mOnErrorListener.onError(mVitamioPlayer, 1, 0);
		}
	}

	public void start()
	{
		if (mPrepared)
			mPlayer.start();
		mStartWhenPrepared = true;
	}

	public void pause()
	{
		if (mPrepared && mPlayer.isPlaying())
			mPlayer.pause();
		mStartWhenPrepared = false;
	}

	public void seekTo(long msec)
	{
		if (mPrepared)
		{
			mPlayer.seekTo((int) msec);
			mSeekWhenPrepared = 0;
		}
		else
			mSeekWhenPrepared = msec;
	}

	/**
	 * In ms; -1 until prepared.
	 */
	public long getDuration()
	{
		return mPrepared ? mPlayer.getDuration() : -1;
	}

	public void stopPlayback()
	{
		if (mPlayer != null)
			mPlayer.stop();
		release();
	}

	/**
	 * Frees the player; a later setVideoPath starts again.
	 */
	public void suspend()
	{
		release();
	}

	private void release()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
		mPrepared = false;
		mStartWhenPrepared = false;
		mSeekWhenPrepared = 0;
	}

	/**
	 * @param aspectRatio width / height of the picture, or 0 to take it from the video.
	 */
	public void setVideoLayout(int layout, float aspectRatio)
	{
		mVideoLayout = layout;
		mAspectRatio = aspectRatio;
		requestLayout();
	}

	/**
	 * The library applies these layouts in setVideoLayout by setting the view's layout params from
	 * the video and screen sizes. This stub works them out here at measure time, inside the space
	 * the parent offers.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		float ratio = (mAspectRatio > 0) ? mAspectRatio : ((mVideoHeight > 0) ? (float) mVideoWidth / mVideoHeight : 0);
		if ((ratio > 0) && (width > 0) && (height > 0) && (mVideoLayout != VIDEO_LAYOUT_STRETCH))
		{
			// ORIGIN keeps the video's own size when it fits, else it scales like SCALE.
			if ((mVideoLayout == VIDEO_LAYOUT_ORIGIN) && (mVideoWidth <= width) && (mVideoHeight <= height))
			{
				width = mVideoWidth;
				height = mVideoHeight;
			}
			// ZOOM covers the view and is cropped by the parent; SCALE fits inside it.
			else if ((width > height * ratio) == (mVideoLayout == VIDEO_LAYOUT_ZOOM))
				height = (int) (width / ratio);
			else
				width = (int) (height * ratio);
		}
		setMeasuredDimension(width, height);
	}
}
