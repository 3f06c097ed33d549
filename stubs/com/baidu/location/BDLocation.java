package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: one fix: its result
 * code (161 a position was found, 62 none), Android's coordinates and the address.
 */
public class BDLocation {

	private final int mLocType;
	private final double mLatitude;
	private final double mLongitude;
	private final Address mAddress;

	BDLocation(int locType, double latitude, double longitude, Address address) {
		mLocType = locType;
		mLatitude = latitude;
		mLongitude = longitude;
		mAddress = address;
	}

	public int getLocType() {
		return mLocType;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public String getCity() {
		return mAddress.city;
	}

	public Address getAddress() {
		return mAddress;
	}
}
