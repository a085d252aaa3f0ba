// Stands in for the wheel library's WheelView: a vertical picker that draws the adapter's rows around
// the current one (highlighted) and changes it by dragging, flinging, or tapping a row above or below.
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

public class WheelView extends View
{
	private WheelViewAdapter mAdapter;
	private View mRowView;
	private int mVisibleItems = 5;
	private int mCurrent;
	private int mRowHeight;
	private float mOffset;		// how far the rows are dragged down from the current one's rest place
	private int mLastFlingY;
	private final Paint mHighlight = new Paint();
	private final Scroller mScroller;
	private final GestureDetector mGestures;

	public WheelView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mHighlight.setColor(0x4433B5E5);
		mScroller = new Scroller(context);
		mGestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				mScroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				drag(-dy);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy)
			{
				mLastFlingY = 0;
				mScroller.fling(0, 0, 0, (int)vy, 0, 0, -100000, 100000);
				postInvalidateOnAnimation();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				if (mRowHeight > 0)
					setCurrentItem(mCurrent + Math.round((e.getY() - getHeight() / 2f) / mRowHeight));
				return true;
			}
		});
	}

	public void setVisibleItems(int count)
	{
		mVisibleItems = count;
		requestLayout();
	}

	public void setViewAdapter(WheelViewAdapter adapter)
	{
		mAdapter = adapter;
		mRowView = null;
		setCurrentItem(mCurrent);
		requestLayout();
	}

	public int getCurrentItem()
	{
		return mCurrent;
	}

	public void setCurrentItem(int index)
	{
		// An index outside the items is clamped to the nearest end here. For such an index, the
		// library leaves a non-cyclic wheel unchanged. This stub also has no cyclic mode and no
		// changing listeners to notify.
		mCurrent = Math.max(0, Math.min(index, count() - 1));
		mOffset = 0;
		invalidate();
	}

	private int count()
	{
		return (mAdapter == null) ? 0 : mAdapter.getItemsCount();
	}

	private View row(int index)
	{
		if ((index < 0) || (index >= count()))
			return null;
		mRowView = mAdapter.getItem(index, mRowView, null);
		if (mRowView.getLayoutParams() == null)
			mRowView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		return mRowView;
	}

	private void drag(float dy)
	{
		int h = Math.max(mRowHeight, 1);
		mOffset += dy;
		int target = Math.max(0, Math.min(mCurrent - (int)(mOffset / h), count() - 1));
		mOffset -= (mCurrent - target) * h;
		mCurrent = target;
		if (((mCurrent == 0) && (mOffset > 0)) || ((mCurrent >= count() - 1) && (mOffset < 0)))
			mOffset = 0;
		invalidate();
	}

	private void snap()
	{
		if (mRowHeight > 0)
			setCurrentItem(mCurrent - Math.round(mOffset / mRowHeight));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
			getParent().requestDisallowInterceptTouchEvent(true);
		mGestures.onTouchEvent(ev);
		int action = ev.getActionMasked();
		if (((action == MotionEvent.ACTION_UP) || (action == MotionEvent.ACTION_CANCEL)) && mScroller.isFinished())
			snap();
		return true;
	}

	@Override
	public void computeScroll()
	{
		if (mScroller.computeScrollOffset())
		{
			int y = mScroller.getCurrY();
			drag(y - mLastFlingY);
			mLastFlingY = y;
			if (mScroller.isFinished())
				snap();
			else
				postInvalidateOnAnimation();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		mRowHeight = 0;
		View v = row(0);
		if (v != null)
		{
			v.measure((MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) ? widthMeasureSpec :
					MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mRowHeight = v.getMeasuredHeight();
			width = v.getMeasuredWidth();
		}
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(mRowHeight * mVisibleItems, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int h = mRowHeight;
		if (h == 0)
			return;
		float currentTop = (getHeight() - h) / 2f;
		canvas.drawRect(0, currentTop, getWidth(), currentTop + h, mHighlight);
		int reach = getHeight() / (2 * h) + 2;
		for (int i = -reach; i <= reach; i++)
		{
			View v = row(mCurrent + i);
			if (v == null)
				continue;
			v.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
			v.layout(0, 0, getWidth(), h);
			int saved = (i == 0) ? canvas.save() : canvas.saveLayerAlpha(0, 0, getWidth(), getHeight(), 110);
			canvas.translate(0, currentTop + i * h + mOffset);
			v.draw(canvas);
			canvas.restoreToCount(saved);
		}
	}
}
