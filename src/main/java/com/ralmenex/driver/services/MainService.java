/*
 * Long-running foreground service that keeps tracking active. onCreate posts a persistent
 * notification, schedules a repeating alarm that starts CommunicationService to upload positions,
 * and holds a partial wake lock. onStartCommand starts or stops GoogleLocationService according to
 * the collectCoordsKey setting, and onDestroy undoes all of this. A static running flag and a
 * static listener list let other code observe the start and stop.
 */
package com.ralmenex.driver.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.ralmenex.driver.R;
import com.ralmenex.driver.services.location.GoogleLocationService;
import com.ralmenex.driver.ui.ProgressActivity;

import java.util.ArrayList;
import java.util.List;

public class MainService extends Service {	     
	private Intent gdriverTCPConnectionIntent;
	private Intent communicationServiceIntent;
	private Intent locationServiceIntent;	
    private PowerManager.WakeLock mWakeLock;
    AlarmManager mAlarmManager;
    
    /**
     * Static, so it reflects this process only; it is set in onCreate and cleared in onDestroy.
     */
    private static boolean isRunning = false;
    
    public static boolean serviceIsRunning(){
    	return isRunning;
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override	
	public void onCreate() {				
		super.onCreate();	
		isRunning = true;
		fireServiceStateChange(true);		
		Intent notificationIntent = new Intent(this, ProgressActivity.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
		        notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
		        .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher))
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(getString(R.string.app_name) + " ")
		        .setContentText("")
		        .setContentIntent(pendingIntent);

		Notification notification = notificationBuilder.build();

		// Notification id 1 keeps the service in the foreground; tapping the notification opens
		// ProgressActivity.
		startForeground(1, notification);		
		servicesConnected();
		SharedPreferences preferences = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);				
		
	    communicationServiceIntent = new Intent(MainService.this, CommunicationService.class);
	    mAlarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);	   	 
	    
        // The setting is in seconds, so the default 30 gives 30000 ms.
        int sendTimeInterval = preferences.getInt("sendTimeIntervalKey", 30)*1000;
        
	    // The first trigger is now. Each firing starts CommunicationService, which uploads queued
	    // rows and stops itself.
	    mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System .currentTimeMillis(), sendTimeInterval, PendingIntent.getService(this, 0, communicationServiceIntent, 0));
	    
	    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
	    mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getPackageName()); 
	    // The partial wake lock keeps the CPU running until onDestroy releases it.
	    mWakeLock.acquire();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {					
			
		// The setting is re-read on every start, so starting this service again applies a changed
		// collectCoordsKey.
		handleLocationService();		
		
		return START_NOT_STICKY;
	}

	private void handleLocationService(){
		locationServiceIntent = new Intent(this, GoogleLocationService.class);
		boolean collectCoords = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE).getBoolean("collectCoordsKey", true);
		if(collectCoords)
			startService(locationServiceIntent);		
		else
			stopService(locationServiceIntent);
	}
	
	@Override
	public void onDestroy() {
		isRunning = false;        
		fireServiceStateChange(false);
		stopForeground(true);
		super.onDestroy();		
		stopService(locationServiceIntent);	
		stopService(communicationServiceIntent);		

		if(mWakeLock != null)
			mWakeLock.release();
		
		// An equal intent with the same request code yields the same PendingIntent, so this
		// cancels the alarm set in onCreate.
		PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                communicationServiceIntent, 0);
		mAlarmManager.cancel(pendingIntent);
	}
	
    /**
     * Returns true only when Google Play services reports SUCCESS.
     */
    private boolean servicesConnected() {    	
        // Check that Google Play services is available       
    	int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {        	
            return true;
        } else {        	
            return false;
        }
    }
    
    /**
     * Created on the first add. Listeners are called on the thread that creates or destroys the
     * service.
     */
    private static List<ServiceStateChange> serviceStateListeners;
    public static void addServiceStateChangeListener(ServiceStateChange serviceStateChange){
    	if(serviceStateListeners == null)
    		serviceStateListeners = new ArrayList<ServiceStateChange>();
    	serviceStateListeners.add(serviceStateChange);
    }
    
    public static void removeServiceStateChangeListener(ServiceStateChange serviceStateChange){
    	if(serviceStateListeners != null)
    		serviceStateListeners.remove(serviceStateChange);
    }
    
    private void fireServiceStateChange(boolean isRunning){
    	if(serviceStateListeners != null)
    		for(ServiceStateChange serviceStateChange : serviceStateListeners){
    			serviceStateChange.onStateChange(isRunning);
    		}
    }
}
