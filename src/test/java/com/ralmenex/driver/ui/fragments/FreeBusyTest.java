/*
 * Checks the free and busy buttons on the main screen. icon reads the resource id of a button's
 * top compound drawable, which changes with the driver's state. Busy opens a two-item choice, and
 * its second item sets status 0 on the server, stores stateKey 0, broadcasts status_updated and
 * redraws both buttons. Free then sets status 1 without offering a choice.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.ui.MainActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FreeBusyTest extends StandInTest {

    static int icon(TextView button) {
        // Index 1 of getCompoundDrawables is the top drawable, since the order is left, top,
        // right, bottom.
        return shadowOf(button.getCompoundDrawables()[1]).getCreatedFromResId();
    }

    @Test
    public void freeAndBusySetTheStatusOnTheServerAndRedrawTheButtons() {
        MainActivity main = openMainScreen().get();
        TextView free = main.findViewById(R.id.free);
        TextView busy = main.findViewById(R.id.busy);
        assertEquals(R.drawable.ic_checker_new, icon(free));
        assertEquals(R.drawable.ic_driver_gray_new, icon(busy));
        List<String> broadcasts = broadcasts("status_updated");

        busy.performClick();
        shown(main);
        AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(main.getString(R.string.free_busy_go), choice.getListView().getAdapter().getItem(0));
        assertEquals(main.getString(R.string.free_busy_busy), choice.getListView().getAdapter().getItem(1));
        // Item 0 is go and item 1 is busy, as the two assertions above show.
        shadowOf(choice).clickOnItem(1);
        // The default of 1 means the wait ends only once 0 has really been stored. The wait below
        // for free uses a default of 0 for the same reason.
        Device.await(() -> prefs("driverSharedPreferences").getInt("stateKey", 1) == 0);
        shown(main);

        assertEquals(0, driver.status);
        assertTrue(broadcasts.contains("status_updated"));
        assertEquals(R.drawable.ic_checker_gray_new, icon(free));
        assertEquals(R.drawable.ic_driver_red_new, icon(busy));
        assertEquals(main.getString(R.string.status_busy_small), busy.getText().toString());

        free.performClick();
        Device.await(() -> prefs("driverSharedPreferences").getInt("stateKey", 0) == 1);
        shown(main);
        assertEquals(1, driver.status);
        assertEquals(R.drawable.ic_checker_new, icon(free));
    }
}
