package com.mirito.xiangtian.view;

import com.mirito.xiangtian.MyApplication;

/**
 * The app's toast calls; the framework's LibToast shows them, from any thread.
 */
public class LibToast {

	public static void show(String msg) {
		com.ixnelio.framework.widget.LibToast.show(msg);
	}

	public static void show(int resId) {
		// The string is resolved through the application, so no Activity is needed.
		com.ixnelio.framework.widget.LibToast.show(MyApplication.getInstance().getString(resId));
	}
}
