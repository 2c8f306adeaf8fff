package com.ralmenex.driver;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralmenex.driver.ui.LoginActivity;
import com.ralmenex.driver.ui.MainActivity;

import com.ralmenex.driver.stubs.AppStart;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.stubs.DispatchServer;
import com.ralmenex.driver.stubs.StandIns;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The device set up and the stand-in servers running, with one driver tied to the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTest {
    protected static final String LOGIN = "driver";
    protected static final String PASSWORD = "secret";
    protected Application app;
    protected StandIns standIns;
    protected DispatchServer dispatch;
    protected DispatchServer.Driver driver;

    @Before
    public void startStandIns() throws Exception {
        app = Device.setUp();
        standIns = StandIns.start();
        dispatch = standIns.dispatch;
        driver = dispatch.addDriver(LOGIN, PASSWORD, Device.IMEI);
    }

    @After
    public void stopStandIns() throws Exception {
        standIns.stop();
    }

    /** Signs in on the login screen; it is left when the server answered. */
    protected static LoginActivity signIn(String login, String password) {
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class).setup().get();
        AppStart.signIn(screen, login, password);
        return screen;
    }

    /** The driver signed in: the intent that opens the main screen with the login answer. */
    protected static Intent signedIn() {
        // getNextStartedActivity takes the intent the login screen started once the server
        // answered.
        return shadowOf(signIn(LOGIN, PASSWORD)).getNextStartedActivity();
    }

    /**
     * The main screen of the signed-in driver, its services started, its push link logged in and
     * its profile shown.
     */
    protected ActivityController<MainActivity> openMainScreen() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signedIn()).setup();
        // Running the services lets the app log in to the push link and fetch the profile. The
        // wait ends once the push server knows the driver's sid and the settings hold the driver's
        // name.
        Device.runServices();
        Device.await(() -> standIns.gdriver.isLoggedIn(driver.sid) && prefs("driverSettingsPreferences").contains("driverNameKey"));
        return controller;
    }

    /** Offers a new order (planned at that time, in seconds) over the push link; the app has handled it. */
    protected DispatchServer.Order offer(long timePlan) throws Exception {
        // Passenger, phone, addresses and coordinates are fixed, so only the planned time differs
        // between offers.
        DispatchServer.Order order = dispatch.addOrder("Bob Stone", "79001234567", "1 Main Street", "5 Park Lane",
                55.75, 37.61, 55.76, 37.64, timePlan);
        push(() -> dispatch.offer(order, driver));
        return order;
    }

    /** Pushes a notification over the link; the app acknowledged and handled it. */
    protected void push(Callable<Boolean> push) throws Exception {
        // The count is taken before pushing, so the wait below needs an acknowledgement that came
        // after this push.
        int acknowledged = standIns.gdriver.acknowledged.size();
        assertTrue(push.call());
        Device.await(() -> standIns.gdriver.acknowledged.size() > acknowledged);
        // Services started while the app handled the push run only at this point.
        Device.runServices();
    }

    /** The fragment the main screen shows. */
    protected static Fragment shown(Activity main) {
        // Runs pending main-thread work so that fragment transactions are committed before the
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    protected static long now() {
        // Seconds since the epoch, the unit that offer takes.
        return new java.util.Date().getTime() / 1000;
    }

    protected SharedPreferences prefs(String name) {
        // Mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences(name, 0);
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Taps the view that shows the text. */
    protected static void tap(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // The first matching view is tapped, and no match throws IndexOutOfBoundsException.
        found.get(0).performClick();
    }

    /** The actions of the local broadcasts sent from now on. */
    protected List<String> broadcasts(String action) {
        List<String> broadcasts = new ArrayList<>();
        // The receiver is never unregistered, so the list keeps filling for the rest of the test,
        // and only the given action is recorded.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, new IntentFilter(action));
        return broadcasts;
    }
}
