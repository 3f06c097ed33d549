package com.baoyz.swipemenulistview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Stand-in for NoScrollSwipeMenuListView (com.baoyz.swipemenulistview), which no registry here
 * serves: a SwipeMenuListView as tall as all its rows, for use inside a scroll view.
 */
public class NoScrollSwipeMenuListView extends SwipeMenuListView {

	public NoScrollSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
	}
}
