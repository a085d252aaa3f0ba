// Stands in for the pull-to-refresh library's PullToRefreshBase: a container around a scrolling view
// whose header, pulled down at the top, shows "release to refresh" and then "refreshing" and calls the
// OnRefreshListener; onRefreshComplete hides it again.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvenor.android.vlcrstreamer_free.R;

public abstract class PullToRefreshBase<V extends View> extends LinearLayout
{
	public interface OnRefreshListener<V extends View>
	{
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	protected final FrameLayout mHeader;
	private final TextView mHeaderText;
	private final V mRefreshableView;
	private final int mThreshold;
	private final int mTouchSlop;
	private OnRefreshListener<V> mListener;
	private boolean mEnabled = true;
	private boolean mRefreshing;
	private boolean mPulling;
	private float mStartY;

	public PullToRefreshBase(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(VERTICAL);
		mThreshold = (int)(60 * getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mHeader = new FrameLayout(context);
		mHeaderText = new TextView(context);
		mHeaderText.setGravity(Gravity.CENTER);
		mHeaderText.setVisibility(GONE);
		mHeader.addView(mHeaderText, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0));
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Makes the inner view, showing mHeader as its first row. */
	protected abstract V createRefreshableView(Context context);

	/** True while the inner view shows its very top. */
	protected abstract boolean isReadyForPull();

	public V getRefreshableView()
	{
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<V> listener)
	{
		mListener = listener;
	}

	public void setPullToRefreshEnabled(boolean enabled)
	{
		mEnabled = enabled;
	}

	public void onRefreshComplete()
	{
		mRefreshing = false;
		// The header is hidden at once here, while the library scrolls it back into place with an
		// animation.
		showHeader(0, 0);
	}

	private void showHeader(int height, int textId)
	{
		mHeaderText.setText(textId == 0 ? "" : getContext().getString(textId));
		mHeaderText.setVisibility((height > 0) ? VISIBLE : GONE);
		ViewGroup.LayoutParams lp = mHeaderText.getLayoutParams();
		lp.height = height;
		mHeaderText.setLayoutParams(lp);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!mEnabled || mRefreshing)
			return false;
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			mStartY = ev.getY();
			mPulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if ((ev.getY() - mStartY > mTouchSlop) && isReadyForPull())
				mPulling = true;
			break;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mPulling)
			return false;
		int pull = (int)(ev.getY() - mStartY) / 2;
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_MOVE:
			showHeader(Math.max(pull, 0), (pull >= mThreshold) ? R.string.ptr_release_to_refresh : R.string.ptr_pull_to_refresh);
			break;
		case MotionEvent.ACTION_UP:
			mPulling = false;
			if (pull >= mThreshold)
			{
				mRefreshing = true;
				showHeader(mThreshold, R.string.ptr_refreshing);
				if (mListener != null)
					mListener.onRefresh(this);
			}
			else
				showHeader(0, 0);
			break;
		case MotionEvent.ACTION_CANCEL:
			mPulling = false;
			showHeader(0, 0);
			break;
		}
		return true;
	}
}
