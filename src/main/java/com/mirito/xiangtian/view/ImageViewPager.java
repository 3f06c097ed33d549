/*
 * Watches each touch in dispatchTouchEvent before the pager handles it. It remembers where a
 * gesture began and calls performClick on a quick release that barely moved.
 */
package com.mirito.xiangtian.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * A ViewPager that reports a tap (a short touch that hardly moves) to its click listener.
 */
public class ImageViewPager extends ViewPager {
	/**
	 * Where the last ACTION_DOWN landed; the ACTION_UP check measures its distance from here.
	 */
	private float mDownX, mDownY;

	public ImageViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			mDownX = ev.getX();
			mDownY = ev.getY();
		} else if (ev.getAction() == MotionEvent.ACTION_UP
				&& ev.getEventTime() - ev.getDownTime() < ViewConfiguration.getLongPressTimeout()
				&& Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			performClick();
		}
		// Every event, tap or not, still goes to the pager, so swiping keeps working.
		return super.dispatchTouchEvent(ev);
	}
}
