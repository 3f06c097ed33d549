package com.ixnelio.framework.net;

import com.ixnelio.framework.log.Logger;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;

/**
 * Synchronous HTTP requests; call them off the main thread. Each returns the connection, whose
 * reply ResponseHelper reads, or null when the request could not be sent.
 */
public class HttpKit {

	private static final String TAG = "HttpKit";

	/**
	 * Percent-encodes what a URL may not hold raw, such as the Chinese text the callers put in queries.
	 */
	private static URL toUrl(String url) throws IOException {
		try {
			// new URI accepts non-ASCII characters but rejects spaces and other illegal ASCII.
			// toASCIIString percent-encodes the non-ASCII ones as UTF-8, e.g. 北 becomes %E5%8C%97.
			return new URL(new URI(url).toASCIIString());
		} catch (URISyntaxException e) {
			// Wrapped so that callers deal with a single exception type, log it and return null.
			throw new IOException(e);
		}
	}

	public static HttpURLConnection get(String url) {
		try {
			// Only opens the connection. The request goes out when the reply is first read.
			return (HttpURLConnection) toUrl(url).openConnection();
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Posts the entity with its content type, e.g. a JSON StringEntity or a MultipartEntity; null
	 * on any failure, a null entity included.
	 */
	public static HttpURLConnection post(String url, HttpEntity entity) {
		try {
			final HttpURLConnection conn = (HttpURLConnection) toUrl(url).openConnection();
			// With doOutput set and no method given, HttpURLConnection sends a POST.
			conn.setDoOutput(true);
			// A null entity, or one without a content type, throws here and ends as null.
			conn.setRequestProperty("Content-Type", entity.getContentType().getValue());
			final OutputStream out = conn.getOutputStream();
			entity.writeTo(out);
			// The reply is not read here. ResponseHelper reads it and disconnects.
			out.close();
			return conn;
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Posts the fields URL-encoded as UTF-8; a field with a null value is sent as its name alone.
	 */
	public static HttpURLConnection postForm(String url, List<NameValuePair> params) {
		final StringBuilder sb = new StringBuilder();
		try {
			for (NameValuePair param : params) {
				// '&' goes only between fields, so one field gives "a=1" and an empty list gives
				// an empty body.
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(param.getName(), "UTF-8"));
				if (param.getValue() != null)
					sb.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
			}
			// The body is already ASCII after URL-encoding, so StringEntity's default charset
			// leaves it unchanged.
			final StringEntity entity = new StringEntity(sb.toString());
			entity.setContentType("application/x-www-form-urlencoded");
			return post(url, entity);
		} catch (IOException e) {
			Logger.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * GETs the url and returns the reply's body, or null.
	 */
	public static String getStringResponse(String url) {
		// A failed GET passes null, which parseString also turns into null.
		return ResponseHelper.parseString(get(url));
	}
}
