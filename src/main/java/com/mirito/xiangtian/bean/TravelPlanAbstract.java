/*
 * Summary record of one travel plan, with plain getters and setters only. Dates stay as strings,
 * and the int fields read as 0 until they are set.
 */
package com.mirito.xiangtian.bean;

public class TravelPlanAbstract {

	private String name;		// 行程名称
	private String startTime;	// 开始日期
	private String createdAt;	// 创建时间
	private String updatedAt;	// 更新时间
	/**
	 * The int ids and counts have no validation here, so 0 means either unset or a real zero; the
	 * class cannot tell the two apart.
	 */
	private int travelId;		// 自由行程id
	/**
	 * Its possible values are not listed in this class, and an unset status reads as 0.
	 */
	private int travelStatus;	// 自由行程状态
	private int userLoginId;		// 用户id
	private int totalDays;		// 总行程天数
	private String detail_url;

	public int getTravelId() {
		return travelId;
	}
	public void setTravelId(int travelId) {
		this.travelId = travelId;
	}
	public int getTravelStatus() {
		return travelStatus;
	}
	public void setTravelStatus(int travelStatus) {
		this.travelStatus = travelStatus;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getUserLoginId() {
		return userLoginId;
	}
	public void setUserLoginId(int userLoginId) {
		this.userLoginId = userLoginId;
	}
	public int getTotalDays() {
		return totalDays;
	}
	public void setTotalDays(int totalDays) {
		this.totalDays = totalDays;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	public String getCreatedAt() {
		return createdAt;
	}
	public void setCreatedAt(String createdAt) {
		this.createdAt = createdAt;
	}
	public String getUpdatedAt() {
		return updatedAt;
	}
	public void setUpdatedAt(String updatedAt) {
		this.updatedAt = updatedAt;
	}
	public String getDetail_url() {
		return detail_url;
	}
	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}
}
