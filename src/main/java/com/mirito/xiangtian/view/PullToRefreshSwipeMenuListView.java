/*
 * The pull library calls createRefreshableView to build the inner list, and asks
 * getPullToRefreshScrollDirection which way pulls count.
 */
package com.mirito.xiangtian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;

/**
 * Pull-to-refresh around a SwipeMenuListView (getRefreshableView() returns it).
 */
public class PullToRefreshSwipeMenuListView extends PullToRefreshAdapterViewBase<ListView> {

	public PullToRefreshSwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public final Orientation getPullToRefreshScrollDirection() {
		return Orientation.VERTICAL;
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// Returned as a plain ListView, so callers that need swipe menus cast the result of
		// getRefreshableView(). The XML attrs reach the inner list as well.
		return new SwipeMenuListView(context, attrs);
	}
}
