/*
 * Covers events pushed from the dispatch server to the main screen. In the foreground, a passenger
 * cancelling the selected order, an upcoming-order reminder and a driver notice each appear in the
 * fragment tagged rejected_order. The cancellation also clears the selected order and shows the
 * driver as free. In the background, two notices become notifications 8 and 9, and the first one's
 * content intent reopens MainActivity, which then shows that notice.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.ui.MainActivity;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class NoticesTest extends StandInTest {

    /**
     * Calling shown lets pending work run first, after which the dialog is found by the
     * rejected_order tag that all three kinds of event share.
     */
    private static View dialog(Activity main) {
        shown(main);
        return ((RejectedOrderDialog) main.getFragmentManager().findFragmentByTag("rejected_order")).getView();
    }

    @Test
    public void inTheForegroundARejectedSelectedOrderIsClearedAndShown() throws Exception {
        MainActivity main = openMainScreen().get();
        DispatchServer.Order order = offer(now() + 120);
        shown(main).getView().findViewById(R.id.go).performClick();
        // The order must be accepted and selected before the passenger cancels it, so that the
        // clearing can be observed.
        Device.await(() -> prefs("driverSharedPreferences").getString("selectedOrderId", "").equals(order.id));

        push(() -> dispatch.cancelByPassenger(order, now()));
        View dialog = dialog(main);
        assertEquals(main.getString(R.string.status_interrupted_by_passenger), text(dialog, R.id.title));
        assertEquals("Bob Stone", text(dialog, R.id.name));
        assertEquals("1 Main Street", text(dialog, R.id.from));
        // After the cancellation the selected order is cleared and the free button shows the free
        // label again.
        assertEquals("", prefs("driverSharedPreferences").getString("selectedOrderId", ""));
        assertEquals(main.getString(R.string.status_free_small), text(main, R.id.free));
    }

    @Test
    public void inTheForegroundUpcomingOrdersAndNoticesShowTheirDialogs() throws Exception {
        MainActivity main = openMainScreen().get();
        // The order is planned 900 s ahead and assigned to this driver, so the reminder concerns
        // this driver's own trip.
        DispatchServer.Order order = dispatch.addOrder("Ann", "7900", "2 High Street", "3 Low Road", 55.7, 37.6, 55.8, 37.7, now() + 900);
        order.driver = LOGIN;
        order.status = "planned";

        push(() -> dispatch.remindUpcoming(order));
        View upcoming = dialog(main);
        assertEquals(main.getString(R.string.upcoming_order), text(upcoming, R.id.title));
        assertEquals("2 High Street", text(upcoming, R.id.from));
        // The destination row is visible because the order has a destination, and it shows "3 Low
        // Road".
        assertEquals(View.VISIBLE, upcoming.findViewById(R.id.ll_to).getVisibility());
        assertEquals("3 Low Road", text(upcoming, R.id.to));
        // Closing the reminder first means the next lookup by tag finds the notice's dialog.
        upcoming.findViewById(R.id.back).performClick();

        push(() -> dispatch.notice(driver, "Snow", "Drive carefully"));
        View notice = dialog(main);
        assertEquals("Snow", text(notice, R.id.title));
        assertEquals("Drive carefully", text(notice, R.id.text));
    }

    @Test
    public void inTheBackgroundANoticeIsANotificationThatBringsItsDialog() throws Exception {
        ActivityController<MainActivity> controller = openMainScreen();
        // Stopping the activity puts the app in the background before the two notices are pushed.
        controller.pause().stop();
        push(() -> dispatch.notice(driver, "Snow", "Drive carefully"));
        push(() -> dispatch.notice(driver, "Ice", "Slow down"));

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(9));
        Notification first = shadowOf(notifications).getNotification(8);
        // The first notice's content intent must target MainActivity.
        Intent open = shadowOf(first.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // Delivering the intent and then restarting, starting and resuming the activity reproduces
        // a tap on the notification while the activity is stopped.
        controller.newIntent(open).restart().start().resume();

        // The title "Snow" shows that the intent carried the first notice rather than the later
        // one.
        assertEquals("Snow", text(dialog(controller.get()), R.id.title));
    }
}
