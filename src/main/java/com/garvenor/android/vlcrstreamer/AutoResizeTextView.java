/*
 * Shrinks the shown text one sp at a time, starting from a maximum, until a StaticLayout of it
 * fits the view's inner box and its line limit. The same search runs again on each text change,
 * size change and new maximum. The maximum starts as the layout's text size converted from pixels
 * to sp.
 */
package com.garvenor.android.vlcrstreamer;

import android.content.Context;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A TextView that shrinks its text, from the maximum size down, until the text fits its box.
 */
public class AutoResizeTextView extends TextView
{
	/**
	 * Floor for the search, in sp; once the size reaches it or goes below, that size is applied
	 * without a fit test.
	 */
	private static final float MIN_TEXT_SIZE = 8;

	/** In sp, like setTextSize(float). */
	private float mMaxTextSize;

	public AutoResizeTextView(Context context)
	{
		this(context, null);
	}

	public AutoResizeTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// getTextSize is in pixels; dividing by scaledDensity gives sp, the unit resizeText works
		// in. Example: 42 px at scaledDensity 2.0 is a 21 sp maximum.
		mMaxTextSize = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
	}

	public void setMaxTextSize(float maxTextSize)
	{
		mMaxTextSize = maxTextSize;
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter)
	{
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		resizeText(getWidth(), getHeight());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		resizeText(w, h);
	}

	private void resizeText(int width, int height)
	{
		// StaticLayout must get only the inner width, so compound padding is taken off first; a
		// view smaller than its padding gives a width or height of 0 or less, and the method
		// returns.
		width -= getCompoundPaddingLeft() + getCompoundPaddingRight();
		height -= getCompoundPaddingTop() + getCompoundPaddingBottom();
		CharSequence text = getText();
		// onTextChanged runs from TextView's constructor, before the maximum is known.
		if ((width <= 0) || (height <= 0) || (text == null) || (text.length() == 0) || (mMaxTextSize <= 0))
			return;
		float density = getResources().getDisplayMetrics().scaledDensity;
		TextPaint paint = new TextPaint(getPaint());
		float size = mMaxTextSize;
		// Tries the maximum, then one sp less on each pass. Example: with a maximum of 20 where
		// only 17 fits, 20, 19 and 18 fail and 17 breaks out. If nothing fits, size ends at or
		// just below MIN_TEXT_SIZE and is applied anyway.
		while (size > MIN_TEXT_SIZE)
		{
			paint.setTextSize(size * density);
			StaticLayout layout = new StaticLayout(text, paint, width, Layout.Alignment.ALIGN_NORMAL,
					getLineSpacingMultiplier(), getLineSpacingExtra(), getIncludeFontPadding());
			if ((layout.getHeight() <= height) && (layout.getLineCount() <= getMaxLines()))
				break;
			size -= 1;
		}
		// Applied in SP units, so the view scales it by the same scaledDensity used in the test
		// layouts.
		super.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
	}
}
