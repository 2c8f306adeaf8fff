/*
 * Tests the position store in Messages both directly and through LocationHandler. Fixes are
 * written with putLocation or by starting the handler. They are then read back as the newest
 * location, as the flags column, or as the pending-send state.
 */
package com.ralmenex.driver.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.location.Location;

import com.ralmenex.driver.services.location.LocationHandler;
import com.ralmenex.driver.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    /** Later than any fix another test stores, so the newest row is one of these. */
    private static final long BASE = 4_000_000_000_000L;
    private Messages messages;

    @Before
    public void setUp() {
        Device.setUp();
        messages = Messages.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Location fix(double lat, long time, float bearing) {
        Location fix = new Location("gps");
        fix.setLatitude(lat);
        fix.setLongitude(37.61);
        fix.setTime(time);
        fix.setBearing(bearing);
        return fix;
    }

    /**
     * Asserts exactly one row per time, which is how the test shows that a second fix of the same
     * time replaced the first.
     */
    private long flags(long time) {
        try (Cursor cursor = messages.getReadableDatabase().rawQuery("SELECT flags FROM position WHERE time = ?",
                new String[] {String.valueOf(time)})) {
            assertEquals(1, cursor.getCount());
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    @Test
    public void aFixIsStoredWithItsFlagsAndAFixOfTheSameTimeReplacesIt() {
        Location fix = fix(55.75, BASE, 90);
        fix.setSpeed(10);
        messages.putLocation(fix);
        assertEquals(Messages.CONTENT_HAS_POSITION + Messages.STATUS_SENDER_IS_CLIENT + Messages.TYPE_POSITION
                + Messages.CONTENT_HAS_PROVIDER_NAME + Messages.CONTENT_HAS_SPEED + Messages.CONTENT_HAS_BEARING, flags(BASE));
        // Speed is set as 10 m/s and read back as 36, which is 10 × 3.6, so it comes back in km/h.
        assertEquals(36, messages.getLastLocation().getSpeed(), 0);

        messages.putLocation(fix(55.76, BASE, 90));
        Location last = messages.getLastLocation();
        assertEquals(55.76, last.getLatitude(), 0.000001);
        // The replacement has no speed, so CONTENT_HAS_SPEED drops out of the flags.
        assertEquals(Messages.CONTENT_HAS_POSITION + Messages.STATUS_SENDER_IS_CLIENT + Messages.TYPE_POSITION
                + Messages.CONTENT_HAS_PROVIDER_NAME + Messages.CONTENT_HAS_BEARING, flags(BASE));
    }

    @Test
    public void aRemovedFixIsNoLongerToBeSent() {
        messages.putLocation(fix(55.75, BASE + 1000, 90));
        // Removes the newest fix until nothing is pending, which also clears what earlier tests
        // left behind.
        while (messages.hasMessagesForSend()) {
            messages.removeMessage(messages.getLastLocation());
        }
        assertFalse(messages.hasMessagesForSend());
        messages.putLocation(fix(55.75, BASE + 2000, 90));
        assertTrue(messages.hasMessagesForSend());
    }

    private long handle(Location fix) {
        // Delivers the fix in the same "location" extra that platform updates use, runs the
        // handler, and returns the newest stored time.
        RuntimeEnvironment.getApplication().startService(new Intent(RuntimeEnvironment.getApplication(), LocationHandler.class).putExtra("location", fix));
        Device.runServices();
        return messages.getLastLocation().getTime();
    }

    @Test
    public void theHandlerStoresAFixOnlyAfterTimeTurnOrDistance() {
        // Traced with the default 30 s and 50 m. One second later, about 11 m north with a 5
        // degree turn, nothing is stored. A 15 degree turn is stored. 0.001 degree of latitude,
        // about 111 m, is stored. About 11 m after 29 s is not. A fix 30 s after the last stored
        // one is.
        long t = BASE + 100_000;
        assertEquals(t, handle(fix(55.7500, t, 90)));
        assertEquals(t, handle(fix(55.7501, t + 1000, 95)));
        assertEquals(t + 2000, handle(fix(55.7501, t + 2000, 105)));
        assertEquals(t + 3000, handle(fix(55.7511, t + 3000, 105)));
        assertEquals(t + 3000, handle(fix(55.7512, t + 32000, 105)));
        assertEquals(t + 33000, handle(fix(55.7512, t + 33000, 105)));
    }
}
