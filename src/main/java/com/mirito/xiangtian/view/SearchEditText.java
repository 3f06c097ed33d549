/*
 * Behaves exactly as an EditText; its one constructor only passes context and XML attributes on.
 */
package com.mirito.xiangtian.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The city search box.
 */
public class SearchEditText extends EditText {

	public SearchEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
