package com.mirito.xiangtian.bean;

import java.io.Serializable;

/**
 * A prize in the points store; exchange_type 1 is an exchange, 2 a lottery.
 */
public class PrizeAbstract implements Serializable {

	/**
	 * Kept fixed so serialized prizes still read back after a rebuild.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String title;
	private String icon_pic_url;
	private int exchange_score;
	/**
	 * A missing key leaves 0, which is neither an exchange nor a lottery.
	 */
	private int exchange_type;

	public int getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getIcon_pic_url() {
		return icon_pic_url;
	}

	public int getExchange_score() {
		return exchange_score;
	}

	public int getExchange_type() {
		return exchange_type;
	}
}
