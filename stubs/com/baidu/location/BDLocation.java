package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: one fix: its result
 * code (161 a position was found, 62 none) and the address.
 */
public class BDLocation {

	private final int mLocType;
	private final Address mAddress;

	BDLocation(int locType, Address address) {
		mLocType = locType;
		mAddress = address;
	}

	public int getLocType() {
		return mLocType;
	}

	public String getCity() {
		return mAddress.city;
	}

	public Address getAddress() {
		return mAddress;
	}
}
