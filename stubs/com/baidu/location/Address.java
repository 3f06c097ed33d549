package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: the address of a fix,
 * filled from Android's Geocoder (fields stay null when it has none).
 */
public class Address {

	public String city;
	public String district;
	public String street;
}
