/*
 * Checks that location fixes travel from the platform into the Messages store, and from there to
 * the tracking server. The first test feeds a fix through the shadow LocationManager, runs the
 * device services and reads the fix back. It then turns collection off in preferences and restarts
 * MainService, and expects GoogleLocationService to be gone. The second test stores two fixes,
 * fires the alarm scheduled for CommunicationService and waits until the queue drains and the
 * service stops. It then matches each received position to its fix by whole seconds.
 */
package com.ralmenex.driver.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.database.Messages;
import com.ralmenex.driver.services.location.GoogleLocationService;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.IpsServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PositionsTest extends StandInTest {

    /**
     * Builds a GPS-provider fix with a fixed speed of 10, so between tests only the coordinates,
     * time and bearing differ.
     */
    static Location fix(double lat, double lon, long time, float bearing) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(time);
        fix.setBearing(bearing);
        fix.setSpeed(10);
        return fix;
    }

    @Test
    public void fixesFromThePlatformAreStoredWhileCollectionIsOn() {
        openMainScreen();
        assertNotNull(Device.service(GoogleLocationService.class));
        long time = System.currentTimeMillis();
        // simulateLocation hands the fix to listeners registered on the shadow manager, and
        // runServices lets the services handle it before the store is read.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix(55.75, 37.61, time, 90));
        Device.runServices();

        Location stored = Messages.getInstance(app).getLastLocation();
        assertEquals(time, stored.getTime());
        assertEquals(55.75, stored.getLatitude(), 0.000001);

        // commit writes the flag synchronously, so it is already in place when MainService is
        // started on the next line.
        prefs("driverSharedPreferences").edit().putBoolean("collectCoordsKey", false).commit();
        app.startService(new Intent(app, MainService.class));
        Device.runServices();
        assertNull(Device.service(GoogleLocationService.class));
    }

    @Test
    public void storedFixesAreUploadedToTheTrackingServer() throws Exception {
        openMainScreen();
        Messages messages = Messages.getInstance(app);
        long time = System.currentTimeMillis();
        messages.putLocation(fix(55.75, 37.61, time, 90));
        messages.putLocation(fix(55.76, 37.62, time + 60000, 95));

        // Only alarms whose PendingIntent targets CommunicationService are fired, and every other
        // scheduled alarm is left untouched.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (CommunicationService.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        // Services are run inside the wait loop because the upload needs several service passes.
        // The loop ends only when nothing is left to send and CommunicationService has stopped.
        Device.await(() -> {
            Device.runServices();
            return !messages.hasMessagesForSend() && Device.service(CommunicationService.class) == null;
        });

        for (int i = 0; i < 2; i++) {
            IpsServer.Position sent = null;
            for (IpsServer.Position position : standIns.ips.positions) {
                // Times are compared in whole seconds, so any sub-second part lost in transit
                // cannot break the match. For example, for i = 1 the fix time is time + 60000 ms
                // and both sides are divided by 1000.
                if (position.time.getTime() / 1000 == (time + i * 60000) / 1000) {
                    sent = position;
                }
            }
            // Fix i must arrive with the device IMEI as uid and at 55.75 + 0.01·i, 37.61 + 0.01·i,
            // so the second fix is at 55.76, 37.62.
            assertEquals(Device.IMEI, sent.uid);
            assertEquals(55.75 + i * 0.01, sent.lat, 0.0001);
            assertEquals(37.61 + i * 0.01, sent.lon, 0.0001);
        }
    }
}
