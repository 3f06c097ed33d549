package com.ixnelio.framework;

import android.content.Context;

import java.io.File;

/**
 * Holds the application Context the framework works with; set once by init from the Application.
 */
public class LibConfig {

	/**
	 * Stays null until init runs, so getContext, the cache paths and LibToast.show(String) need
	 * init to have run first.
	 */
	private static Context context;

	public static void init(Context appContext) {
		context = appContext;
	}

	public static Context getContext() {
		return context;
	}

	/**
	 * The app's folder on external storage, ending with "/".
	 */
	public static String getCacheRootFolder() {
		return context.getExternalCacheDir() + "/";
	}

	/**
	 * The image folder inside the cache root, without a trailing "/"; created when missing.
	 */
	public static String getCacheImagePath() {
		final File dir = new File(getCacheRootFolder() + "image");
		// Does nothing when the folder already exists, so calling this on every use is harmless.
		dir.mkdirs();
		return dir.getPath();
	}
}
