/*
 * Builds telephone and SMS intents: each method prefixes the number with a tel: or smsto: scheme
 * and starts the activity from the given context.
 */
package com.ixnelio.framework.kit;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intent 相关代码
 * 
 */
public class IntentKit {

	public static final String TAG = IntentKit.class.getSimpleName();

	/**
	 * 系统拨号
	 * */
	public static void dial(Context context, String tel) {
		// ACTION_DIAL opens the dialer with the number filled in but does not place the call.
		final Uri uri = Uri.parse("tel:" + tel);
		final Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		context.startActivity(intent);
	}
	
	/**
	 * 呼叫
	 * */
	public static void call(Context context, String tel) {
		// ACTION_CALL places the call directly and needs the CALL_PHONE permission.
		final Uri uri = Uri.parse("tel:" + tel);
		final Intent intent = new Intent(Intent.ACTION_CALL, uri);
		context.startActivity(intent);
	}

	/** 发送短信 **/
	public static void sendSMS(Context context, String tel) {
		// ACTION_SENDTO with smsto opens a messaging app addressed to tel.
		final Uri uri = Uri.parse("smsto:" + tel);
		final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
		context.startActivity(intent);
	}

}
