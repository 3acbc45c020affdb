package com.obledor.smartphone;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView whose text size can be scaled from the size it was created with.
 */
public class CustomTextView extends TextView {

	private float mBaseTextSize;

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mBaseTextSize = getTextSize();
	}

	/**
	 * The scale applies to the original size, so repeated calls do not add up.
	 */
	public void setManualScale(float scale) {
		setTextSize(TypedValue.COMPLEX_UNIT_PX, mBaseTextSize * scale);
	}
}
