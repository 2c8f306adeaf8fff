/*
 * Runs the client against a local IpsServer and checks each exchange through one event queue. The
 * observer and handler callbacks record text lines, next takes them in order, and the server's own
 * lists show what arrived. Every test gets a fresh server with unit 8800 and password secret plus
 * a client aimed at its port, and both are shut down afterwards.
 */
package com.bravaro.ips;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.bravaro.ips.packets.BlackBoxEntity;
import com.bravaro.ips.packets.Packet;
import com.ralmenex.driver.stubs.IpsServer;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BravaroIpsClientTest {
    /**
     * The queue is a blocking, thread-safe one because callbacks may arrive on other threads while
     * the test waits in next.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    /**
     * A fixed instant, so positions.get(0).time can be compared exactly.
     */
    private final Date date = new Date(1700000000000L);
    private IpsServer ips;
    private BravaroIpsClient client;

    private final BravaroIpsClient.ConnectionObserver observer = new BravaroIpsClient.ConnectionObserver() {
        @Override
        public void onConnected() {
            events.add("connected");
        }

        @Override
        public void onDisconnected(String serverAnswer, Packet.Error error, Exception exception) {
            events.add("disconnected " + error);
        }

        @Override
        public void onMessage(String text) {
            events.add("message " + text);
        }
    };

    private final BravaroIpsClient.PacketHandler handler = new BravaroIpsClient.PacketHandler() {
        @Override
        public void onSuccess(String serverAnswer) {
            events.add("success " + serverAnswer);
        }

        @Override
        public void onFailure(String serverAnswer, Packet.Error error, Exception exception) {
            events.add("failure " + serverAnswer + " " + error);
        }
    };

    private String next() throws InterruptedException {
        // Waits up to 15 seconds, and a missing event fails the test with "no answer" instead of
        // hanging.
        String event = events.poll(15, TimeUnit.SECONDS);
        assertNotNull("no answer", event);
        return event;
    }

    /** The next event that is not the report of a closed connection. */
    private String nextAfterBreaks() throws InterruptedException {
        String event;
        do {
            event = next();
        } while (event.equals("disconnected NO_ERROR") || event.equals("failure null NO_ERROR"));
        return event;
    }

    @Before
    public void startTheServer() throws Exception {
        ips = new IpsServer();
        ips.addUnit("8800", "secret");
        client = new BravaroIpsClient("127.0.0.1", ips.getPort());
    }

    @After
    public void stopTheServer() throws Exception {
        // This closes whichever client a test left in the field, including one a test replaced.
        client.shutDown();
        ips.stop();
    }

    private void connect() throws InterruptedException {
        client.connect("8800", "secret", observer);
        assertEquals("connected", next());
    }

    @Test
    public void everyCallIsAnsweredByTheServer() throws Exception {
        connect();
        assertTrue(client.isConnected());
        client.sendPingPacket(handler);
        // Each call waits for its own answer before the next call, so every event matches the call
        // just made.
        assertEquals("success #AP#", next());
        client.sendShortDataPacket(handler, date, 55.75, 37.5, 40, 90, 150, 7, false);
        assertEquals("success #ASD#1", next());
        // Southern and western coordinates, read back below at positions index 1, show that the
        // signs survive the round trip.
        client.sendShortDataPacket(handler, date, -33.9, -151.2, 0, 0, 0, 0, true);
        assertEquals("success #ASD#1", next());
        client.sendDataPacket(handler, date, 55.75, 37.5, 40, 90, 150, 7, 1.2, 3, 0, new Double[] {12.5, 3.3}, "0A1B",
                new String[] {"fuel:2:45.5"}, true);
        assertEquals("success #AD#1", next());
        // Two short data packets and one data packet, kept in send order.
        assertEquals(3, ips.positions.size());
        assertEquals(-33.9, ips.positions.get(1).lat, 0.0001);
        assertEquals(-151.2, ips.positions.get(1).lon, 0.0001);
        assertEquals(date, ips.positions.get(0).time);

        BlackBoxEntity box = new BlackBoxEntity();
        box.addShortDataMessage(date, 55.7, 37.6, 30, 10, 100, 5);
        box.addDataMessage(date, 55.8, 37.7, 30, 10, 100, 5, null, null, null, null, null, null);
        // An entry with every field null still counts, so the server acknowledges three.
        box.addShortDataMessage(null, null, null, null, null, null, null);
        client.sendBlackBoxPacket(handler, box, false);
        assertEquals("success #AB#3", next());
        client.sendMessagePacket(handler, "Flat tyre", true);
        assertEquals("success #AM#1", next());
        assertEquals("Flat tyre", ips.messages.get(0));

        byte[] image = new byte[2500];
        // The seed keeps the image the same on every run, and the server must rebuild it byte for
        // byte under its file name.
        new Random(7).nextBytes(image);
        client.sendImagePacket(handler, date, image, 1000, "cabin.jpg");
        assertEquals("success #AI#1", next());
        assertArrayEquals(image, ips.images.get("cabin.jpg"));

        // A message sent from the server side reaches onMessage with its #M# prefix.
        assertTrue(ips.sendMessage("8800", "Call the office"));
        assertEquals("message #M#Call the office", next());

        client.reconnect();
        assertEquals("connected", nextAfterBreaks());
        client.sendPingPacket(handler);
        assertEquals("success #AP#", nextAfterBreaks());
        client.disconnect();
        // The server notices the logout on its own schedule, so the test polls every 10 ms for up
        // to 10 seconds.
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (ips.isLoggedIn("8800")) {
            assertTrue("still connected", System.nanoTime() < deadline);
            Thread.sleep(10);
        }
    }

    @Test
    public void aRefusedLoginDisconnectsWithItsError() throws Exception {
        client.connect("8800", "wrong", observer);
        assertEquals("disconnected " + Packet.Error.LOGIN_ERROR_CHECKING_PASSWORD, next());
        // A new client is built because the first was shut down. The unknown unit 7700 gets
        // LOGIN_CONNECTION_REJECTED rather than the password error.
        client.shutDown();
        client = new BravaroIpsClient("127.0.0.1", ips.getPort());
        client.connect("7700", "secret", observer);
        assertEquals("disconnected " + Packet.Error.LOGIN_CONNECTION_REJECTED, nextAfterBreaks());
    }

    @Test
    public void aHostThatCannotBeFoundIsReportedAsADisconnection() throws Exception {
        // The .invalid top-level domain never resolves, so the connection fails before any packet
        // and is reported as a disconnection with NO_ERROR.
        client = new BravaroIpsClient("tracker.invalid", ips.getPort());
        client.connect("8800", "secret", observer);
        assertEquals("disconnected NO_ERROR", next());
    }

    @Test
    public void aMalformedFieldIsAnsweredWithItsError() throws Exception {
        connect();
        // Latitude 95 lies outside -90..90. The server answers with code 10, which maps to the
        // coordinates error.
        client.sendShortDataPacket(handler, date, 95.0, 37.5, 40, 90, 150, 7, false);
        assertEquals("failure #ASD#10 " + Packet.Error.SHORT_DATA_ERROR_GETTING_COORDINATES, next());
        // A parameter without the colon-separated parts seen in fuel:2:45.5 gives code 15.
        client.sendDataPacket(handler, date, 55.75, 37.5, 40, 90, 150, 7, null, null, null, null, null, new String[] {"fuel"}, false);
        assertEquals("failure #AD#15 " + Packet.Error.DATA_ERROR_GETTING_ADDITIONAL_PARAMETERS, next());
        // Neither rejected packet adds a position.
        assertTrue(ips.positions.isEmpty());
    }
}
