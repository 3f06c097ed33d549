package com.ixnelio.framework.kit;

import android.content.Context;

import com.ixnelio.framework.log.Logger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps Serializable objects (Strings too) in the app's internal storage, one file per key.
 */
public class FileKit {

	private static final String TAG = "FileKit";

	/**
	 * MODE_PRIVATE without append replaces any earlier file under the key. The key must be a bare
	 * file name without path separators. Returns false after logging when writing fails.
	 */
	public static boolean save(Context context, Object object, String key) {
		try {
			final ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(key, Context.MODE_PRIVATE));
			out.writeObject(object);
			// Closing flushes the buffered object data to the file.
			out.close();
			return true;
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Returns null when nothing (readable) is stored under the key.
	 */
	public static Object getObject(Context context, String key) {
		try {
			final ObjectInputStream in = new ObjectInputStream(context.openFileInput(key));
			try {
				return in.readObject();
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A missing file, unreadable data and a class that no longer matches all end here as
			// null.
			return null;
		}
	}

	public static String getString(Context context, String key) {
		// Throws ClassCastException when the key holds an object that is not a String.
		return (String) getObject(context, key);
	}

	public static boolean remove(Context context, String key) {
		// False when no file exists under the key.
		return context.deleteFile(key);
	}
}
