package com.ixnelio.framework.encode;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Standard Base64 of a text's UTF-8 bytes, on one line, so it can go into a URL as is.
 */
public class YLBase64 {

	public static String encode(String text) {
		// NO_WRAP leaves out the line breaks the default flags insert every 76 characters.
		return Base64.encodeToString(text.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
	}
}
