/*
 * Checks the settings screen, which setup reaches through the menu button and the settings entry.
 * One test checks that the markers checkbox is saved at once and that a chosen map type reaches
 * the map. mapTypeChosen picks a list item in the map type dialog, goes back, opens the map and
 * reads the GoogleMap's type. Other tests check that change user signs out after confirmation,
 * that its question is not shown again after recreation, and that profile opens the profile
 * screen.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.services.MainService;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.ui.LoginActivity;
import com.ralmenex.driver.ui.MainActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class SettingsTest extends StandInTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void openTheSettings() {
        controller = openMainScreen();
        main = controller.get();
        main.findViewById(R.id.menu_button).performClick();
        // shown(main) sits between the two clicks so the menu's views are in place before settings
        // is tapped.
        shown(main);
        main.findViewById(R.id.settings).performClick();
        assertEquals(SettingsFragment.class, shown(main).getClass());
    }

    /** Taps the settings screen's button with that label. */
    private void tap(int label) {
        tap(shown(main).getView(), main.getString(label));
        shown(main);
    }

    /**
     * Returns the GoogleMap type after choosing position item in the map type dialog. shown(main)
     * follows getMapAsync so the callback has added the map before the list is read.
     */
    private int mapTypeChosen(int item) {
        main.findViewById(R.id.select_map_type).performClick();
        shown(main);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(item);
        tap(R.string.settings_back);
        main.findViewById(R.id.free_busy).performClick();
        shown(main);
        List<GoogleMap> map = new ArrayList<>();
        ((MapView) main.findViewById(R.id.map)).getMapAsync(map::add);
        shown(main);
        return map.get(0).getMapType();
    }

    @Test
    public void theMarkersSettingIsSavedAndTheChosenMapTypeApplied() {
        CheckBox markersInBounds = main.findViewById(R.id.bounds_checkbox);
        assertTrue(markersInBounds.isChecked());
        markersInBounds.performClick();
        assertFalse(prefs("driverSharedPreferences").getBoolean("settingsMarkersInBounds", true));

        // The stored value is the list position, one more than the GoogleMap constant: position 2
        // gives MAP_TYPE_NORMAL (1) and position 1 gives MAP_TYPE_NONE (0).
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, mapTypeChosen(2));
        assertEquals(2, prefs("driverSharedPreferences").getInt(SettingsFragment.SELECTED_MAP_TYPE, 0));
        // Settings is reopened so a second choice can prove that a change, not just the first
        // choice, reaches the map.
        main.findViewById(R.id.menu_button).performClick();
        shown(main);
        main.findViewById(R.id.settings).performClick();
        shown(main);
        assertEquals(GoogleMap.MAP_TYPE_NONE, mapTypeChosen(1));
    }

    @Test
    public void changeUserSignsOutAndOpensTheLoginScreen() {
        // The value is seeded so that the emptiness check after sign-out proves the settings file
        // was cleared.
        prefs("driverSettingsPreferences").edit().putString("driverNameKey", "Ann").commit();
        tap(R.string.settings_change_user);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.runServices();
        Device.await(() -> driver.sid == null);

        assertNull(Device.service(MainService.class));
        // The default "x" makes this prove that userKey was written as the empty string rather
        // than removed.
        assertEquals("", prefs("driverSharedPreferences").getString("userKey", "x"));
        assertTrue(prefs("driverSettingsPreferences").getAll().isEmpty());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void theChangeUserQuestionIsClosedWhenTheScreenTurns() {
        tap(R.string.settings_change_user);
        Dialog question = ShadowDialog.getLatestDialog();
        // The test counts how often the question has been shown so far. After recreation the count
        // must not rise, and no "confirm" fragment may be restored.
        int shown = Collections.frequency(ShadowDialog.getShownDialogs(), question);
        controller.recreate();
        shown(controller.get());
        assertEquals(shown, Collections.frequency(ShadowDialog.getShownDialogs(), question));
        assertNull(controller.get().getFragmentManager().findFragmentByTag("confirm"));
    }

    @Test
    public void profileOpensTheProfileScreen() {
        tap(R.string.settings_profile);
        assertEquals(ProfileSettingsFragment.class, shown(main).getClass());
    }
}
