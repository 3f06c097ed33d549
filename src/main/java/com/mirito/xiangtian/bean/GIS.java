package com.mirito.xiangtian.bean;

/**
 * A weather station; "lontitude" is spelt as the server sends it.
 */
public class GIS {

	private String address;
	private String cityCode;
	private double latitude;
	/**
	 * Renaming this field breaks the match with the server's key, and the value would stay 0.0.
	 */
	private double lontitude;

	public String getAddress() {
		return address;
	}

	public String getCityCode() {
		return cityCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLontitude() {
		return lontitude;
	}
}
