/*
 * A parsed reply that holds a city, its createTime and a list of HotInfo items, each with a title,
 * type and url; every field is read-only.
 */
package com.mirito.xiangtian.bean;

import java.util.List;

/**
 * Weather news items of a city.
 */
public class HotWeather {

	private String city;
	private String createTime;
	private List<HotInfo> hotInfo;

	public String getCity() {
		return city;
	}

	public String getCreateTime() {
		return createTime;
	}

	public List<HotInfo> getHotInfo() {
		return hotInfo;
	}

	/**
	 * It is static, so items can be created without an outer HotWeather.
	 */
	public static class HotInfo {

		private String title;
		private String type;
		private String url;

		public String getTitle() {
			return title;
		}

		public String getType() {
			return type;
		}

		public String getUrl() {
			return url;
		}
	}
}
