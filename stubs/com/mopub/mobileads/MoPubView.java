// Stands in for the MoPub ads SDK's banner view: there is no ad server, so every load reports
// NO_FILL to the listener on the main thread and the view stays empty; with autorefresh on, the
// load is tried again each minute, as the SDK refreshes banners, until the view is detached.
package com.mopub.mobileads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MoPubView extends FrameLayout
{
	public interface BannerAdListener
	{
		void onBannerLoaded(MoPubView banner);
		void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode);
		void onBannerClicked(MoPubView banner);
		void onBannerExpanded(MoPubView banner);
		void onBannerCollapsed(MoPubView banner);
	}

	private static final long REFRESH_INTERVAL = 60000;

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private String mAdUnitId;
	private BannerAdListener mListener;
	private boolean mAutorefresh = false;

	private final Runnable mLoad = new Runnable()
	{
		public void run()
		{
			if (mListener != null)
				mListener.onBannerFailed(MoPubView.this, MoPubErrorCode.NO_FILL);
			if (mAutorefresh)
				mHandler.postDelayed(mLoad, REFRESH_INTERVAL);
		}
	};

	public MoPubView(Context context)
	{
		super(context);
	}

	public MoPubView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setAdUnitId(String adUnitId)
	{
		mAdUnitId = adUnitId;
	}

	public void setBannerAdListener(BannerAdListener listener)
	{
		mListener = listener;
	}

	public void setAutorefreshEnabled(boolean enabled)
	{
		mAutorefresh = enabled;
		if (!enabled)
			mHandler.removeCallbacks(mLoad);
	}

	public void loadAd()
	{
		mHandler.removeCallbacks(mLoad);
		mHandler.post(mLoad);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		mHandler.removeCallbacks(mLoad);
		super.onDetachedFromWindow();
	}

	public void destroy()
	{
		mHandler.removeCallbacks(mLoad);
		mListener = null;
		removeAllViews();
	}
}
