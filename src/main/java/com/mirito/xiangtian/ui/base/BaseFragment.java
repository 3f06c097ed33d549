/*
 * onCreateView inflates the title bar layout, hides its back button and adds the subclass's view
 * into the bar's content area. setTitle then writes to the bar's title view.
 */
package com.mirito.xiangtian.ui.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mirito.xiangtian.R;

/**
 * A tab fragment under a title bar without back button; subclasses give their content in
 * onCreateSubView.
 */
public abstract class BaseFragment extends Fragment {
	private TextView mTvTitle;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_title_bar, container, false);
		view.findViewById(R.id.title_bar_back).setVisibility(View.GONE);
		mTvTitle = (TextView) view.findViewById(R.id.title_bar_title);
		ViewGroup content = (ViewGroup) view.findViewById(R.id.title_bar_content);
		// content is passed as the container so layout params match it. The returned view must not
		// already have a parent, or addView throws IllegalStateException.
		content.addView(onCreateSubView(inflater, content, savedInstanceState));
		return view;
	}

	public abstract View onCreateSubView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	/**
	 * Valid only after onCreateView has run; before that mTvTitle is null.
	 */
	public void setTitle(String title) {
		mTvTitle.setText(title);
	}
}
