package com.jauker.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for BadgeView (com.jauker.widget), which no registry here serves: a small red badge
 * with white text at the top right of its target view. Empty text or "0" hides it.
 */
public class BadgeView extends TextView {

	public BadgeView(Context context) {
		super(context);
		float d = getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(Color.RED);
		bg.setCornerRadius(9 * d);
		setBackground(bg);
		setTextColor(Color.WHITE);
		setTextSize(11);
		setGravity(Gravity.CENTER);
		setPadding((int) (5 * d), 0, (int) (5 * d), 0);
		setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
	}

	/** Puts a FrameLayout holding the target and this badge where the target was. */
	public void setTargetView(View target) {
		ViewGroup parent = (ViewGroup) target.getParent();
		int index = parent.indexOfChild(target);
		parent.removeView(target);
		FrameLayout frame = new FrameLayout(getContext());
		parent.addView(frame, index, target.getLayoutParams());
		frame.addView(target, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		frame.addView(this);
	}

	/** Margins in dp. */
	public void setBadgeMargin(int left, int top, int right, int bottom) {
		float d = getResources().getDisplayMetrics().density;
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) getLayoutParams();
		lp.setMargins((int) (left * d), (int) (top * d), (int) (right * d), (int) (bottom * d));
		setLayoutParams(lp);
	}

	public void setBadgeCount(int count) {
		setText(String.valueOf(count));
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		setVisibility(text == null || text.length() == 0 || "0".equals(text.toString()) ? GONE : VISIBLE);
	}
}
