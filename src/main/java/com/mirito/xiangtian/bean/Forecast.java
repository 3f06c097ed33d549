package com.mirito.xiangtian.bean;

import java.util.List;

/**
 * Daily forecast of a city.
 */
public class Forecast {

	private String city;
	private String createTime;
	private List<WeatherInfo> weatherInfo;

	public String getCity() {
		return city;
	}

	public String getCreateTime() {
		return createTime;
	}

	/**
	 * The same "HH:mm更新" text RealState gives for its createTime, or "".
	 */
	public String getFormattedCreateTime() {
		// Borrows RealState's formatting so both classes show the same text. A throwaway RealState
		// is built on each call.
		final RealState realState = new RealState();
		realState.setCreateTime(createTime);
		return realState.getFormattedCreateTime();
	}

	public List<WeatherInfo> getWeatherInfo() {
		return weatherInfo;
	}
}
