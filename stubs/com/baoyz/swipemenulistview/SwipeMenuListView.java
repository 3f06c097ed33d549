package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for SwipeMenuListView (com.baoyz.swipemenulistview), which no registry here serves: a
 * ListView whose rows, swiped left, show the menu that the SwipeMenuCreator filled. Each row is a
 * horizontal LinearLayout holding the adapter's view (full width) and then the menu buttons (one
 * TextView each); the swipe scrolls the row to bring them into sight. A tap on a button closes the
 * menu and reports the row's adapter position and the button's index.
 */
public class SwipeMenuListView extends ListView {

	public interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	private SwipeMenuCreator mCreator;
	private OnMenuItemClickListener mListener;
	/** The row last touched or opened; an open menu closes when another row is touched. */
	private ViewGroup mRow;
	private float mDownX;
	private float mDownY;
	private int mStartScroll;
	private boolean mSwiping;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuCreator(SwipeMenuCreator creator) {
		mCreator = creator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
		mListener = listener;
	}

	/**
	 * The menu opens at once, with no animation, unlike the library's smoothOpenMenu, which slides
	 * the row open.
	 */
	public void smoothOpenMenu(int position) {
		ViewGroup row = (ViewGroup) getChildAt(position + getHeaderViewsCount() - getFirstVisiblePosition());
		if (mRow != null) {
			mRow.scrollTo(0, 0);
		}
		mRow = row;
		row.scrollTo(row.getChildAt(1).getWidth(), 0);
	}

	@Override
	public void setAdapter(final ListAdapter adapter) {
		super.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return adapter.getCount();
			}

			@Override
			public Object getItem(int position) {
				return adapter.getItem(position);
			}

			@Override
			public long getItemId(int position) {
				return adapter.getItemId(position);
			}

			@Override
			public int getItemViewType(int position) {
				return adapter.getItemViewType(position);
			}

			@Override
			public int getViewTypeCount() {
				return adapter.getViewTypeCount();
			}

			@Override
			public void registerDataSetObserver(DataSetObserver observer) {
				adapter.registerDataSetObserver(observer);
			}

			@Override
			public void unregisterDataSetObserver(DataSetObserver observer) {
				adapter.unregisterDataSetObserver(observer);
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				LinearLayout row = (LinearLayout) convertView;
				View content = adapter.getView(position, row == null ? null : row.getChildAt(0), parent);
				if (row == null) {
					row = newRow();
				} else if (row.getChildAt(0) != content) {
					row.removeViewAt(0);
				}
				if (content.getParent() == null) {
					ViewGroup.LayoutParams lp = content.getLayoutParams();
					row.addView(content, 0, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, lp == null ? LinearLayout.LayoutParams.WRAP_CONTENT : lp.height));
				}
				row.scrollTo(0, 0);
				row.setTag(position);
				return row;
			}
		});
	}

	private LinearLayout newRow() {
		final LinearLayout row = new LinearLayout(getContext());
		final SwipeMenu menu = new SwipeMenu(getContext());
		if (mCreator != null) {
			mCreator.create(menu);
		}
		LinearLayout buttons = new LinearLayout(getContext());
		int width = 0;
		for (int i = 0; i < menu.mItems.size(); i++) {
			SwipeMenuItem item = menu.mItems.get(i);
			TextView button = new TextView(getContext());
			button.setBackground(item.background);
			button.setGravity(Gravity.CENTER);
			button.setText(item.title);
			button.setTextSize(item.titleSize);
			button.setTextColor(item.titleColor);
			final int index = i;
			button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					row.scrollTo(0, 0);
					if (mListener != null) {
						mListener.onMenuItemClick((Integer) row.getTag(), menu, index);
					}
				}
			});
			buttons.addView(button, new LinearLayout.LayoutParams(item.width, LinearLayout.LayoutParams.MATCH_PARENT));
			width += item.width;
		}
		row.addView(buttons, new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.MATCH_PARENT));
		return row;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return swipe(ev) || super.onTouchEvent(ev);
	}

	/** Follows a horizontal drag on a row: it slides the row's menu in or out. */
	private boolean swipe(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			View touched = getChildAt(pointToPosition((int) ev.getX(), (int) ev.getY()) - getFirstVisiblePosition());
			if (mRow != null && mRow != touched) {
				mRow.scrollTo(0, 0);
			}
			mRow = touched != null && touched.getTag() instanceof Integer ? (ViewGroup) touched : null;
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartScroll = mRow == null ? 0 : mRow.getScrollX();
			mSwiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - mDownX;
			if (!mSwiping && mRow != null && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()
					&& Math.abs(dx) > Math.abs(ev.getY() - mDownY)) {
				mSwiping = true;
				getParent().requestDisallowInterceptTouchEvent(true);
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
			if (mSwiping) {
				mRow.scrollTo(Math.max(0, Math.min(menuWidth(), mStartScroll - (int) dx)), 0);
			}
			return mSwiping;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				mSwiping = false;
				// The row snaps fully open or shut at once, depending on whether it was dragged
				// past half the menu's width. The library animates this instead.
				mRow.scrollTo(mRow.getScrollX() > menuWidth() / 2 ? menuWidth() : 0, 0);
				return true;
			}
		}
		return false;
	}

	private int menuWidth() {
		return mRow.getChildAt(1).getWidth();
	}
}
