/*
 * Shows a MoPub banner next to an in-house text advert and places both at the bottom of a
 * RelativeLayout. InitAdView lays out the views, picks a tablet or handset ad unit, starts
 * loading, and sets up the TextSwitcher with fading, auto-resizing text before showing the first
 * in-house advert. When a banner loads, the shared static flag mAdViewOn becomes true, the
 * caller's advert timer stops, and the layout is recomputed. That recomputation shifts the
 * in-house button right by the banner width, or hides the in-house advert on narrow screens. Every
 * FrameLayout passed in is cast to MoPubView, so it must come from createMoPubView.
 */
package com.garvenor.android.vlcrstreamer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextSwitcher;
import android.widget.ViewSwitcher;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

public class AdUtils {

	/**
	 * Index last returned by main.GetMyAdsNextAddIndex; when that returns -1, ShowNextAd stops
	 * without changing the text.
	 */
	public static int mMyAdIndex = 0;
	/**
	 * Shared by all callers and read by UpdateAdViewLayout; the shown code only ever sets it to
	 * true, on a banner load.
	 */
	public static boolean mAdViewOn = false;	
	
	public static void InitAdView(FrameLayout _mMoPubAdView, final Context mContext, final TextSwitcher mMyAdTxt, final Button mMyAdBtn, final int mAdViewWidth, final IVideoViewAdTimer activity) {
		final MoPubView mMoPubAdView = (MoPubView) _mMoPubAdView;
		// Runs before any banner has loaded, so if mAdViewOn is still false the in-house button
		// starts with a left margin of 0.
		UpdateAdViewLayout(mMoPubAdView, mContext, mMyAdBtn, mMyAdTxt, mAdViewWidth);
		if (AdvertsForTablet(mContext)) 
			mMoPubAdView.setAdUnitId("YOUR_MOPUB_TABLET_AD_UNIT_ID");
		else
			mMoPubAdView.setAdUnitId("YOUR_MOPUB_HANDSET_AD_UNIT_ID");
		mMoPubAdView.setBannerAdListener(new MoPubView.BannerAdListener() {

			@Override
			public void onBannerClicked(MoPubView moPubView) {
			}

			@Override
			public void onBannerCollapsed(MoPubView moPubView) {
			}

			@Override
			public void onBannerExpanded(MoPubView moPubView) {
			}

			@Override
			public void onBannerFailed(MoPubView moPubView,
					MoPubErrorCode moPubErrorCode) {
			}

			@Override
			public void onBannerLoaded(MoPubView moPubView) {
				AdUtils.mAdViewOn = true;
				if (AdUtils.mAdViewOn) {
					// Stops the caller's rotation timer and shows one more in-house advert.
					activity.StopMyAdsTimer();
					ShowNextAd(mMyAdTxt, mContext);
				}
				// With mAdViewOn now true, this relayout pushes the in-house button right by
				// mAdViewWidth, or hides it if the screen is too narrow.
				UpdateAdViewLayout(mMoPubAdView, mContext, mMyAdBtn, mMyAdTxt, mAdViewWidth);
			}
		});
		mMoPubAdView.setForegroundGravity(Gravity.TOP | Gravity.START);
		mMoPubAdView.setAutorefreshEnabled(true);
		mMoPubAdView.loadAd();
		mMyAdTxt.setFactory(new ViewSwitcher.ViewFactory() {
		    public View makeView() {
		    	AutoResizeTextView t = new AutoResizeTextView(mContext);
		        t.setGravity(Gravity.CENTER);
		        t.setTextSize(24.f);
		        t.setMaxTextSize(24);
		        t.setLines(3);
		        t.setTextColor(mContext.getResources().getColor(com.garvenor.android.vlcrstreamer_free.R.color.solid_white));
		        FrameLayout.LayoutParams lpTxt = new FrameLayout.LayoutParams( 
						FrameLayout.LayoutParams.FILL_PARENT,
						FrameLayout.LayoutParams.FILL_PARENT);
		        t.setLayoutParams(lpTxt);
		        return t;
		    }
		});

		// Declare in and out animations and load them using AnimationUtils class
		Animation in = AnimationUtils.loadAnimation(mContext,android.R.anim.fade_in);
		Animation out = AnimationUtils.loadAnimation(mContext,android.R.anim.fade_out);
		// set the animation type of mMyAdTxt
		mMyAdTxt.setInAnimation(in);
		mMyAdTxt.setOutAnimation(out);
			
		ShowNextAd(mMyAdTxt, mContext);
	}
	
	public static void ShowNextAd(final TextSwitcher mMyAdTxt, final Context mContext) {
		if (mMyAdTxt == null) return;
		mMyAdIndex = main.GetMyAdsNextAddIndex(mContext);
		if (mMyAdIndex == -1) return;
		final String txt = main.GetMyAdsSingleAdText(mMyAdIndex); 
		if (txt != null) {
			((Activity) mContext).runOnUiThread(new Runnable() {
	            public void run() {
	            	mMyAdTxt.setText(txt);
	            }
	        });
		}
	}
	
	public static boolean AdvertsForTablet(Context ctx) {
		return main.ScreenIsLarge(ctx);
	}
	
	public static void UpdateAdViewLayout(FrameLayout _mMoPubAdView, Context mContext, Button mMyAdBtn, TextSwitcher mMyAdTxt, int mAdViewWidth) {
		boolean bShowMyAdsToo = true;
		if (_mMoPubAdView == null) return;
		MoPubView mMoPubAdView = (MoPubView) _mMoPubAdView;
		Resources res = mContext.getResources(); 
		DisplayMetrics dm = res.getDisplayMetrics(); 
		// For example, a handset 411 dp wide keeps both adverts, while one 360 dp or narrower
		// hides the in-house one; tablets need more than 818 dp.
		int widthDPI = main.CalcRealToDPI(mContext, dm.widthPixels);
		if (AdvertsForTablet(mContext)) {
			if (widthDPI <= 818)
				bShowMyAdsToo = false;
		} else {
			if (widthDPI <= 360)
				bShowMyAdsToo = false;
		}

		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams( 
		mMoPubAdView.getLayoutParams());
		// With both adverts shown, the banner sits at the left edge; otherwise it is centred
		// alone.
		if (bShowMyAdsToo) {
			lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		} else {
			lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
		}
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMoPubAdView.setLayoutParams(lp);

		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams( 
				mMyAdBtn.getLayoutParams());
		if (mAdViewOn) {
			if (bShowMyAdsToo) {
				mMyAdBtn.setVisibility(View.VISIBLE);
				mMyAdTxt.setVisibility(View.VISIBLE);
			} else {
				mMyAdBtn.setVisibility(View.INVISIBLE);
				mMyAdTxt.setVisibility(View.INVISIBLE);
			}
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// The left margin equals the banner width in pixels, placing the button just right of
			// the banner.
			lp1.setMargins(mAdViewWidth, 0, 0, 0);
		} else {
			mMyAdBtn.setVisibility(View.VISIBLE);
			mMyAdTxt.setVisibility(View.VISIBLE);
			lp1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			lp1.setMargins(0, 0, 0, 0);
		}
		lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mMyAdBtn.setLayoutParams(lp1);
	}
	
	
	public static void cleanup(FrameLayout mMoPubAdView) {
		MoPubView mAdView = (MoPubView)mMoPubAdView;
		mAdView.destroy();
	}


	/**
	 * Returns the new MoPubView typed as FrameLayout, the type every other method here takes, with
	 * the given view ID set.
	 */
	public static FrameLayout createMoPubView(Context videoStreamActivity,
			int idMopubAdView) {
		FrameLayout mMoPubAdView = null;
		MoPubView mAdview = new MoPubView(videoStreamActivity);
		mAdview.setId(idMopubAdView);
		mMoPubAdView = mAdview; 
		return mMoPubAdView;
	}
	
}
