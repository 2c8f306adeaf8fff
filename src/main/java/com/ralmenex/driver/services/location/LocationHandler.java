/*
 * Records location fixes that arrive as intent extras, keeping only fixes that differ enough from
 * the last kept one. Each fix becomes MainApp.lastLocation. A kept fix has its time, position and
 * bearing saved in shared preferences and is then handed to Messages. The next fix is compared
 * against those saved values. As an IntentService, it handles intents one at a time on a worker
 * thread.
 */
package com.ralmenex.driver.services.location;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.IBinder;

import com.ralmenex.driver.MainApp;
import com.ralmenex.driver.database.Messages;

public class LocationHandler extends IntentService {
  /**
   * Preference keys for the last kept fix. While they are unset, the first fix always passes the
   * time test.
   */
  public static final String lastTimeKey = "lastTimeKey";
  public static final String lastLatKey = "lastLatKey";
  public static final String lastLonKey = "lastLonKey";
  public static final String lastAngleKey = "lastAngleKey";

  public LocationHandler() {
    super("LocationHandler");
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    String PROVIDER_GPS = "location";
    String PROVIDER_GOOGLE = "com.google.android.location.LOCATION";
    if (intent.hasExtra(PROVIDER_GPS) || intent.hasExtra(PROVIDER_GOOGLE)) {
      Location location = (Location) (intent.hasExtra(PROVIDER_GPS) ? intent.getExtras().get(PROVIDER_GPS) : intent.getExtras().get(PROVIDER_GOOGLE));
      // Assigned before the null check, so a null extra clears it.
      MainApp.lastLocation = location;
      if (location != null) {
        SharedPreferences preferences = getSharedPreferences("driverSharedPreferences", MODE_PRIVATE);
        int timeInterval = preferences.getInt("locationTimeIntervalKey", 30);
        int angle = preferences.getInt("angleLocationKey", 10);
        int distance = preferences.getInt("distanceLocationKey", 50);
        long lastTime = preferences.getLong(lastTimeKey, 0);
        float lastLat = preferences.getFloat(lastLatKey, 0);
        float lastLon = preferences.getFloat(lastLonKey, 0);
        float lastAngle = preferences.getFloat(lastAngleKey, 0);
        // store the fix if enough time passed, the bearing changed or the position moved far enough;
        // the bearing change is the smaller angle between the two, so 359 and 1 are 2 apart
        if (location.getTime() >= timeInterval * 1000 + lastTime) {
          putLocation(location, preferences);
        } else if (Math.abs((location.getBearing() - lastAngle + 540) % 360 - 180) >= angle) {
          // Example: last bearing 350, new 20 gives (20 - 350 + 540) % 360 = 210, then 210 - 180 =
          // 30, which passes the default 10.
          putLocation(location, preferences);
        } else {
          float[] results = new float[1];
          // distanceBetween writes the distance in metres to results[0].
          Location.distanceBetween(location.getLatitude(), location.getLongitude(), lastLat, lastLon, results);
          if (results[0] >= distance) {
            putLocation(location, preferences);
          }
        }
      }
    }
  }

  private void putLocation(Location location, SharedPreferences preferences) {
    // commit writes synchronously, so the saved fix is in place before Messages receives it.
    preferences.edit().putLong(lastTimeKey, location.getTime()).putFloat(lastLatKey, (float) location.getLatitude())
            .putFloat(lastLonKey, (float) location.getLongitude()).putFloat(lastAngleKey, location.getBearing()).commit();
    Messages.getInstance(this).putLocation(location);
  }
}
