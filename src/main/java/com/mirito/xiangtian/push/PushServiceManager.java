/*
 * Starts or stops PushService from any Context. Starting is gated by the boolean preference
 * SETTING_PUSH_ON, which counts as true when it is unset, so the service starts unless the
 * preference has been switched off. Both methods log any exception rather than propagating it.
 */
package com.mirito.xiangtian.push;

import android.content.Context;
import android.content.Intent;

import com.ixnelio.framework.kit.PreferenceKit;
import com.ixnelio.framework.log.Logger;

public class PushServiceManager {
	
	private static final String TAG = PushServiceManager.class.getSimpleName();
	public static final String SETTING_PUSH_ON = "setting_push_status";
	
	/**
	 * 启动推送服务
	 * @param context
	 */
	public static void startPushService(Context context){
		try {
			boolean auto_runflag = PreferenceKit.getBoolean(context, SETTING_PUSH_ON, true);

			Logger.d("BootReceiver","PushService switch: "+auto_runflag);
			if(auto_runflag)
			{
				Logger.d(TAG,"--------startPushService-------");
				Intent newIntent = new Intent(context, PushService.class);
				context.startService(newIntent);	
			}
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}
	
	/**
	 * 关闭推送服务
	 * @param context
	 */
	public static void	stopPushService(Context context){
		try {
			Logger.d(TAG,"--------stopPushService-------");
			Intent newIntent = new Intent(context, PushService.class);
			context.stopService(newIntent);	
		} catch (Exception e) {
			Logger.e(TAG, e.getMessage(), e);
		}
	}
	
}
