/*
 * ThreadInfo pairs one page of ThreadDetail items with lastThreadId, and both can be set by code.
 * ThreadDetail keeps most thread values as text. Setters exist only for userphoto, image, weblink,
 * zancount, iszan and threadAbstract, so only those can be changed after parsing.
 */
package com.mirito.xiangtian.bean;

import java.io.Serializable;
import java.util.List;

/**
 * A page of community threads and the newest thread id.
 */
public class ThreadInfo {

	/**
	 * This is an int, so it is 0 when the reply leaves it out.
	 */
	private int lastThreadId;
	/**
	 * Null when the reply has no list; check it before iterating.
	 */
	private List<ThreadDetail> threadList;

	public int getLastThreadId() {
		return lastThreadId;
	}

	public void setLastThreadId(int lastThreadId) {
		this.lastThreadId = lastThreadId;
	}

	public List<ThreadDetail> getThreadList() {
		return threadList;
	}

	public void setThreadList(List<ThreadDetail> threadList) {
		this.threadList = threadList;
	}

	/**
	 * One thread; Serializable so a list can go into an Intent. The JSON key "abstract" is a Java
	 * keyword, so the service copies it into threadAbstract.
	 */
	public static class ThreadDetail implements Serializable {

		/**
		 * Declared explicitly so the serialized form does not rely on a computed id.
		 */
		private static final long serialVersionUID = 1L;

		private int tid;
		private String nickname;
		private String userphoto;
		private String image;
		/**
		 * Width and height arrive as text; parse them before use, since an empty or null value
		 * fails Integer.parseInt.
		 */
		private String imagewidth;
		private String imageheight;
		private String weblink;
		private String createtime;		// yyyy-MM-dd HH:mm
		private String weather;
		private String degree;
		private String location;
		/**
		 * The count is text; the setter replaces the whole value and does no arithmetic.
		 */
		private String zancount;
		private String iszan;			// "0"/"1"
		private String istop;			// "0"/"1"
		private String threadAbstract;

		public int getTid() {
			return tid;
		}

		public String getNickname() {
			return nickname;
		}

		public String getUserphoto() {
			return userphoto;
		}

		public void setUserphoto(String userphoto) {
			this.userphoto = userphoto;
		}

		public String getImage() {
			return image;
		}

		public void setImage(String image) {
			this.image = image;
		}

		public String getImagewidth() {
			return imagewidth;
		}

		public String getImageheight() {
			return imageheight;
		}

		public String getWeblink() {
			return weblink;
		}

		public void setWeblink(String weblink) {
			this.weblink = weblink;
		}

		public String getCreatetime() {
			return createtime;
		}

		public String getWeather() {
			return weather;
		}

		public String getDegree() {
			return degree;
		}

		public String getLocation() {
			return location;
		}

		public String getZancount() {
			return zancount;
		}

		public void setZancount(String zancount) {
			this.zancount = zancount;
		}

		public String getIszan() {
			return iszan;
		}

		/**
		 * The setter accepts any string, so callers must keep the "0"/"1" form the field comment
		 * gives.
		 */
		public void setIszan(String iszan) {
			this.iszan = iszan;
		}

		public String getIstop() {
			return istop;
		}

		public String getThreadAbstract() {
			return threadAbstract;
		}

		public void setThreadAbstract(String threadAbstract) {
			this.threadAbstract = threadAbstract;
		}
	}
}
