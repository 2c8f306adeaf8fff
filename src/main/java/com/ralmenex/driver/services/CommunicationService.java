/*
 * Short-lived service that uploads queued positions to a tracking server one at a time. onCreate
 * connects only when there is network access and an unsent row; otherwise it stops at once.
 * onConnected starts the loop in sendNextMessage, and each packet callback re-enters it. A row is
 * deleted only after the server confirms it. The service disconnects and stops as soon as nothing
 * is left to send or the connection is lost.
 */
package com.ralmenex.driver.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.ralmenex.driver.MainUtils;
import com.ralmenex.driver.database.Messages;
import com.bravaro.ips.BravaroIpsClient;
import com.bravaro.ips.packets.Packet;

import java.util.Date;

public class CommunicationService extends Service implements BravaroIpsClient.ConnectionObserver {
	
	private BravaroIpsClient bravaroIpsClient;
	private Messages mMessages;
	/**
	 * Holds the fix awaiting an answer and is null while nothing is in flight. It is set and
	 * cleared from client callbacks, hence volatile.
	 */
	private volatile Location currentLocation;
 				
	BravaroIpsClient.PacketHandler handler = new BravaroIpsClient.PacketHandler() {				
		@Override
		public void onSuccess(String serverAnswer) {				
			if(currentLocation != null){
				mMessages.removeMessage(currentLocation);
				currentLocation = null;
			}
			sendNextMessage();
		}
		
		// On failure the row is kept, so while still connected the next pass picks the same newest
		// row again.
		@Override
		public void onFailure(String serverAnswer, Packet.Error bravaroIpsError, Exception exp) {						
			currentLocation = null;
			sendNextMessage();
		}
	};
		
	@Override
	public IBinder onBind(Intent intent) {        
        return null;
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		if(MainUtils.haveInternet(this)){			
			SharedPreferences sharedPreferences = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);
			String host = sharedPreferences.getString("ipsHostKey", "203.0.113.10");
			int port = sharedPreferences.getInt("ipsPortKey", 20332);		
			bravaroIpsClient = new BravaroIpsClient(host, port);		
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		    String imei = telephonyManager.getDeviceId();		    		    		    
		    mMessages = Messages.getInstance(this);
		    if(mMessages.hasMessagesForSend())
		    	bravaroIpsClient.connect(imei, "NA", this);
		    else
		    	stopSelf();		    
		}else{
			stopSelf();
		}					
	}
	

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {				
		return START_STICKY;		
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	    try {
	    	bravaroIpsClient.shutDown();
	    } catch (Exception e) {
	    	
	    }
	}	
	
	@Override
	public void onConnected() {
		currentLocation = null;
		sendNextMessage();
	}

	@Override
	public void onMessage(String message) {		
		
	}

	@Override
	public void onDisconnected(String serverAnswer, Packet.Error bravaroIpsError, Exception exp) {
		currentLocation = null;
		if(exp != null){
			Log.d("BravaroIpsClient.ConnectionObserver onDisconnected", exp.toString());
		}
		bravaroIpsClient.disconnect();	
		stopSelf();		
	}
	
	private synchronized void sendNextMessage() {	
		// The null check keeps at most one packet in flight; synchronized makes the test and the
		// send a single step.
		if (bravaroIpsClient.isConnected() && currentLocation == null && mMessages.hasMessagesForSend()) {
			Location location = mMessages.getLastLocation();
			currentLocation = location;		
			// Values are truncated to whole numbers, so a speed of 36.9 km/h is sent as 36.
			bravaroIpsClient.sendShortDataPacket(handler, new Date(location.getTime()), location.getLatitude(), location.getLongitude(), (int)location.getSpeed(), (int)location.getBearing(), (int)location.getAltitude() , 0, false);					
		}else{
			bravaroIpsClient.disconnect();
			stopSelf();			
		}				 	  				
	}	
}
