package com.mirito.xiangtian.bean;

import android.text.TextUtils;

/**
 * Reply envelope {code, message, info} of the app's server. code "0" means success and "40006" an
 * unknown or expired accessToken; the service methods put the parsed payload into info.
 */
public class XTResult<T> {

	private String code;
	private String message;
	private T info;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public T getInfo() {
		return info;
	}

	public void setInfo(T info) {
		this.info = info;
	}

	public boolean isResultOk() {
		// A null code counts as failure.
		return "0".equals(code);
	}

	public boolean isResultMsgEmpty() {
		// null, "" and the word "null" all mean there is no message worth showing.
		return TextUtils.isEmpty(message) || "null".equals(message);
	}
}
