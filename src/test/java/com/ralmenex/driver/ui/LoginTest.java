/*
 * Covers the login screen's success path, its wrong-password path and a login answered after the
 * activity was sent to the background. On success, MainActivity must start with the server's
 * answer as loginResultKey, and the login screen must finish. The user name and an encrypted
 * password must also be stored. A wrong password shows its message and stores nothing.
 */
package com.ralmenex.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.ralmenex.driver.Constants;
import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;
import com.ralmenex.driver.stubs.Device;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class LoginTest extends StandInTest {

    @Test
    public void aGoodLoginStoresTheUserAndOpensTheMainScreen() throws Exception {
        LoginActivity screen = signIn(LOGIN, PASSWORD);

        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(driver.sid, new JSONObject(main.getStringExtra("loginResultKey")).getString("sid"));
        assertTrue(screen.isFinishing());
        assertEquals(LOGIN, prefs("driverSharedPreferences").getString("userKey", ""));
        String hash = prefs("driverSharedPreferences").getString("hashKey", "");
        // The stored hash must differ from the plain password yet decrypt back to it with
        // Constants.decrypt keyed on Device.IMEI.
        assertNotEquals(PASSWORD, hash);
        assertEquals(PASSWORD, Constants.decrypt(hash, Device.IMEI));
    }

    @Test
    public void aGoodLoginAnsweredAfterTheAppWentToTheBackgroundStillOpensTheMainScreen() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity screen = controller.get();
        ((EditText) screen.findViewById(R.id.login)).setText(LOGIN);
        ((EditText) screen.findViewById(R.id.password)).setText(PASSWORD);
        // The server answers only once the screen's state is saved.
        synchronized (dispatch) {
            // The tap and the pause, save and stop steps all run while the dispatch lock is held.
            // The answer can only be handled once this block exits.
            tap(screen.findViewById(R.id.container), screen.getString(R.string.login_proceed));
            controller.pause().saveInstanceState(new Bundle()).stop();
        }
        // Even though the answer arrives after onSaveInstanceState, the main screen must still
        // start and the login screen must finish.
        Device.await(() -> shadowOf(screen).peekNextStartedActivity() != null);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aWrongPasswordShowsItsMessage() {
        LoginActivity screen = signIn(LOGIN, "wrong");

        assertEquals(screen.getString(R.string.login_wrong_password), text(screen, R.id.error));
        // An empty userKey after a rejected login shows that no user was stored.
        assertEquals("", prefs("driverSharedPreferences").getString("userKey", ""));
    }
}
