package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (com.baidu.location), which no registry here serves: receives the fixes of
 * a LocationClient.
 */
public interface BDLocationListener {

	void onReceiveLocation(BDLocation location);
}
