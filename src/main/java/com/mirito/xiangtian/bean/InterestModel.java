/*
 * An interest that can be passed whole between screens through Serializable. Most server fields
 * are read-only, but citycode, description and time have setters, so the app can fill or change
 * them after parsing.
 */
package com.mirito.xiangtian.bean;

import java.io.Serializable;

/**
 * An interest (a weather topic for a city); description and time are filled by the app from the
 * topic's detail.
 */
public class InterestModel implements Serializable {

	/**
	 * An explicit serialVersionUID keeps serialized copies readable across builds as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String model_id;
	private String model_name;
	private String model_icon;
	private String model_city;
	private String citycode;
	private String detail_url;
	private String backgroundImage;
	private String description;
	private String time;

	public String getModel_id() {
		return model_id;
	}

	public String getModel_name() {
		return model_name;
	}

	public String getModel_icon() {
		return model_icon;
	}

	public String getModel_city() {
		return model_city;
	}

	public String getCitycode() {
		return citycode;
	}

	/**
	 * citycode is the only server field that can be overwritten.
	 */
	public void setCitycode(String citycode) {
		this.citycode = citycode;
	}

	public String getDetail_url() {
		return detail_url;
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
