/*
 * Holds one felt-temperature text, with a getter and no setter.
 */
package com.mirito.xiangtian.bean;

public class FeelingTemperature {

	private String feelingTemperature;

	public String getFeelingTemperature() {
		return feelingTemperature;
	}
}
