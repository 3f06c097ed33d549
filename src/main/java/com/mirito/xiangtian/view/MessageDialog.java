/*
 * The dialog is its own click listener for both buttons wired in the constructor. setMessage and
 * setOnSubmitListener return the dialog, so they can be chained before show.
 */
package com.mirito.xiangtian.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.mirito.xiangtian.R;

/**
 * Confirm dialog: OK runs the submit listener, then both buttons close it.
 */
public class MessageDialog extends Dialog implements View.OnClickListener {
	/**
	 * onClick calls this with no null check, so it must be set before OK can be pressed.
	 */
	private View.OnClickListener mOnSubmitListener;

	public MessageDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_message);
		findViewById(R.id.btn_submit_message_dialog).setOnClickListener(this);
		findViewById(R.id.btn_cancel_message_dialog).setOnClickListener(this);
	}

	public MessageDialog setMessage(String message) {
		((TextView) findViewById(R.id.tv_message_dialog)).setText(message);
		return this;
	}

	public MessageDialog setOnSubmitListener(View.OnClickListener listener) {
		mOnSubmitListener = listener;
		return this;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_submit_message_dialog) {
			mOnSubmitListener.onClick(v);
		}
		// Runs after the listener, so the listener acts while the dialog is still showing. Cancel
		// reaches here directly.
		dismiss();
	}
}
