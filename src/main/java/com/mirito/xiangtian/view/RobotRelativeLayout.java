/*
 * The screen hands over its activity, record button and text bar through the three setters.
 * onInterceptTouchEvent then checks each finger-down against the bar's bounds before any child
 * gets the touch.
 */
package com.mirito.xiangtian.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.mirito.xiangtian.ui.robot.RecordButton;
import com.mirito.xiangtian.util.Utils;

/**
 * Root of the robot screen: a touch outside the open text input bar closes it (and the keyboard)
 * and brings back the record button.
 */
public class RobotRelativeLayout extends RelativeLayout {
	/**
	 * All three must be set before the first touch, since onInterceptTouchEvent reads them without
	 * checks.
	 */
	private Activity mActivity;
	private RecordButton mRecordButton;
	private LinearLayout mTextInput;
	/**
	 * Reused for every check, so no Rect is allocated per touch.
	 */
	private final Rect mRect = new Rect();

	public RobotRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setActivity(Activity activity) {
		mActivity = activity;
	}

	public void setRecordButton(RecordButton recordButton) {
		mRecordButton = recordButton;
	}

	public void setTextInput(LinearLayout textInput) {
		mTextInput = textInput;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mTextInput.getVisibility() == View.VISIBLE) {
			mTextInput.getDrawingRect(mRect);
			// getDrawingRect gives the bar's own coordinates. Converting them to this layout's
			// coordinates lets them be compared with ev.getX and getY, which are relative to this
			// view.
			offsetDescendantRectToMyCoords(mTextInput, mRect);
			if (!mRect.contains((int) ev.getX(), (int) ev.getY())) {
				Utils.hideKeyboard(mActivity);
				mTextInput.setVisibility(View.GONE);
				mRecordButton.setVisibility(View.VISIBLE);
			}
		}
		// The intercept decision is left to RelativeLayout, so the same touch can still reach the
		// child under it after the bar closes.
		return super.onInterceptTouchEvent(ev);
	}
}
