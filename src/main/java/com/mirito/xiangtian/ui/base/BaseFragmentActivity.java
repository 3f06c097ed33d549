/*
 * Gives a FragmentActivity the same title bar as BaseActivity by reusing
 * BaseActivity.initTitleBar. setTitle writes the bar's TextView, not the window title.
 */
package com.mirito.xiangtian.ui.base;

import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.mirito.xiangtian.R;

/**
 * BaseActivity's title bar on a FragmentActivity.
 */
public class BaseFragmentActivity extends FragmentActivity {

	@Override
	public void setContentView(int layoutResID) {
		// The bar layout must be set first so initTitleBar can find title_bar_content and
		// title_bar_back.
		super.setContentView(R.layout.layout_title_bar);
		BaseActivity.initTitleBar(this, layoutResID);
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.title_bar_title)).setText(title);
	}
}
