/*
 * Filled by fromJson from the server's JSONObject rather than by Gson.
 */
package com.mirito.xiangtian.bean;

import org.json.JSONObject;

/**
 * The newest app version the server offers.
 */
public class AppVersion {

	private String versioncode;
	private String desc;
	private String url;

	public static AppVersion fromJson(JSONObject json) {
		final AppVersion version = new AppVersion();
		// optString gives "" for a missing key instead of throwing.
		version.versioncode = json.optString("versioncode");
		version.desc = json.optString("desc");
		version.url = json.optString("url");
		return version;
	}
}
