/*
 * Builds the text frames that the client writes to a naga NIO socket and routes the server's reply
 * to a handler. Each instance holds a type code and a data string; run() formats them as
 * "#type#data\r\n", optionally deflates them behind a three-byte header, and then writes any
 * attached bytes. When a reply arrives, serverAnswered() stores it and returnResult() compares it
 * with "#A<type>#1" to call onSuccess or onFailure. The compressor, output stream, header and
 * buffer are static, so every packet shares them.
 */
package com.bravaro.ips.packets;

import com.bravaro.ips.BravaroIpsClient;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.Deflater;

import naga.NIOSocket;

/**
 * Packet is a base class for all packets supported by BRAVARO IPS
 */
public class Packet implements Runnable {

    /**
     * Reply prefix filled with the packet type, so "SD" gives "#ASD#"; SUCCESS_ANSWER and the
     * Error codes append to it.
     */
    protected static final String ANSWER_STARTS_WITH = "#A%s#";
    public static final String SUCCESS_ANSWER = ANSWER_STARTS_WITH + "1";
    public static final String PACKET_END = "\r\n";
    public static final String packetDataSeparator = ";";
    public static final String packetNull = "NA";
    public static final String SEPARATOR = "#";
    private static final SimpleDateFormat formatter;
    private static final String datePattern = "ddMMyy";
    private static final String timePattern = "HHmmss";
    /**
     * Deflater, output stream, header template and buffer are shared by every packet and reused by
     * compress(), which resets the stream and the deflater on each call.
     */
    private static Deflater deflater = new Deflater();
    private static ByteArrayOutputStream byteArray;
    private static byte[] header;
    private static byte[] buffer;
    /**
     * Frame layout is separator, type, separator, data, CRLF; type "P" with empty data gives
     * "#P#\r\n".
     */
    private static final String PACKET = SEPARATOR + "%s" + SEPARATOR + "%s" + PACKET_END;
    static {
        deflater.setLevel(8);
        deflater.setStrategy(Deflater.DEFAULT_STRATEGY);
        byteArray = new ByteArrayOutputStream();
        // Header: 0xff marker followed by the little-endian size of the compressed body
        ByteBuffer byteBufferHeader = ByteBuffer.allocate(3);
        byteBufferHeader.order(ByteOrder.LITTLE_ENDIAN);
        byteBufferHeader.put((byte)0xff);
        // Zero placeholder for the size; compress() overwrites bytes 1 and 2 of its own copy.
        byteBufferHeader.putShort((short)0);
        header = byteBufferHeader.array();
        buffer = new byte[8 * 1024];
        formatter = new SimpleDateFormat();
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    protected String serverAnswer;
    private BravaroIpsClient.PacketHandler handler;
    private boolean useCompression;
    private String packetType;
    private String data;
    private NIOSocket socket;
    private byte[] attachedData;

    public Packet(NIOSocket socket, BravaroIpsClient.PacketHandler handler, String packetType, String data, boolean useCompression) {
        this(socket, handler, packetType, data, useCompression, null);
    }

    public Packet(NIOSocket socket, BravaroIpsClient.PacketHandler handler, String packetType, String data, boolean useCompression, byte[] attachedData) {
        this.socket = socket;
        this.handler = handler;
        this.packetType = packetType;
        this.data = data;
        this.useCompression = useCompression;
        this.attachedData = attachedData;
    }

    @Override
    public void run() {
        // When compressing, the CRLF terminator is removed before deflating, and the header's size
        // field gives the length of what follows.
        socket.write(useCompression ?
                        compress(String.format(PACKET, packetType, data).replace(PACKET_END, "").getBytes(Charset.forName("UTF-8"))) :
                        String.format(PACKET, packetType, data).getBytes(Charset.forName("UTF-8"))
        );
        // Attached bytes go out raw after the frame and are never compressed.
        if (attachedData != null) {
            socket.write(attachedData);
        }
    }

    private static byte[] compress(byte[] originalBytes) {
        // Clearing the shared stream first keeps the previous packet's bytes out of this result;
        // the header is written before any deflated output so that indices 1 and 2 hold the size.
        byteArray.reset();
        byteArray.write(header, 0, header.length);
        deflater.setInput(originalBytes);
        deflater.finish();
        int byteCount;
        // Each deflate() call fills at most the 8 KB buffer, so the loop runs until finish() has
        // flushed all input.
        while (!deflater.finished()) {
            byteCount = deflater.deflate(buffer);
            byteArray.write(buffer, 0, byteCount);
        }
        // Resetting lets the next call start a fresh deflate stream with the same level and
        // strategy.
        deflater.reset();
        byte[] result = byteArray.toByteArray();
        // Size counts only the deflated bytes and is stored low byte first; 300 bytes gives 0x2C
        // then 0x01. Only the low 16 bits are kept.
        int size = result.length - header.length;
        result[1] = (byte) (size & 0xFF);
        result[2] = (byte) ((size >> 8) & 0xFF);
        return result;
    }

    public NIOSocket getSocket() {
        return socket;
    }

    public String getAnswerStartsWith() {
        return String.format(ANSWER_STARTS_WITH, packetType);
    }

    protected BravaroIpsClient.PacketHandler getHandler() {
        return handler;
    }

    /**
     * Stores the reply and wakes a thread waiting on this packet.
     */
    public void serverAnswered(String answer) {
        this.serverAnswer = answer;
        notify();
    }

    public boolean hasServerAnswer() {
        return this.serverAnswer != null;
    }

    /**
     * Only an exact match succeeds: for type "SD" the reply must be "#ASD#1"; a null reply counts
     * as failure.
     */
    protected boolean answerIsSuccess() {
        return this.serverAnswer == null ? false : this.serverAnswer.equals(String.format(SUCCESS_ANSWER, packetType));
    }

    /**
     * On failure the Error is looked up from the reply and may be null when no code matches; no
     * exception is passed.
     */
    public void returnResult() {
        if (hasServerAnswer() && answerIsSuccess()) {
            getHandler().onSuccess(serverAnswer);
        } else {
            getHandler().onFailure(serverAnswer, Error.getErrorByServerAnswer(serverAnswer), null);
        }
    }

    /**
     * Connection loss is reported with a null answer, NO_ERROR and the cause.
     */
    public void disconnected(Exception ex) {
        getHandler().onFailure(null, Error.NO_ERROR, ex);
    }

    private static String getFormattedDate(Date date) {
        if (date == null) {
            return packetNull;
        } else {
            // Both formatters share one SimpleDateFormat and switch its pattern, so the lock keeps
            // applyPattern and format from interleaving across threads.
            synchronized (formatter) {
                formatter.applyPattern(datePattern);
                return formatter.format(date);
            }
        }
    }

    private static String getFormattedTime(Date date) {
        if (date == null) {
            return packetNull;
        } else {
            synchronized (formatter) {
                formatter.applyPattern(timePattern);
                return formatter.format(date);
            }
        }
    }

    /**
     * Gives the date and time in UTC joined by ";" as "ddMMyy;HHmmss"; a null date gives "NA;NA".
     */
    public static String getFormattedDateTime(Date date) {
        return getFormattedDate(date) + Packet.packetDataSeparator + getFormattedTime(date);
    }

    /**
     * Maps reply strings to failure kinds; each code is "#A<type>#<n>", so DATA_INCORRECT_TIME
     * matches "#AD#0".
     */
    public enum Error {
        NO_ERROR(SUCCESS_ANSWER),
        LOGIN_CONNECTION_REJECTED(String.format(Error.ERROR, "L", "0")),
        LOGIN_ERROR_CHECKING_PASSWORD(String.format(Error.ERROR, "L", "01")),
        SHORT_DATA_PACKET_STRUCTURE_ERROR(String.format(Error.ERROR, "SD", "-1")),
        SHORT_DATA_INCORRECT_TIME(String.format(Error.ERROR, "SD", "0")),
        SHORT_DATA_ERROR_GETTING_COORDINATES(String.format(Error.ERROR, "SD", "10")),
        SHORT_DATA_ERROR_GETTING_HEIGHT_SPEED_OR_COURSE(String.format(Error.ERROR, "SD", "11")),
        SHORT_DATA_ERROR_GETTING_AMOUNT_OF_SATELLITES(String.format(Error.ERROR, "SD", "12")),
        DATA_PACKET_STRUCTURE_ERROR(String.format(Error.ERROR, "D", "-1")),
        DATA_INCORRECT_TIME(String.format(Error.ERROR, "D", "0")),
        DATA_ERROR_GETTING_COORDINATES(String.format(Error.ERROR, "D", "10")),
        DATA_ERROR_GETTING_HEIGHT_SPEED_OR_COURSE(String.format(Error.ERROR, "D", "11")),
        DATA_ERROR_GETTING_AMOUNT_OF_SATELLITES(String.format(Error.ERROR, "D", "12")),
        DATA_ERROR_GETTING_INPUTS_OR_OUTPUTS(String.format(Error.ERROR, "D", "13")),
        DATA_ERROR_GETTING_ADC(String.format(Error.ERROR, "D", "14")),
        DATA_ERROR_GETTING_ADDITIONAL_PARAMETERS(String.format(Error.ERROR, "D", "15"));

        private static final String ERROR = ANSWER_STARTS_WITH + "%s";
        private String serverAnswer;

        Error(String serverAnswer) {
            this.serverAnswer = serverAnswer;
        }

        /**
         * Linear scan using exact string equality; returns null when nothing matches, including
         * when the answer is null.
         */
        public static Error getErrorByServerAnswer(String serverAnswer) {
            for (Error error : values()) {
                if (error.serverAnswer.equals(serverAnswer)) {
                    return error;
                }
            }
            return null;
        }
    }
}
