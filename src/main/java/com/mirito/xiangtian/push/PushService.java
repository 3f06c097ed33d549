/*
 * A started service that checks for pushes each time it receives a start command. A timestamp kept
 * in the default SharedPreferences limits runs to one per minute. A push runs on the app thread
 * pool only when the network is up and a user is cached. Each run that passes the limit sets an
 * alarm to start the service again five minutes later. The AlarmManager is kept in a static field
 * so that onDestroy can cancel the pending start.
 */
package com.mirito.xiangtian.push;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.cache.CacheCenter;

import java.util.Calendar;

/**
 * 推送服务
 */
public class PushService extends Service {
	
	public static final String PREFERENCE_LAST_REFRESH_TIME = "last_refresh_time";

	private static final String TAG = "PushService";
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.d(TAG, "=======================StartPushService=============================");
		checkPush();
		return START_STICKY;
	}
	
	private static AlarmManager alarm = null;
	private static final long REQUEST_DURATION_MIN 	= 1000 * 60;
	private static final long REQUEST_DURATION 	= 1000 * 60 * 5;
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		if (alarm != null) {
			Intent intent = new Intent(this, PushService.class);
			// The same request code, intent and flags as in checkPush yield a matching
			// PendingIntent, which is what lets cancel remove the alarm set there.
			PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
			alarm.cancel(pintent);
		}
	}

	
	private void checkPush() {
		SharedPreferences preference 	= PreferenceManager.getDefaultSharedPreferences(this);
		long lasttime					= preference.getLong(PREFERENCE_LAST_REFRESH_TIME, 0);
		long nowa 						= Calendar.getInstance().getTimeInMillis();
		
		// Example: with the last refresh at t and this start at t plus 30 seconds, 30000 is less
		// than 60000, so the service only logs and sets no new alarm, which ends the five-minute
		// chain.
		if ((nowa - lasttime) < REQUEST_DURATION_MIN) {
			Logger.d(TAG, "Out of limit for request push service.");
		} else {
			// With no network the push is skipped, but the next run is still scheduled.
			if (MyApplication.getInstance().isNetworkAvailable()) {
				if(CacheCenter.getCurrentUser()!=null){			
					// The time is saved only when a push is dispatched, so starts without network
					// or a cached user do not reset the one-minute window.
					preference.edit().putLong(PREFERENCE_LAST_REFRESH_TIME, nowa).commit();
					
					MyApplication.getThreadPool().execute(new Runnable() {

						@Override
						public void run() {
							excuteSinglePush();
						}
					});
				}
			}
			
			//使用最近时间
			long now = System.currentTimeMillis();
			Intent intent = new Intent(this, PushService.class);
			PendingIntent pintent = PendingIntent.getService(this, 0, intent, 0);
			alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
			//设置5分钟后执行该服务
			alarm.set(AlarmManager.RTC_WAKEUP, now + REQUEST_DURATION, pintent);
		}
	}
	
	/**
	 * Called on a thread-pool worker rather than the main thread; the body is empty.
	 */
	public void excuteSinglePush(){
	}

}
