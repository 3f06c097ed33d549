package com.ixnelio.framework.kit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * String and stream helpers.
 */
public class StringKit {

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmpty(String str) {
		return !isEmpty(str);
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] stream2Bytes(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Reads in 4 KB chunks and copies only the len bytes each read returned.
			final byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1)
				out.write(buffer, 0, len);
		} finally {
			// Closes the stream even when a read throws; the IOException still reaches the caller.
			in.close();
		}
		return out.toByteArray();
	}
}
