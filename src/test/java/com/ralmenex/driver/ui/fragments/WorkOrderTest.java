/*
 * Follows an accepted order on the main map screen. acceptAnOrder opens the main screen, offers an
 * order two minutes ahead and taps go. It then waits until MainFragment is shown and
 * selectedOrderId is set. The tests read markers through map(), which fetches the GoogleMap by
 * getMapAsync each time. They drive the free button through states 2, 3 and 4, cancel through the
 * busy button's dialog, with and without a recreation before the server answers, and check that
 * markers outside the view are pinned to its edge.
 */
package com.ralmenex.driver.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.ui.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class WorkOrderTest extends StandInTest {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DispatchServer.Order order;
    private SharedPreferences prefs;

    private void acceptAnOrder() throws Exception {
        controller = openMainScreen();
        main = controller.get();
        prefs = prefs("driverSharedPreferences");
        order = offer(now() + 120);
        shown(main).getView().findViewById(R.id.go).performClick();
        // Both conditions are needed: the offer screen must be gone and the accepted order's id
        // stored.
        Device.await(() -> shown(main) instanceof MainFragment && !prefs.getString("selectedOrderId", "").isEmpty());
    }

    private GoogleMap map() {
        List<GoogleMap> map = new ArrayList<>();
        // shown(main) comes before and after getMapAsync so the callback has run before
        // map.get(0).
        shown(main);
        ((MapView) main.findViewById(R.id.map)).getMapAsync(map::add);
        shown(main);
        return map.get(0);
    }

    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * The default of 1 means a missing stateKey never matches the 2, 3 or 4 the tests wait for.
     */
    private void tapFreeUntilState(int state) {
        main.findViewById(R.id.free).performClick();
        Device.await(() -> prefs.getInt("stateKey", 1) == state);
    }

    @Test
    public void theDriverGoesToTheClientArrivesAndStartsTheTrip() throws Exception {
        // A stored last position gives the driver marker a known place, which the visible-bounds
        // check below needs.
        prefs("driverSharedPreferences").edit().putFloat("lastLatKey", 55.70f).putFloat("lastLonKey", 37.55f).commit();
        acceptAnOrder();
        assertEquals("1 Main Street", text(main, R.id.from));
        assertEquals("5 Park Lane", text(main, R.id.to));
        assertEquals("79001234567", text(main, R.id.phone));
        // Markers are expected in the order driver, then client, with three in all.
        assertEquals(List.of("Driver", "Client"), titles(map()).subList(0, 2));
        assertEquals(3, map().getMarkers().size());
        GoogleMap map = map();
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        // The first view must hold the driver's stored point and both of the order's points the
        // test expects.
        assertTrue(shown.contains(new LatLng(55.70, 37.55)) && shown.contains(new LatLng(55.75, 37.61)) && shown.contains(new LatLng(55.76, 37.64)));
        // The driver zooms in between the client and the destination and taps the client's marker.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(55.755, 37.625), 13));
        // Index 1 is the client marker, whose screen point is where the tap goes.
        Point client = map.getProjection().toScreenLocation(map.getMarkers().get(1).getPosition());
        View mapView = main.findViewById(R.id.map);
        // A down and an up at the same point form a tap, after which the camera is expected to
        // centre on the client.
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, client.x, client.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, client.x, client.y, 0));
        assertEquals(55.75, map.getCameraPosition().target.latitude, 0.0001);
        assertEquals(37.61, map.getCameraPosition().target.longitude, 0.0001);
        assertEquals(main.getString(R.string.free_busy_go_to_order), text(main, R.id.free));

        // Each tap moves one state on. State 2 shows the arrived label, state 3 the go label, and
        // state 4 starts the order and opens the taximeter.
        tapFreeUntilState(2);
        assertEquals(main.getString(R.string.free_busy_arrived_small), text(main, R.id.free));
        tapFreeUntilState(3);
        assertEquals(main.getString(R.string.free_busy_go), text(main, R.id.free));
        tapFreeUntilState(4);

        assertEquals("started", order.status);
        Device.await(() -> shown(main) instanceof TaximeterFragment);
    }

    @Test
    public void cancelRejectsTheTripAndClearsTheOrder() throws Exception {
        acceptAnOrder();
        main.findViewById(R.id.busy).performClick();
        shown(main);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the cleared order id and driver status 1 are awaited, since either may come first.
        Device.await(() -> prefs.getString("selectedOrderId", "x").isEmpty() && driver.status == 1);

        assertEquals("rejected_by_driver", order.status);
        // After the cancel, only the driver's marker may remain.
        assertEquals(List.of("Driver"), titles(map()));
    }

    @Test
    public void aCancelAnsweredAfterTheScreenTurnedStillClearsTheOrder() throws Exception {
        acceptAnOrder();
        main.findViewById(R.id.busy).performClick();
        shown(main);
        // The server answers only once the screen is recreated.
        synchronized (dispatch) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shown(main);
            controller.recreate();
        }
        // The default "x" is not empty, so this waits until the key is written as the empty
        // string, not removed.
        Device.await(() -> prefs.getString("selectedOrderId", "x").isEmpty());
        assertEquals("rejected_by_driver", order.status);
    }

    @Test
    public void markersOutsideTheMapArePinnedToItsEdgeWhenTheSettingsSaySo() throws Exception {
        acceptAnOrder();
        GoogleMap map = map();
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        Marker client = map.getMarkers().get(1);
        LatLng pinned = client.getPosition();

        // The client marker must sit more than 0.01 degrees from its true latitude, which proves
        // it was moved.
        assertNotEquals(55.75, pinned.latitude, 0.01);
        // The moved marker must lie exactly on the north or the east edge of the visible region.
        assertTrue(pinned.latitude == visible.northeast.latitude || pinned.longitude == visible.northeast.longitude);
        LatLng center = visible.getCenter();
        // The slope from the view centre to the pinned point must equal the slope to the true
        // position, within 0.001. So the marker slid along the line toward the client until it met
        // the edge.
        assertEquals((55.75 - center.latitude) / (37.61 - center.longitude),
                (pinned.latitude - center.latitude) / (pinned.longitude - center.longitude), 0.001);

        // With the setting off and the map reopened, the client marker is expected back at its
        // true latitude.
        prefs.edit().putBoolean("settingsMarkersInBounds", false).commit();
        main.findViewById(R.id.menu_button).performClick();
        shown(main);
        main.findViewById(R.id.free_busy).performClick();
        assertEquals(55.75, map().getMarkers().get(1).getPosition().latitude, 0.0001);
    }
}
