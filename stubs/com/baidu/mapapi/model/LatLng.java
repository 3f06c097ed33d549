package com.baidu.mapapi.model;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: a point, in degrees.
 */
public class LatLng {

	/**
	 * This keeps neither value. Baidu's LatLng exposes both as latitude and longitude fields.
	 */
	public LatLng(double latitude, double longitude) {
	}
}
