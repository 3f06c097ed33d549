package com.mirito.xiangtian.bean;

import java.io.Serializable;

/**
 * The logged-in user, cached on disk as the session.
 */
public class User implements Serializable {

	/**
	 * Kept fixed so the cached session still reads back after a rebuild. Changing it makes the old
	 * cached session unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String uuid;

	public String getUuid() {
		return uuid;
	}
}
