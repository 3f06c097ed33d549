package com.ixnelio.framework.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ixnelio.framework.LibConfig;

/**
 * Short toasts that may be asked for from any thread: the toast is posted to the main looper.
 */
public class LibToast {

	/**
	 * Uses the application Context given to LibConfig.init.
	 */
	public static void show(String msg) {
		// Needs LibConfig.init to have run, or the Context passed on is null.
		show(LibConfig.getContext(), msg);
	}

	public static void show(final Context context, final String msg) {
		// A Toast needs a Looper thread. Posting lets worker threads call this, and the toast
		// shows once the main thread gets to it.
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
