package com.mirito.xiangtian.bean;

/**
 * The app-wide accessToken of the weather and robot services.
 */
public class AuthToken {

	/**
	 * There is no setter, so the value is only filled from parsed JSON.
	 */
	private String accessToken;

	public String getAccessToken() {
		return accessToken;
	}
}
