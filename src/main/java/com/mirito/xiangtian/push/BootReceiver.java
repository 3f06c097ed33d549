/*
 * Receives broadcasts and only logs each intent's action under the BootReceiver tag; it starts
 * nothing itself.
 */
package com.mirito.xiangtian.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixnelio.framework.log.Logger;

public class BootReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.d("BootReceiver", intent.getAction());
	}

}
