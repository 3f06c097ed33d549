package com.mirito.xiangtian.bean;

import java.util.List;

/**
 * Weather warnings of a city; "waringInfo" is spelt as the server sends it.
 */
public class WarningInfo {

	/**
	 * Renaming to the correct spelling would stop the server's list from mapping here, and it
	 * would stay null.
	 */
	private List<WarningItem> waringInfo;

	public List<WarningItem> getWaringInfo() {
		return waringInfo;
	}

	public static class WarningItem {

		private String type;
		private String level;
		private String description;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		public String getLevel() {
			return level;
		}

		public String getDescription() {
			return description;
		}
	}
}
