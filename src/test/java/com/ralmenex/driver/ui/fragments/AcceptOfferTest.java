/*
 * Tests how the driver answers a trip offer shown on the main screen. Each test opens the main
 * screen, calls offer to push an order planned relative to now(), and taps go or back in the
 * fragment currently shown. An offer 120 s out becomes the selected order, with passenger and
 * destination stored in preferences. An offer 3600 s out is a preorder that is accepted with a
 * toast but not selected. An order held by another driver brings up an already-accepted dialog,
 * and back asks for confirmation and then rejects the trip on the server.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.ui.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AcceptOfferTest extends StandInTest {
    private MainActivity main;
    /**
     * The driverSharedPreferences file, read after each asynchronous accept to see what was
     * stored.
     */
    private SharedPreferences prefs;

    @Before
    public void openTheMainScreen() {
        main = openMainScreen().get();
        prefs = prefs("driverSharedPreferences");
    }

    /**
     * Looks the id up in whatever fragment shown() returns at that moment, so taps always land on
     * the current screen.
     */
    private void tap(int id) {
        shown(main).getView().findViewById(id).performClick();
    }

    @Test
    public void goAcceptsTheOfferAsTheSelectedOrder() throws Exception {
        DispatchServer.Order order = offer(now() + 120);
        tap(R.id.go);
        // Acceptance finishes asynchronously, so the test waits until the selected order id equals
        // the offered one.
        Device.await(() -> prefs.getString("selectedOrderId", "").equals(order.id));

        assertEquals(LOGIN, order.driver);
        // The passenger name, address and latitude come from the order that offer creates.
        assertEquals("Bob Stone", prefs.getString("selectedOrderName", ""));
        assertEquals("5 Park Lane", prefs.getString("selectedOrderTo", ""));
        assertEquals(55.76f, prefs.getFloat("selectedOrderLatTo", 0), 0.0001);
        assertEquals(MainFragment.class, shown(main).getClass());
        assertEquals("Bob Stone", text(main, R.id.name));
    }

    @Test
    public void aPreorderIsAcceptedWithItsToastAndNotSelected() throws Exception {
        DispatchServer.Order order = offer(now() + 3600);
        assertEquals(main.getString(R.string.notification_new_preorder), text(main, R.id.new_order_type));
        tap(R.id.go);
        Device.await(() -> ShadowToast.showedToast(main.getString(R.string.preorder_accepted)));

        assertEquals(LOGIN, order.driver);
        assertEquals("", prefs.getString("selectedOrderId", ""));
        assertEquals(MainFragment.class, shown(main).getClass());
    }

    @Test
    public void anOrderAnotherDriverTookIsAlreadyAccepted() throws Exception {
        DispatchServer.Order order = offer(now() + 120);
        // Setting the order as planned for another driver before the tap makes the accept attempt
        // meet an order that is already taken.
        order.driver = "another driver";
        order.status = "planned";
        tap(R.id.go);
        Device.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                        .equals(main.getString(R.string.free_busy_order_already_accepted)));
        // The rejected accept must leave no order selected.
        assertEquals("", prefs.getString("selectedOrderId", ""));
    }

    @Test
    public void backRejectsTheOfferOnceConfirmed() throws Exception {
        DispatchServer.Order order = offer(now() + 120);
        tap(R.id.back);
        // Calling shown lets the confirmation dialog appear before its message is read.
        shown(main);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.free_busy_cancel_order), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.await(() -> shown(main) instanceof MainFragment);

        assertTrue(dispatch.calls.contains("reject_trip"));
        // After the rejection the server's order no longer has a driver.
        assertEquals(null, order.driver);
    }
}
