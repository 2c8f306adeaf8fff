package com.ralmenex.driver.receivers;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralmenex.driver.services.GcmIntentService;

public class DeleteNotificationReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		// Cancels also when the notification was posted by an earlier process, whose static
		// notification field this one does not have.
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(GcmIntentService.NOTIFICATION_ID);
		// An empty order id lets GcmIntentService accept the next new order.
		context.getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE).edit().putString("gcmOrderIdKey", "").commit();
	}
}
