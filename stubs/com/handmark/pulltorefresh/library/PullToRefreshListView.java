// Stands in for the pull-to-refresh library's PullToRefreshListView: a PullToRefreshBase around a
// ListView whose position 0 is the pull header.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshBase<ListView>
{
	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context)
	{
		ListView lv = new ListView(context);
		lv.addHeaderView(mHeader, null, false);
		return lv;
	}

	@Override
	protected boolean isReadyForPull()
	{
		// the header has no height while hidden, so the list may report row 1 as its first at the top
		ListView lv = getRefreshableView();
		return (lv.getFirstVisiblePosition() <= 1) &&
				((lv.getChildCount() == 0) || (lv.getChildAt(0).getTop() >= lv.getPaddingTop()));
	}
}
