/*
 * Tests how the app takes a new-order offer. With the main screen in front, the test expects the
 * offer's id to be stored under gcmOrderIdKey in driverSharedPreferences and NewOrderFragment to
 * show the order. With the screen stopped, it expects a notification instead, which is removed
 * when the DeleteNotificationReceiver alarm fires. A raw GCM RECEIVE broadcast built by push is
 * expected to fill the same preferences. While one offer is pending, further offers are dropped
 * until the dispatch timeout passes.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Fragment;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.receivers.DeleteNotificationReceiver;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.ui.MainActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

public class OrderOfferTest extends StandInTest {

    @Test
    public void inTheForegroundAnOfferOpensTheNewOrderScreen() throws Exception {
        MainActivity main = openMainScreen().get();
        DispatchServer.Order order = offer(now() + 120);

        assertEquals(order.id, prefs("driverSharedPreferences").getString("gcmOrderIdKey", ""));
        Fragment shown = shown(main);
        assertEquals(NewOrderFragment.class, shown.getClass());
        assertEquals("Bob Stone", text(shown.getView(), R.id.name));
        assertEquals("79001234567", text(shown.getView(), R.id.phone));
        assertEquals("1 Main Street", text(shown.getView(), R.id.from));
        // time_plan is in seconds and Date takes milliseconds, so 1700000000 becomes 1700000000000
        // before formatting with the pattern the screen is expected to use.
        assertEquals(new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(order.timePlan * 1000)), text(shown.getView(), R.id.time));
    }

    @Test
    public void inTheBackgroundAnOfferIsANotificationClearedAtTheTimeout() throws Exception {
        ActivityController<MainActivity> controller = openMainScreen();
        // Pausing and stopping the activity puts the app in the background, where the test expects
        // a notification rather than the new order screen.
        controller.pause().stop();
        DispatchServer.Order order = offer(now() + 120);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 7 is checked again at the end to prove that this same notification was removed.
        assertNotNull(shadowOf(notifications).getNotification(7));

        // Rather than waiting out the timeout, every scheduled alarm whose intent targets
        // DeleteNotificationReceiver is fired by hand, and alarms for other components are left
        // alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent target = shadowOf(alarm.operation).getSavedIntent();
            if (DeleteNotificationReceiver.class.getName().equals(target.getComponent().getClassName())) {
                alarm.operation.send();
            }
        }
        // The assertions below rely on the work started by the fired alarm having run by this
        // point.
        Device.idle();

        assertNull(shadowOf(notifications).getNotification(7));
        // The default is the order's own id, so this passes only if the key was written back as
        // the empty string, not if it was removed.
        assertEquals("", prefs("driverSharedPreferences").getString("gcmOrderIdKey", order.id));
    }

    @Test
    public void aGcmPushTakesTheSamePathAndASecondOfferWhileOneIsPendingIsDropped() {
        // Dropping time_plan and lat_to checks the fallbacks: the test expects a plan time of 0
        // and a lat_to of 200 when these extras are absent.
        Intent withoutPlanOrDestination = push("31", "Ann");
        withoutPlanOrDestination.removeExtra("time_plan");
        withoutPlanOrDestination.removeExtra("lat_to");
        app.sendBroadcast(withoutPlanOrDestination);
        // The preferences are read only after Device.runServices, because the assertions depend on
        // the broadcast's follow-up work having run.
        Device.runServices();
        SharedPreferences prefs = prefs("driverSharedPreferences");
        assertEquals("31", prefs.getString("gcmOrderIdKey", ""));
        // The default of -1 makes the assertion prove that 0 was actually written, not that the
        // key is missing.
        assertEquals(0, prefs.getLong("gcmOrderTimePlanKey", -1));
        assertEquals(200, prefs.getFloat("gcmOrderLatTo", 0), 0);

        // A second push with id 32 arrives while 31 is still pending, and the stored id and name
        // must stay 31 and Ann.
        app.sendBroadcast(push("32", "Max"));
        Device.runServices();
        assertEquals("31", prefs.getString("gcmOrderIdKey", ""));
        assertEquals("Ann", prefs.getString("gcmOrderNameKey", ""));
    }

    @Test
    public void anOfferAfterThePendingOnesTimeoutTakesItsPlace() throws Exception {
        // The timeout is set to 1 so that the 1100 ms sleep below outlasts the first offer while
        // it is pending.
        dispatch.orderTimeout = 1;
        openMainScreen();
        DispatchServer.Order first = offer(now() + 120);
        // This second offer arrives inside the timeout, so the first order's id must stay in
        // place.
        offer(now() + 120);
        assertEquals(first.id, prefs("driverSharedPreferences").getString("gcmOrderIdKey", ""));

        Thread.sleep(1100);
        DispatchServer.Order third = offer(now() + 120);
        assertEquals(third.id, prefs("driverSharedPreferences").getString("gcmOrderIdKey", ""));
    }

    /**
     * Builds an intent shaped like a GCM receive for the app's package category with event
     * new_order. All values are strings. to_, lat_to, lon_to and p_image are sent empty, and
     * time_plan is now plus 60 seconds.
     */
    static Intent push(String id, String name) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.ralmenex.driver")
                .putExtra("event", "new_order").putExtra("id", id).putExtra("name", name).putExtra("phone", "79001234567")
                .putExtra("from_", "1 Main Street").putExtra("to_", "").putExtra("lat_from", "55.75").putExtra("lon_from", "37.61").putExtra("lat_to", "").putExtra("lon_to", "")
                .putExtra("time_plan", String.valueOf(now() + 60)).putExtra("p_image", "");
    }
}
