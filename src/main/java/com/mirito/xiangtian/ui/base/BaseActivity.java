package com.mirito.xiangtian.ui.base;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirito.xiangtian.R;

/**
 * Puts the screen's layout under a title bar whose back button finishes the activity; setTitle
 * writes the bar's title.
 */
public class BaseActivity extends Activity {

	@Override
	public void setContentView(int layoutResID) {
		// The title bar layout becomes the real content view, and the screen's own layout goes
		// inside title_bar_content.
		super.setContentView(R.layout.layout_title_bar);
		initTitleBar(this, layoutResID);
	}

	/**
	 * Only valid after setContentView has run, since the title view comes from the title bar
	 * layout.
	 */
	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.title_bar_title)).setText(title);
	}

	/**
	 * Package-private so that BaseFragmentActivity can share the same setup.
	 */
	static void initTitleBar(final Activity activity, int layoutResID) {
		activity.getLayoutInflater().inflate(layoutResID, (ViewGroup) activity.findViewById(R.id.title_bar_content));
		activity.findViewById(R.id.title_bar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
	}
}
