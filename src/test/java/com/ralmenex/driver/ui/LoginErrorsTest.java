/*
 * Drives the login screen through signIn against the dispatch server configured by each test, and
 * checks the error text for each failure. The cases are an account bound to another IMEI, a
 * session held by another IMEI, an empty device ID, an HTML page in place of JSON, and any other
 * error code. The last case expects the generic message followed by the raw answer in parentheses.
 */
package com.ralmenex.driver.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.ralmenex.driver.R;
import com.ralmenex.driver.StandInTest;

import org.junit.Test;

/** Each error code of the login answer shows its own message. */
public class LoginErrorsTest extends StandInTest {

    @Test
    public void anAccountTiedToAnotherDeviceIsNotTiedToThisOne() {
        // Registers an account bound to an IMEI that differs from Device.IMEI.
        dispatch.addDriver("other", "pw", "490154203237518");
        LoginActivity screen = signIn("other", "pw");
        assertEquals(screen.getString(R.string.login_not_tied), text(screen, R.id.error));
    }

    @Test
    public void anAccountSignedInOnAnotherDeviceIsInUse() {
        // Giving the driver a live sid bound to another IMEI makes this login collide with an
        // existing session.
        driver.sid = "session of another phone";
        driver.sessionImei = "490154203237518";
        LoginActivity screen = signIn(LOGIN, PASSWORD);
        assertEquals(screen.getString(R.string.login_account_in_use), text(screen, R.id.error));
    }

    @Test
    public void withoutAnImeiTheServerCannotServe() {
        // An empty device ID means the login is sent without a usable IMEI.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("");
        LoginActivity screen = signIn(LOGIN, PASSWORD);
        assertEquals(screen.getString(R.string.login_server_error), text(screen, R.id.error));
    }

    @Test
    public void anErrorPageInsteadOfAnAnswerIsAnUnknownError() {
        dispatch.errorPage = "<html><body>Bad gateway</body></html>";
        LoginActivity screen = signIn(LOGIN, PASSWORD);
        assertEquals(screen.getString(R.string.unknown_error), text(screen, R.id.error));
        // The progress fragment must be gone once the error is shown, so the screen is not left
        // blocked.
        assertNull(screen.getFragmentManager().findFragmentByTag("progress"));
    }

    @Test
    public void anyOtherCodeIsShownWithTheAnswer() {
        // An empty login draws error code 4, which has no message of its own, so the error text
        // must carry the answer's JSON.
        LoginActivity screen = signIn("", PASSWORD);
        String error = text(screen, R.id.error);
        assertTrue(error, error.startsWith(screen.getString(R.string.unknown_error) + " ("));
        assertTrue(error, error.contains("\"error\":4"));
    }
}
