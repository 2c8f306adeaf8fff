/*
 * Ties GPS updates to the service's lifetime. onCreate registers a PendingIntent aimed at
 * LocationHandler, and onDestroy removes that same object, so mLocationIntent must keep what was
 * registered.
 */
package com.ralmenex.driver.services.location;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.IBinder;

/**
 * While running, asks the platform for location updates and has each fix delivered to
 * LocationHandler, which reads it from the "location" extra.
 */
public class GoogleLocationService extends Service {
  private LocationManager mLocationManager;
  private PendingIntent mLocationIntent;

  @Override
  public IBinder onBind(Intent intent) {
    // Returning null means the service can only be started, not bound.
    return null;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    SharedPreferences preferences = getSharedPreferences("driverSharedPreferences", Context.MODE_PRIVATE);
    // Same defaults as LocationHandler: 30 s and 50 m.
    long minTime = preferences.getInt("locationTimeIntervalKey", 30) * 1000L;
    // Both settings are read only in onCreate, so a change takes effect when the service is next
    // created. The interval is stored in seconds: 30 becomes 30 000 ms, and the long factor keeps
    // large values from overflowing int.
    float minDistance = preferences.getInt("distanceLocationKey", 50);
    mLocationIntent = PendingIntent.getService(this, 0, new Intent(this, LocationHandler.class), PendingIntent.FLAG_UPDATE_CURRENT);
    mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, mLocationIntent);
  }

  @Override
  public void onDestroy() {
    mLocationManager.removeUpdates(mLocationIntent);
    super.onDestroy();
  }
}
