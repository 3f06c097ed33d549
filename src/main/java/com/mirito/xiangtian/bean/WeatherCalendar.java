/*
 * One day entry for a weather notice or a calendar date, told apart by type. orderdate is kept as
 * yyyyMMdd text, next to place, event, weather and rain fields. Three static date formats are
 * built once and shared by all instances: the two formatted-date methods parse orderdate with the
 * source pattern and render it in a long or short form. parseWeekDay is a static helper that turns
 * a weekday name into an index and does not read the weekday field.
 */
package com.mirito.xiangtian.bean;

import android.text.TextUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class WeatherCalendar implements Serializable {

    
	private static final long serialVersionUID = 651472357938936237L;

	/**
	 * Allowed values for type, as described on the type field.
	 */
	public static final String TYPE_WEATHER = "weather_notice";
    public static final String TYPE_CALENDAR = "calendar";
    
	private String orderdate; // 日期,格式: yyyyMMdd
    private int calendarId;
    private String cityCode;
    private String weekday; // 星期  星期日  星期一 星期二  星期三 星期四  星期五 星期六
    private String orderLocation;// 地点
    private String event; // 游玩事件
    /**
     * Starts as "" instead of null, so it can be shown before any temperature is set;
     * setTemperature(null) still stores null.
     */
    private String temperature = ""; // 温度
	private String weather; // 天气情况
	private String distance; // 距离
	private boolean isOrdered; // 是否已申请订单
	private String type; // 类型。weather_notice天气预告，calendar月历上的日期
	private String latestRain; // 降水量
	private String rainDate; // 降水日期
	/**
	 * Static fields belong to the class, so they are left out of serialization and are shared by
	 * every instance.
	 */
	private static SimpleDateFormat mSourceSdf = null;
	private static SimpleDateFormat mTargetSdf = null;
	private static SimpleDateFormat mShortTargetSdf = null;
    
	static {
		mSourceSdf = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
		mTargetSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
		mShortTargetSdf = new SimpleDateFormat("M月d日", Locale.CHINA);
	}
    
	public int getCalendarId() {
		return calendarId;
	}
	public void setCalendarId(int calendarId) {
		this.calendarId = calendarId;
	}
	public String getDistance() {
		return distance;
	}
	public void setDistance(String distance) {
		this.distance = distance;
	}
	
	public String getOrderdate() {
		return orderdate;
	}
	
	/**
	 * Parses orderdate as yyyyMMdd and renders it as yyyy-MM-dd. Null or empty input returns "",
	 * and unparseable text prints the stack trace and also returns "", so a caller cannot tell a
	 * bad date from a missing one.
	 */
	public String getFormattedOrderDate() {
		String date = "";
		if (!TextUtils.isEmpty(orderdate)) {
			try {
				Date d = mSourceSdf.parse(orderdate); 
				date = mTargetSdf.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	/**
	 * Same parse as getFormattedOrderDate, but the single-letter M and d patterns drop leading
	 * zeros: month 3, day 5 renders as "3月5日".
	 */
	public String getShortFormattedDate() {
		String date = "";
		if (!TextUtils.isEmpty(orderdate)) {
			try {
				Date d = mSourceSdf.parse(orderdate); 
				date = mShortTargetSdf.format(d);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	public void setOrderdate(String orderdate) {
		this.orderdate = orderdate;
	}
	public String getWeekday() {
		return weekday;
	}
	
	/**
	 * Maps the weekday names to 0 for Sunday through 6 for Saturday, in the same order as the
	 * weekday field comment. Null, a differently written name, or text with extra spaces returns
	 * -1, so callers must check for -1 before using the result as an index.
	 */
	public static int parseWeekDay(String weekday) {
		if ("星期日".equals(weekday)) {
			return 0;
		} else if ("星期一".equals(weekday)) {
			return 1;
		} else if ("星期二".equals(weekday)) {
			return 2;
		} else if ("星期三".equals(weekday)) {
			return 3;
		} else if ("星期四".equals(weekday)) {
			return 4;
		} else if ("星期五".equals(weekday)) {
			return 5;
		} else if ("星期六".equals(weekday)) {
			return 6;
		} else {
			return -1;
		}
	}
	
	public void setWeekday(String weekday) {
		this.weekday = weekday;
	}
	public String getCityCode() {
		return cityCode;
	}
	public void setCityCode(String cityCode) {
		this.cityCode = cityCode;
	}
	/**
	 * The accessor names use a lowercase l, unlike the orderLocation field, so anything that finds
	 * properties through accessor names sees orderlocation.
	 */
	public String getOrderlocation() {
		return orderLocation;
	}
	public void setOrderlocation(String orderlocation) {
		this.orderLocation = orderlocation;
	}
	public String getEvent() {
		return event;
	}
	public void setEvent(String event) {
		this.event = event;
	}
	public String getTemperature() {
		return temperature;
	}
	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}
	public String getWeather() {
		return weather;
	}
	public void setWeather(String weather) {
		this.weather = weather;
	}
	public boolean isOrdered() {
		return isOrdered;
	}
	public void setOrdered(boolean isOrdered) {
		this.isOrdered = isOrdered;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getLatestRain() {
		return latestRain;
	}
	public void setLatestRain(String latestRain) {
		this.latestRain = latestRain;
	}
	public String getRainDate() {
		return rainDate;
	}
	public void setRainDate(String rainDate) {
		this.rainDate = rainDate;
	}
}
