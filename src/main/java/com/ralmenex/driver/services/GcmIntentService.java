/*
 * Turns incoming push messages into order alerts for the driver, whether they come from the
 * messaging service or are relayed from a TCP connection as JSON. Messages are dispatched by their
 * event field. A new order is stored in shared preferences as the single pending offer with an
 * expiry time, and the driver is alerted by sound or by a notification that an alarm removes at
 * expiry. Rejected, upcoming and custom events clear a matching selected order, then either go to
 * the foreground UI as a local broadcast or become a numbered notification. The static
 * notification field holds the last notification built.
 */
package com.ralmenex.driver.services;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralmenex.driver.MainApp;
import com.ralmenex.driver.R;
import com.ralmenex.driver.receivers.DeleteNotificationReceiver;
import com.ralmenex.driver.receivers.GcmBroadcastReceiver;
import com.ralmenex.driver.ui.MainActivity;
import com.ralmenex.driver.util.GDriverTcpParser;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {
    /**
     * Fixed id of the new-order notification, so a newer offer replaces it and the delete receiver
     * can cancel it.
     */
    public static final int NOTIFICATION_ID = 7;
    /**
     * First id of the rotating range used by all other notifications.
     */
    public static final int NOTIFICATION_REJECTED_ID = 8;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "GCM Demo";
    
    public static final String EVENT_NEW_ORDER = "new_order";
    public static final String EVENT_UPCOMING_ORDER = "upcoming_order";
    public static final String EVENT_REJECTED_ORDER = "rejected_order";
    public static final String EVENT_CUSTOM_NOTIFICATION = "custom_notification";

    public GcmIntentService() {
       super("GcmIntentService");
    }

    public static Notification notification;
    
    @Override
    protected void onHandleIntent(Intent intent) {
    	Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        
        if (extras != null && !extras.isEmpty()) {
           // TCP-relayed messages skip the message-type check and are parsed from their JSON into
           // a bundle with the same keys.
           if(extras.getString("source", "").equals("tcp")){              
        	   extras = GDriverTcpParser.parseTcpNotification(extras.getString("tcp_json", "{}"));
        	   sendNotification(extras);
           }else{
	           String messageType = gcm.getMessageType(intent);
	
	           if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
	               // Send errors are ignored
	           } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
	               // Messages deleted on the server are ignored
	           } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {	        	             	     
	        	   sendNotification(extras);
	           }
           }
       }
       // Runs for every intent, ignored ones included, so the wakeful start that delivered the
       // intent is always completed.
       GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
   
    private void sendNotification(Bundle extras){
    	// Events other than the four known ones produce nothing.
    	String event = extras.getString("event", "");
    	switch (event) {
		case EVENT_NEW_ORDER:
			sendNotification("", extras);
			break;
		case EVENT_REJECTED_ORDER:
			sendNotificationRejected("", extras, getString(R.string.notification_canceled_order));
			break;
		case EVENT_UPCOMING_ORDER:
			sendNotificationRejected("", extras, getString(R.string.upcoming_order));
			break;
		case EVENT_CUSTOM_NOTIFICATION:
			try {
				// The title comes from the title field of the JSON held in notification. If that
				// JSON does not parse, nothing is shown.
				sendNotificationRejected("", extras, new JSONObject(extras.getString("notification", "{}")).optString("title"));
			} catch (JSONException e) {				
				e.printStackTrace();
			}
			break;
		}
    }
    
	private void sendNotificationRejected(String msg, Bundle params, String title) {
    	SharedPreferences sharedPreferences = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);    	    		
    	String currId = sharedPreferences.getString("selectedOrderId", "");	
  		// The selected order is cleared only when the message names the same order id.
  		if(!currId.equals("") && currId.equals(params.getString("id"))){
  			sharedPreferences.edit().putString("selectedOrderId", "").commit();
  		}
    	
  		// In the foreground the UI receives the bundle directly, and no notification is posted.
  		if(MainApp.applicationState == MainApp.STATE_FOREGROUND){
  			Intent intent = new Intent("order_rejected");  			
  			intent.putExtra("com.ralmenex.driver.REJECTED_ORDER", params);
  			LocalBroadcastManager.getInstance(this).sendBroadcast(intent);  			
  		}else{		    		
	        Intent intent = new Intent(this, MainActivity.class);
	        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);	        
	        intent.putExtra("com.ralmenex.driver.REJECTED_ORDER", params);	        	    
	        // A request code taken from the clock makes a distinct PendingIntent each time, so one
	        // notification's extras do not overwrite another's.
	        PendingIntent pendingIntent =PendingIntent.getActivity(this, (int) (System.currentTimeMillis() % 1000000), intent, 0);
	        NotificationCompat.Builder notificationBuilder =new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
	                        .setAutoCancel(true)
	                        .setContentTitle(getString(R.string.app_name))
	                        .setStyle(new NotificationCompat.BigTextStyle().bigText(title))
	                        .setContentText(title)
	                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));	        
	        notificationBuilder.setContentIntent(pendingIntent);	                                        
	        notification = notificationBuilder.build();	        
	    	NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    	// Ids rotate from 8 to 100 inclusive. The stored id is used, then increased, and after
	    	// 100 it wraps back to 8, so at most 93 such notifications show at once.
	    	int notificationID = sharedPreferences.getInt("lastNotificationID", NOTIFICATION_REJECTED_ID);
	    	notificationManager.notify(notificationID, notification);
	    	
	    	if(notificationID == 100)
	    		notificationID = NOTIFICATION_REJECTED_ID;
	    	else
	    		notificationID++;
	    	sharedPreferences.edit().putInt("lastNotificationID", notificationID).commit();		    	
  		}    	
    }
	
	
    // Stores the offered order and notifies the driver about it.
    private void sendNotification(String msg, Bundle params) {
    	SharedPreferences sharedPreferences = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);
		String curr = sharedPreferences.getString("gcmOrderIdKey", "");
		long timeout = sharedPreferences.getLong("gcmTimeoutKey", 0);
		// A new offer is accepted only when none is pending or the pending one has expired;
		// otherwise the message is dropped.
		if(curr.equals("") || timeout < System.currentTimeMillis()){
			// newOrderTimeoutKey is in seconds, so the default 30 gives an expiry 30000 ms from
			// now. time_plan is also in seconds and is stored as milliseconds, so 90 becomes
			// 90000. A non-numeric coordinate or time throws before commit, leaving nothing
			// stored.
			timeout = System.currentTimeMillis() + sharedPreferences.getInt("newOrderTimeoutKey", 30)*1000;
			// A missing or empty coordinate is stored as 200, which the screens read as no place,
			// and a missing or empty planned time as 0.
			sharedPreferences.edit()    					
					.putString("gcmOrderIdKey", params.getString("id"))					
					.putString("gcmOrderNameKey", params.getString("name") == null ? "" : params.getString("name"))
					.putString("gcmOrderPhoneKey", params.getString("phone"))
					.putString("gcmOrderFromKey", params.getString("from_"))
					.putString("gcmOrderToKey", params.getString("to_"))
					.putLong("gcmTimeoutKey", timeout)
					.putFloat("gcmOrderLatFrom", Float.parseFloat(params.getString("lat_from", "200").equals("") ? "200" : params.getString("lat_from", "200")))	
					.putFloat("gcmOrderLonFrom", Float.parseFloat(params.getString("lon_from", "200").equals("") ? "200" : params.getString("lon_from", "200")))
					.putFloat("gcmOrderLatTo", Float.parseFloat(params.getString("lat_to", "200").equals("") ? "200" : params.getString("lat_to", "200")))	
					.putFloat("gcmOrderLonTo", Float.parseFloat(params.getString("lon_to", "200").equals("") ? "200" : params.getString("lon_to", "200")))
					.putString("gcmOrderImageURL", params.getString("p_image"))
					.putLong("gcmOrderTimePlanKey", (Long.parseLong(params.getString("time_plan", "0").equals("") ? "0" : params.getString("time_plan", "0"))*1000))						
					.commit();
						
			// Only the background state gets a notification; any other state only plays the
			// default sound.
			if(MainApp.applicationState != MainApp.STATE_BACKGROUND){
				try {
					Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			        Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
			        r.play();		
				} catch (Exception e) {
					e.printStackTrace();
				}				        
			}else{		    		
		       updateNotification(this, timeout);
			}		
		}    	 
    }
    
    /**
     * Posts the new-order notification under the fixed id and schedules its removal at the given
     * timeout, in epoch milliseconds.
     */
    public static void updateNotification(Context context, long timeout) {
    	Intent intent = new Intent(context, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent =PendingIntent.getActivity(context, (int) (System.currentTimeMillis() % 1000000), intent, PendingIntent.FLAG_ONE_SHOT);
        
        Intent deleteIntent = new Intent(context, DeleteNotificationReceiver.class);          
        // Dismissing the notification fires DeleteNotificationReceiver, which clears the pending
        // offer so the next one can be accepted.
        PendingIntent deletePendingIntent = PendingIntent.getBroadcast(context, 0, deleteIntent, 0);
        
        NotificationCompat.Builder notificationBuilder =new NotificationCompat.Builder(context).setSmallIcon(R.drawable.ic_launcher)
                        .setAutoCancel(false)
                        .setDeleteIntent(deletePendingIntent)
                        .setContentTitle(context.getString(R.string.app_name))
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(context.getString(R.string.notification_new_order)))
                        .setContentText(context.getString(R.string.notification_new_order))
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        
        notificationBuilder.setContentIntent(pendingIntent);	                                        
        notification = notificationBuilder.build();
        
    	NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(NOTIFICATION_ID, notification);    	
    	
    	AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    	// This equals deletePendingIntent, with the same request code and intent. Setting the
    	// alarm replaces any earlier alarm for it, so only the latest offer's expiry fires.
    	PendingIntent pi = PendingIntent.getBroadcast(context, 0, 
    			new Intent(context, DeleteNotificationReceiver.class), 0);    		    		
    	// RTC_WAKEUP fires even while the device sleeps, cancelling the notification and clearing
    	// the offer at expiry.
    	am.set(AlarmManager.RTC_WAKEUP, timeout, pi);    		    	    			    	
    }
}
