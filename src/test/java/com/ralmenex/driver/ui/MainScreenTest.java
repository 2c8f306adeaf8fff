/*
 * Follows a signed-in main screen through its server session. The first test waits for push
 * registration, the gdriver login and the profile name. It then checks the rating, ports and send
 * interval taken from the login, and a location broadcast after the car moves. It also checks that
 * recreating the activity keeps the session, and that stop and destroy first mark the driver as in
 * the background and then end the session. The other tests send a session the server no longer
 * knows back through ProgressActivity, and check that a settings object of three keys leaves
 * stored settings alone.
 */
package com.ralmenex.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RatingBar;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.services.MainService;
import com.ralmenex.driver.stubs.Device;
import com.ralmenex.driver.ui.fragments.BarFragment;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainScreenTest extends StandInTest {

    @Test
    public void theMainScreenStartsTheDriversSession() throws Exception {
        driver.rating = 4.5;
        driver.name = "Ann Lee";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, signedIn()).setup();
        MainActivity main = controller.get();
        // Runs the services the activity started, so registration and the gdriver login can
        // proceed.
        Device.runServices();
        SharedPreferences gcm = main.getSharedPreferences("MainActivity", 0);
        // All three conditions are polled together because they complete independently of one
        // another.
        Device.await(() -> !gcm.getString("registration_id", "").isEmpty() && standIns.gdriver.isLoggedIn(driver.sid)
                && text(main, R.id.name).equals("Ann Lee"));

        assertEquals(driver.registrationId, gcm.getString("registration_id", ""));
        assertEquals(4.5f, ((RatingBar) main.findViewById(R.id.rating_bar)).getRating(), 0.01);
        assertTrue(text(main, R.id.rating_text).contains("4.5"));
        SharedPreferences settings = prefs("driverSharedPreferences");
        // The expected ports are those of the running test servers, so matching stored values show
        // the login settings were applied.
        assertEquals(standIns.ips.getPort(), settings.getInt("ipsPortKey", 0));
        assertEquals(standIns.gdriver.getPort(), settings.getInt("gdriverTcpPort", 0));
        assertEquals(60, settings.getInt("sendTimeIntervalKey", 0));
        assertNotNull(Device.service(MainService.class));

        // The bar watches satellites, as the settings say; switched to stored fix times and back, it
        // no longer judges the fixes the link reports.
        BarFragment bar = (BarFragment) main.getFragmentManager().findFragmentById(R.id.bar_fragment);
        bar.updateIcons(false);
        bar.updateIcons(true);
        List<String> broadcasts = broadcasts("location_updated");
        // moveCar must be accepted. The activity is then expected to broadcast location_updated
        // and store the new latitude, 55.75.
        assertTrue(dispatch.moveCar(driver, 55.75, 37.62, 90, 1700000000));
        Device.await(() -> broadcasts.contains("location_updated"));
        assertEquals(55.75f, settings.getFloat("lastLatKey", 0), 0.0001);
        assertEquals(View.GONE, main.findViewById(R.id.warning).getVisibility());

        // Turning the screen recreates it; the session is kept for the new one.
        int calls = dispatch.calls.size();
        controller.recreate();
        Device.await(() -> dispatch.calls.subList(calls, dispatch.calls.size()).contains("get_profile"));
        // The short sleep gives any later request time to reach the server before the session is
        // checked.
        Thread.sleep(300);
        assertTrue(dispatch.isSession(driver.sid));

        controller.pause().stop();
        // Stopping must first mark the driver as in the background on the server, and only
        // destroying the activity ends the session, which clears sid.
        Device.await(() -> driver.background);
        controller.destroy();
        Device.await(() -> driver.sid == null);
    }

    @Test
    public void aSessionTheServerNoLongerKnowsSendsTheDriverThroughReLogin() {
        Intent staleSession = signedIn();
        // The sid is cleared after the intent is built, so the activity starts with a session the
        // server no longer knows.
        driver.sid = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, staleSession).setup().get();

        Device.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(ProgressActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void aSettingsObjectOfThreeKeysOrFewerLeavesTheStoredSettings() throws Exception {
        // The prior values 20332 and 30 are seeded so that any overwrite by the login settings
        // would show up.
        prefs("driverSharedPreferences").edit().putInt("ipsPortKey", 20332).putInt("locationTimeIntervalKey", 30).commit();
        Intent intent = signedIn();
        JSONObject login = new JSONObject(intent.getStringExtra("loginResultKey"));
        // A settings object of only three keys is sent. If it were applied, port 1 would replace
        // the stored 20332.
        login.put("settings", new JSONObject().put("ttc", 5).put("tts", 5).put("port", 1));
        Robolectric.buildActivity(MainActivity.class, intent.putExtra("loginResultKey", login.toString())).setup();

        assertEquals(20332, prefs("driverSharedPreferences").getInt("ipsPortKey", 0));
        assertEquals(30, prefs("driverSharedPreferences").getInt("locationTimeIntervalKey", 0));
    }
}
