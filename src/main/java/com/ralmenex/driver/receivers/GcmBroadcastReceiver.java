/*
 * Sends each incoming push intent on to GcmIntentService in this package, under a wake lock.
 */
package com.ralmenex.driver.receivers;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.ralmenex.driver.services.GcmIntentService;

/**
 * Hands a GCM push to GcmIntentService and keeps the device awake until it calls
 * completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ComponentName service = new ComponentName(context.getPackageName(), GcmIntentService.class.getName());
		// setComponent alters the received intent itself, so its extras reach the service
		// unchanged.
		startWakefulService(context, intent.setComponent(service));
	}
}
