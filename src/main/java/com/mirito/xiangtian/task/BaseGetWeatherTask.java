/*
 * Base for tasks whose result is an XTResult: when a finished result carries code 40006, it starts
 * a GetAccessTokenTask on the thread pool and hands on its own request code.
 */
package com.mirito.xiangtian.task;

import android.os.AsyncTask;

import com.ixnelio.framework.log.Logger;
import com.mirito.xiangtian.bean.XTResult;

public abstract class BaseGetWeatherTask<X, Y, Z extends XTResult<?>> extends
		AsyncTask<X, Y, Z> {
	
	int mRequestCode;
	
	public BaseGetWeatherTask(int code){
		mRequestCode = code;
	}

	@Override
	protected void onPostExecute(Z result) {
		super.onPostExecute(result);
		// Subclasses that override onPostExecute must call super for this check to run.
		if(result !=null&&"40006".equals(result.getCode())) {
			Logger.d("leo", "token过期，重新获取...");
			new GetAccessTokenTask(mRequestCode).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return;
		}
	}

}
