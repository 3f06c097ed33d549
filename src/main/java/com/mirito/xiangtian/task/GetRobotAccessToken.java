/*
 * Refreshes and saves the auth token like the other token tasks, then broadcasts
 * 'robot_retrieve_weather' with the request code. It also carries either a recorded file name and
 * record time or a text content, depending on which constructor was used. A null or failed result
 * is only logged.
 */
package com.mirito.xiangtian.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.ixnelio.framework.kit.FileKit;
import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.MyApplication;
import com.mirito.xiangtian.bean.AuthToken;
import com.mirito.xiangtian.bean.XTResult;
import com.mirito.xiangtian.service.ServiceCenter;

/**
 * 获取Access token
 * 
 */
public class GetRobotAccessToken extends AsyncTask<Void, Void, XTResult<AuthToken>> {
	
	private int mRequestCode;
	private String mOutFileName;
	private String mRecordTime;
	private String mContent;
	
	/**
	 * Recording form: mContent stays null, so 'voice_content' is sent as null.
	 */
	public GetRobotAccessToken(int requestCode,String outFileName,String recordTime){
		mRequestCode=requestCode;
		mOutFileName=outFileName;
		mRecordTime=recordTime;
	}
	
	/**
	 * Text form: the file name and record time stay null in the broadcast.
	 */
	public GetRobotAccessToken(int requestCode,String content){
		mRequestCode=requestCode;
		mContent=content;
	}
	
	@Override
	protected XTResult<AuthToken> doInBackground(Void... params) {
		return ServiceCenter.getAuthToken();
	}

	@Override
	protected void onPostExecute(XTResult<AuthToken> result) {
		super.onPostExecute(result);
		if (result != null && result.isResultOk()) {
			AuthToken auth = result.getInfo();
			String accessToken = auth.getAccessToken();
			FileKit.save(MyApplication.getInstance(), accessToken, "auth_token");
			
			Logger.d("leo", "accessToken saved");
			
			// All four extras are always put, so the receiver has to tell the two forms apart by
			// which values are null.
			Intent intent = new Intent("robot_retrieve_weather");
			intent.putExtra("request_weather", mRequestCode);
			intent.putExtra("out_file_name",mOutFileName);
			intent.putExtra("record_time",mRecordTime);
            intent.putExtra("voice_content",mContent);
			Logger.d("leo", "sendBroadcast");
			LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
			
		} else {
			Logger.e("leo", "AuthTokenTask invalid result ");
		}
	}
}
