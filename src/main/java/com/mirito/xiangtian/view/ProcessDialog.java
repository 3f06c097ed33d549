package com.mirito.xiangtian.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;

/**
 * Modal loading spinner shown while a task runs.
 */
public class ProcessDialog extends Dialog {

	public ProcessDialog(Context context) {
		super(context);
		// This must come before setContentView, or requesting the feature throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(new ProgressBar(context));
	}
}
