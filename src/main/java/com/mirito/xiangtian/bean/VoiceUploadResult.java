package com.mirito.xiangtian.bean;

/**
 * Reply to a voice upload: the stored media's id, and the message content that sends it to the
 * robot.
 */
public class VoiceUploadResult {

	private String mediaId;
	/**
	 * Kept as a raw string and sent on unchanged as the robot message content.
	 */
	private String jsonContent;

	public String getMediaId() {
		return mediaId;
	}

	public String getJsonContent() {
		return jsonContent;
	}
}
