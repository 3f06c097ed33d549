package com.mirito.xiangtian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

/**
 * The week forecast row; scrolls to one end once the columns just added are laid out.
 */
public class ForecastScrollView extends HorizontalScrollView {

	public ForecastScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** @param direction View.FOCUS_LEFT or View.FOCUS_RIGHT */
	public void fullScrollOnLayout(final int direction) {
		// Posted so it runs after the pending layout. Called at once, fullScroll would use the
		// row's width from before the new columns.
		post(new Runnable() {
			@Override
			public void run() {
				fullScroll(direction);
			}
		});
	}
}
