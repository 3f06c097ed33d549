/*
 * Holds a description and its createTime text; both are read-only here.
 */
package com.mirito.xiangtian.bean;

public class InterestDetail {

	private String description;
	private String createTime;

	public String getDescription() {
		return description;
	}

	public String getCreateTime() {
		return createTime;
	}
}
