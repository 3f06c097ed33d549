package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: what a LocationClient
 * is asked for.
 */
public class LocationClientOption {

	boolean isNeedAddress;

	public void setIsNeedAddress(boolean isNeedAddress) {
		this.isNeedAddress = isNeedAddress;
	}

	/** The coordinates stay as Android gives them, whatever type is named. */
	public void setCoorType(String coorType) {
	}
}
