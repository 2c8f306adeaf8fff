/*
 * Tests ProgressActivity as the app's entry point. launch can store a user whose password is
 * encrypted with the device IMEI, and it always attaches a rejected-order bundle that every test
 * expects to be passed on. Without a stored user, the login screen opens after exactly one second
 * of main-looper time. With a stored user, a re-login runs and leads either to MainActivity
 * carrying the server's session or to LoginActivity showing the wrong-password message.
 */
package com.ralmenex.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.ralmenex.driver.Constants;
import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.AppStart;
import com.ralmenex.driver.stubs.Device;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AppStartTest extends StandInTest {

    /**
     * A null storedPassword leaves preferences empty, which is the case with no stored user.
     */
    private Activity launch(String storedPassword) {
        if (storedPassword != null) {
            prefs("driverSharedPreferences").edit().putString("userKey", LOGIN)
                    .putString("hashKey", Constants.encrypt(storedPassword, Device.IMEI)).commit();
        }
        // Uses the package's own launch intent, so the activity is started as a home-screen launch
        // would start it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.ralmenex.driver");
        Bundle rejected = new Bundle();
        rejected.putString("id", "7");
        // The rejected-order bundle with id "7" is checked on whichever screen comes next, which
        // proves the extra is forwarded.
        launch.putExtra("com.ralmenex.driver.REJECTED_ORDER", rejected);
        return Robolectric.buildActivity(ProgressActivity.class, launch).setup().get();
    }

    @Test
    public void withoutStoredUserTheLauncherOpensTheLoginScreenAfterOneSecond() {
        Activity launcher = launch(null);
        // Idling 900 ms stops just short of the one-second delay, so nothing may have started yet.
        // The next 100 ms reaches 1000 ms exactly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertNull(shadowOf(launcher).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent login = shadowOf(launcher).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("7", login.getBundleExtra("com.ralmenex.driver.REJECTED_ORDER").getString("id"));
    }

    @Test
    public void aStoredUserIsLoggedInAgainWithTheStoredPassword() throws Exception {
        Activity launcher = launch(PASSWORD);
        // The re-login finishes asynchronously, so the test polls until an activity start is
        // queued. peek leaves that start in place for the getNextStartedActivity call below.
        Device.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);

        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(driver.sid, new JSONObject(main.getStringExtra("loginResultKey")).getString("sid"));
        assertEquals("7", main.getBundleExtra("com.ralmenex.driver.REJECTED_ORDER").getString("id"));
    }

    @Test
    public void aFailedReLoginOpensTheLoginScreenWithTheError() throws Exception {
        // A stored password other than PASSWORD makes the server reject the automatic re-login.
        Activity launcher = launch("an old password");
        Device.await(() -> shadowOf(launcher).peekNextStartedActivity() != null);

        Activity login = AppStart.next(launcher);
        assertEquals(LoginActivity.class, login.getClass());
        assertEquals(login.getString(R.string.login_wrong_password), text(login, R.id.error));
    }
}
