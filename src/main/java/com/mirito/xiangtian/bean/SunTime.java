package com.mirito.xiangtian.bean;

/**
 * Sunrise and sunset of a day, and the share of daylight gone by (0 to 1).
 */
public class SunTime {

	private String riseTime;
	private String setTime;
	/**
	 * Stored as 0 to 1 despite the name, so multiply by 100 to get a percent.
	 */
	private float percentage;

	public String getRiseTime() {
		return riseTime;
	}

	public String getSetTime() {
		return setTime;
	}

	public float getPercentage() {
		return percentage;
	}
}
