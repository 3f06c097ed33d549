package com.ixnelio.framework.net;

import com.ixnelio.framework.kit.StringKit;
import com.ixnelio.framework.log.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the replies of HttpKit's requests.
 */
public class ResponseHelper {

	private static final String TAG = "ResponseHelper";

	/**
	 * The reply body as UTF-8 text; null when there was no request, it failed or the status is
	 * not a success.
	 */
	public static String parseString(HttpURLConnection conn) {
		if (conn == null)
			return null;
		try {
			// getInputStream throws for a 4xx or 5xx status, so those replies give null.
			return new String(StringKit.stream2Bytes(conn.getInputStream()), "UTF-8");
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		} finally {
			// Runs on every path, so the connection cannot be read again after this call.
			conn.disconnect();
		}
	}
}
