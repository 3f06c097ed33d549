package com.mirito.xiangtian.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date labels from the server's date strings.
 */
public class TimeUtils {

	/**
	 * "yyyy-MM-dd..." to a month-day label, e.g. "2016-07-05" gives "7月5日".
	 */
	public static String getMDTime(String date) {
		// parseInt drops the leading zeros: "07" gives 7.
		return Integer.parseInt(date.substring(5, 7)) + "月" + Integer.parseInt(date.substring(8, 10)) + "日";
	}

	/**
	 * "yyyyMMdd" to "yyyy-MM-dd".
	 */
	public static String getYMDTime(String date) {
		return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
	}

	/**
	 * True when the "yyyyMMdd" date is today or later.
	 */
	public static boolean orderDateTodayOrFuture(String orderDate) {
		// "yyyyMMdd" strings sort like dates, so a string comparison works. "Today" is taken in
		// the device's time zone.
		return orderDate.compareTo(new SimpleDateFormat("yyyyMMdd", Locale.CHINA).format(new Date())) >= 0;
	}

	/**
	 * True when the forecast day ("yyyy-MM-dd...") is on or after the order date ("yyyy-MM-dd").
	 */
	public static boolean todayOrFuture(String forecastDate, String orderDate) {
		// The first ten characters compare as "yyyy-MM-dd"; orderDate must have exactly that form.
		return forecastDate.substring(0, 10).compareTo(orderDate) >= 0;
	}

	/**
	 * "yyyy-MM-dd HH:mm" to e.g. "7月5日 08:30".
	 */
	public static String getAlbumHeadFormatTime(String createtime) {
		// Keeps everything from index 10, including the space: " 08:30".
		return getMDTime(createtime) + createtime.substring(10);
	}

	/**
	 * "yyyy-MM-dd HH..." to a day and hour, e.g. "5日8时".
	 */
	public static String getDayHour(String time) {
		return Integer.parseInt(time.substring(8, 10)) + "日" + Integer.parseInt(time.substring(11, 13)) + "时";
	}
}
