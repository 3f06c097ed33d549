package com.baidu.mapapi.map;

/**
 * Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry here serves: the user's position
 * on a map (accuracy in metres); the stand-in draws no map, so it keeps none of it.
 */
public class MyLocationData {

	public static class Builder {

		public Builder accuracy(float accuracy) {
			return this;
		}

		public Builder latitude(double latitude) {
			return this;
		}

		public Builder longitude(double longitude) {
			return this;
		}

		public MyLocationData build() {
			return new MyLocationData();
		}
	}
}
