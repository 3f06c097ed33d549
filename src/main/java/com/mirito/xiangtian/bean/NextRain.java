/*
 * Holds one description text, with a getter and no setter.
 */
package com.mirito.xiangtian.bean;

public class NextRain {

	private String description;

	public String getDescription() {
		return description;
	}
}
