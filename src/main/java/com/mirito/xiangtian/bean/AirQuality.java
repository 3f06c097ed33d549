package com.mirito.xiangtian.bean;

/**
 * Air quality at an hour; sorts by time_point ("yyyy-MM-dd HH") as text, so the newest comes last.
 */
public class AirQuality implements Comparable<AirQuality> {

	private String area;
	private String time_point;
	private String aqi;
	private String pm2_5;
	private String quality;

	public String getArea() {
		return area;
	}

	public String getTime_point() {
		return time_point;
	}

	/**
	 * The hour of time_point, e.g. "08时", for a chart axis.
	 */
	public String getFormattedTime() {
		// Index 11 falls just after "yyyy-MM-dd ", which leaves the HH part. A time_point shorter
		// than 11 characters throws.
		return time_point.substring(11) + "时";
	}

	public String getAqi() {
		return aqi;
	}

	public String getPm2_5() {
		return pm2_5;
	}

	public String getQuality() {
		return quality;
	}

	@Override
	public int compareTo(AirQuality another) {
		// Text order matches time order only while every time_point has the same fixed-width
		// format. A null time_point throws.
		return time_point.compareTo(another.time_point);
	}
}
