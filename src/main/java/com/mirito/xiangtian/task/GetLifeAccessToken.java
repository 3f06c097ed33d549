/*
 * Refreshes the token the same way as the home variant, but broadcasts 'life_retrieve_weather' and
 * adds the city code, position and module ID given at construction as extras, so a life-screen
 * receiver can rerun its request for that item. A null or failed result is only logged and sends
 * nothing.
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
 * 获取生活Access token
 * 
 */
public class GetLifeAccessToken extends AsyncTask<Void, Void, XTResult<AuthToken>> {
	
	private int mRequestCode;
	private String mCityCode;
	private int mPosition;
	private String modelId;
	
	public GetLifeAccessToken(int requestCode,String modelId,String cityCode,int position){
		mRequestCode=requestCode;
		mCityCode=cityCode;
		mPosition=position;
		this.modelId = modelId;
	}

	/**
	 * This form leaves modelId null, so the 'model_id' extra is sent as null.
	 */
	public GetLifeAccessToken(int requestCode,String cityCode,int position){
		mRequestCode=requestCode;
		mCityCode=cityCode;
		mPosition=position;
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
			// The token is saved before the broadcast, so it is already stored when receivers get
			// the intent.
			FileKit.save(MyApplication.getInstance(), accessToken, "auth_token");
			
			Logger.d("leo", "accessToken saved");
			
			Intent intent = new Intent("life_retrieve_weather");
			intent.putExtra("request_weather", mRequestCode);
			intent.putExtra("city_code",mCityCode);
			intent.putExtra("position",mPosition);
			intent.putExtra("model_id",modelId);  // 模块ID
			Logger.d("leo", "sendBroadcast");
			LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
			
		} else {
			Logger.e("leo", "AuthTokenTask invalid result ");
		}
	}
}
