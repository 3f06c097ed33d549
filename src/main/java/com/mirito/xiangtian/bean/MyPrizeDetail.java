/*
 * A read-only record of a prize the user holds: its icon URL, title, code, creation time and usage
 * end time, kept as text. It is Serializable, so it can be passed whole.
 */
package com.mirito.xiangtian.bean;

import java.io.Serializable;

/**
 * A prize the user got, with its code.
 */
public class MyPrizeDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	private String prize_icon_pic_url;
	private String prize_title;
	private String user_prize_code;
	private String created_at;
	private String prize_used_end_at;

	public String getPrize_icon_pic_url() {
		return prize_icon_pic_url;
	}

	public String getPrize_title() {
		return prize_title;
	}

	public String getUser_prize_code() {
		return user_prize_code;
	}

	public String getCreated_at() {
		return created_at;
	}

	public String getPrize_used_end_at() {
		return prize_used_end_at;
	}
}
