package com.mirito.xiangtian.bean;

import java.io.Serializable;

/**
 * A user who registered with my invite code, and the points it earned.
 */
public class MyRecommend implements Serializable {

	/**
	 * Kept fixed so serialized copies still read back after a rebuild; changing it breaks old
	 * copies.
	 */
	private static final long serialVersionUID = 1L;

	private String nick_name;
	private String phone;
	private String created_time;
	private String score;

	public String getNick_name() {
		return nick_name;
	}

	public String getPhone() {
		return phone;
	}

	public String getCreated_time() {
		return created_time;
	}

	public String getScore() {
		return score;
	}
}
