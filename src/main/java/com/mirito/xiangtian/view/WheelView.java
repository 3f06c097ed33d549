package com.mirito.xiangtian.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mirito.xiangtian.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical picker: offset blank rows above and below the items, the middle row is the
 * selection. After a scroll it snaps to the nearest row and reports it; the index it reports
 * counts the blank rows above (item index + offset).
 */
public class WheelView extends ScrollView {

	public static class OnWheelViewListener {
		public void onSelected(int selectedIndex, String item) {
		}
	}

	private final LinearLayout mContainer;
	private final List<String> mItems = new ArrayList<String>();
	private final int mItemHeight;
	private int mOffset;
	private int mLastScrollY;
	private OnWheelViewListener mOnWheelViewListener;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setVerticalScrollBarEnabled(false);
		mItemHeight = Utils.dip2px(context, 40);
		mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		addView(mContainer);
	}

	/**
	 * Call this before setItems and before measure, because it fixes the blank padding and the
	 * view's height.
	 */
	public void setOffset(int offset) {
		mOffset = offset;
	}

	public void setItems(List<String> items) {
		mItems.clear();
		// Blank rows pad both ends so the first and last items can reach the middle row.
		for (int i = 0; i < mOffset; i++) {
			mItems.add("");
		}
		mItems.addAll(items);
		for (int i = 0; i < mOffset; i++) {
			mItems.add("");
		}
		mContainer.removeAllViews();
		for (String item : mItems) {
			TextView tv = new TextView(getContext());
			tv.setText(item);
			tv.setTextSize(18);
			tv.setGravity(Gravity.CENTER);
			mContainer.addView(tv, LayoutParams.MATCH_PARENT, mItemHeight);
		}
	}

	/** @param position index in the list given to setItems */
	public void setSeletion(final int position) {
		// The index is shifted by the blanks above. The scroll is posted because before layout the
		// rows have no height and scrollTo would stop at 0.
		select(position + mOffset);
		post(new Runnable() {
			@Override
			public void run() {
				scrollTo(0, position * mItemHeight);
			}
		});
	}

	public void setOnWheelViewListener(OnWheelViewListener listener) {
		mOnWheelViewListener = listener;
	}

	private void select(int index) {
		for (int i = 0; i < mContainer.getChildCount(); i++) {
			((TextView) mContainer.getChildAt(i)).setTextColor(i == index ? Color.BLACK : Color.LTGRAY);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The view is exactly 2 * offset + 1 rows tall; offset 2 shows five rows, with the
		// selection in the third.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mItemHeight * (mOffset * 2 + 1), MeasureSpec.EXACTLY));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			mLastScrollY = getScrollY();
			// The scroll is checked every 50 ms until it stops, so a fling finishes before
			// snapping.
			postDelayed(mSnapTask, 50);
		}
		return super.onTouchEvent(ev);
	}

	/** Waits for a fling to stop, then snaps to the nearest row and reports it. */
	private final Runnable mSnapTask = new Runnable() {
		@Override
		public void run() {
			int y = getScrollY();
			if (y != mLastScrollY) {
				mLastScrollY = y;
				postDelayed(this, 50);
				return;
			}
			// Rounds to the nearest row: with 120 px rows, y = 190 gives (190 + 60) / 120 = 2.
			int position = (y + mItemHeight / 2) / mItemHeight;
			smoothScrollTo(0, position * mItemHeight);
			select(position + mOffset);
			// position never exceeds items - 1, because the scroll range is n + 2 * offset rows
			// minus the 2 * offset + 1 shown. The listener must be set before a scroll ends.
			mOnWheelViewListener.onSelected(position + mOffset, mItems.get(position + mOffset));
		}
	};
}
