/*
 * Checks packet classes without a server. Formatting helpers are called directly, a proxy socket
 * captures the bytes a packet writes, and answered feeds a reply to a packet and reads back what
 * its handler recorded.
 */
package com.bravaro.ips.packets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bravaro.ips.BravaroIpsClient;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.Inflater;

import naga.NIOSocket;

import org.junit.Test;

public class PacketsTest {
    private final List<String> results = new ArrayList<>();
    private final BravaroIpsClient.PacketHandler handler = new BravaroIpsClient.PacketHandler() {
        @Override
        public void onSuccess(String serverAnswer) {
            results.add("success");
        }

        @Override
        public void onFailure(String serverAnswer, Packet.Error error, Exception exception) {
            results.add("failure " + error);
        }
    };

    /**
     * serverAnswered is called while holding the packet's own monitor, and then returnResult runs
     * the handler. The newest entry in results is removed and returned, so each call leaves the
     * list as it found it.
     */
    private String answered(Packet packet, String answer) {
        synchronized (packet) {
            packet.serverAnswered(answer);
        }
        packet.returnResult();
        return results.remove(results.size() - 1);
    }

    @Test
    public void dataFormatsCoordinatesAndDatesAndSendsNaForWhatIsMissing() {
        Date date = new Date(1700000000000L);
        // 55.75 becomes 55 degrees 45.0000 minutes N. -37.5 becomes 037 degrees 30.0000 minutes W,
        // since longitude takes three degree digits.
        assertEquals("141123;221320;5545.0000;N;03730.0000;W;40;90;150;7", Data.getFormattedMainData(date, 55.75, -37.5, 40, 90, 150, 7));
        assertEquals("NA;NA;NA;NA;NA;NA;NA;NA;NA;NA", Data.getFormattedMainData(null, null, null, null, null, null, null));
        // substring(6, 30) skips the NA date and time. 179.99999833 is 179 degrees and 59.9998998
        // minutes, rounded to 59.9999, so it does not roll over to 180.
        assertEquals("0130.0000;S;17959.9999;E", Data.getFormattedMainData(null, -1.5, 179.99999833, null, null, null, null).substring(6, 30));
        // A missing value is written as NA, a null inside the array as null, and an empty
        // parameter array leaves an empty last field.
        assertEquals("1.2;3;NA;12.5,null;NA;", Data.getFormattedAdditionalData(1.2, 3, null, new Double[] {12.5, null}, null, new String[0]));
    }

    @Test
    public void aCompressedPacketIsOneDeflatedFrameBehindItsSize() throws Exception {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // The proxy answers any call on the socket by writing its first argument, taken as the
        // frame bytes, and returning true.
        NIOSocket socket = (NIOSocket) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {NIOSocket.class},
                (proxy, method, args) -> {
                    written.write((byte[]) args[0]);
                    return true;
                });
        new Message(socket, handler, "hello hello hello", true).run();

        byte[] frame = written.toByteArray();
        // The frame is a 0xFF marker, then the body length in two little-endian bytes, then the
        // deflated body.
        assertEquals(0xFF, frame[0] & 0xFF);
        assertEquals(frame.length - 3, (frame[1] & 0xFF) | (frame[2] & 0xFF) << 8);
        Inflater inflater = new Inflater();
        inflater.setInput(frame, 3, frame.length - 3);
        byte[] body = new byte[100];
        assertEquals("#M#hello hello hello", new String(body, 0, inflater.inflate(body), StandardCharsets.UTF_8));
    }

    @Test
    public void answersAreLookedUpAmongTheKnownErrors() {
        assertEquals(Packet.Error.LOGIN_CONNECTION_REJECTED, Packet.Error.getErrorByServerAnswer("#AL#0"));
        assertEquals(Packet.Error.DATA_ERROR_GETTING_ADC, Packet.Error.getErrorByServerAnswer("#AD#14"));
        // An unknown code and a null answer both give no error.
        assertNull(Packet.Error.getErrorByServerAnswer("#AD#99"));
        assertNull(Packet.Error.getErrorByServerAnswer(null));
        assertEquals("failure " + Packet.Error.SHORT_DATA_INCORRECT_TIME, answered(new ShortData(null, handler, null, null, null, null, null, null, null, false), "#ASD#0"));
    }

    @Test
    public void aBlackBoxSucceedsOnItsCountAndAnImageBlockOnItsNumber() {
        // A black box built with 3 entries succeeds on #AB#3 and fails with no known error on
        // #AB#2. An image block succeeds with 1 before the semicolon and fails with 0. A null
        // socket is enough because nothing is sent.
        assertEquals("success", answered(new BlackBox(null, handler, "a|b|c", 3, false), "#AB#3"));
        assertEquals("failure null", answered(new BlackBox(null, handler, "a|b|c", 3, false), "#AB#2"));
        assertEquals("success", answered(new Image(null, handler, new byte[1], "", 1, false), "#AI#1;1"));
        assertEquals("failure null", answered(new Image(null, handler, new byte[1], "", 1, false), "#AI#0;1"));
        assertEquals("success", answered(new Ping(null, handler), "#AP#"));
    }
}
