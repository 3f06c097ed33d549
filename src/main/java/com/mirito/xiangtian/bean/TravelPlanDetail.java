package com.mirito.xiangtian.bean;

import java.util.List;

/**
 * A travel plan: its name, start date (yyyyMMdd) and the cities of each day, in day order.
 */
public class TravelPlanDetail {

	private String name;
	private String startTime;
	/**
	 * The outer index is the day, with 0 being the day of startTime; the inner list holds that
	 * day's cities.
	 */
	private List<List<City>> travelCity;

	public String getName() {
		return name;
	}

	public String getStartTime() {
		return startTime;
	}

	public List<List<City>> getTravelCity() {
		return travelCity;
	}
}
