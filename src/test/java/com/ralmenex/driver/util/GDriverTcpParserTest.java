/*
 * Checks GDriverTcpParser.parseTcpNotification, which turns JSON text into a Bundle of strings.
 * For new_order, numbers become text, and null or missing fields become "0" or "". Other events
 * keep the fields their screens read, and text that is not JSON gives an empty Bundle. Robolectric
 * runs it because Bundle is an Android class.
 */
package com.ralmenex.driver.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GDriverTcpParserTest {

    @Test
    public void aNewOrderGetsItsFieldsWithDefaultsForNulls() {
        // id 15 is a number and is expected back as "15". The null lon_from and the missing lat_to
        // both give "0", and the missing p_image gives "".
        Bundle order = GDriverTcpParser.parseTcpNotification("{\"event\":\"new_order\",\"id\":15,\"name\":\"Bob\",\"phone\":\"7900\","
                + "\"from_\":\"1 Main Street\",\"to_\":null,\"lat_from\":55.75,\"lon_from\":null,\"time_plan\":1700000000}");

        assertEquals("new_order", order.getString("event"));
        assertEquals("15", order.getString("id"));
        assertEquals("1 Main Street", order.getString("from_"));
        assertEquals("55.75", order.getString("lat_from"));
        assertEquals("0", order.getString("lon_from"));
        assertEquals("0", order.getString("lat_to"));
        assertEquals("1700000000", order.getString("time_plan"));
        assertEquals("", order.getString("p_image"));
    }

    @Test
    public void theOtherEventsKeepWhatTheirScreensRead() {
        // An id given as the string "15" comes back unchanged, and the missing time_plan and
        // time_reject default to "0".
        Bundle rejected = GDriverTcpParser.parseTcpNotification("{\"event\":\"rejected_order\",\"id\":\"15\",\"name\":\"Bob\"}");
        assertEquals("15", rejected.getString("id"));
        assertEquals("0", rejected.getString("time_plan"));
        assertEquals("0", rejected.getString("time_reject"));

        Bundle upcoming = GDriverTcpParser.parseTcpNotification("{\"event\":\"upcoming_order\",\"order\":{\"address_from\":\"A\"}}");
        // The missing user gives "{}", and the order object is kept as its own JSON text.
        assertEquals("{}", upcoming.getString("user"));
        assertEquals("{\"address_from\":\"A\"}", upcoming.getString("order"));

        String notice = "{\"event\":\"custom_notification\",\"title\":\"Hi\"}";
        // For custom_notification, the whole input text is kept under notification.
        assertEquals(notice, GDriverTcpParser.parseTcpNotification(notice).getString("notification"));
    }

    @Test
    public void unreadableTextGivesAnEmptyBundle() {
        assertTrue(GDriverTcpParser.parseTcpNotification("not json").isEmpty());
    }
}
