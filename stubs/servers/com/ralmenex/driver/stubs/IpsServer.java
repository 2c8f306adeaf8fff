package com.ralmenex.driver.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the tracking (IPS) server, on 127.0.0.1: a small working replacement of the
 * com.bravaro.ips protocol as its packet classes write it. A packet is a line "#T#data\r\n" or a
 * compressed frame (0xFF, little-endian body size, deflated "#T#data"); an image block's bytes
 * follow its line. Each packet is checked field by field and answered "#AT#..." as the client
 * expects; before a login only L is served. Accepted positions, messages and images are kept.
 */
public class IpsServer extends LoopbackServer {
    /** An accepted position, in decimal degrees. */
    public static class Position {
        public final String uid;
        public final Date time;
        public final Double lat;
        public final Double lon;
        public final Integer speed;

        Position(String uid, Date time, Double lat, Double lon, Integer speed) {
            this.uid = uid;
            this.time = time;
            this.lat = lat;
            this.lon = lon;
            this.speed = speed;
        }
    }

    private static final Pattern INTEGER = Pattern.compile("-?\\d+");
    private static final Pattern DECIMAL = Pattern.compile("-?\\d+(\\.\\d+)?");
    private static final Pattern PARAMETER = Pattern.compile("[^:,]+:(1:-?\\d+|2:-?\\d+(\\.\\d+)?|3:.*)");

    private final Map<String, String> units = new ConcurrentHashMap<String, String>();
    public final List<Position> positions = Collections.synchronizedList(new ArrayList<Position>());
    public final List<String> messages = Collections.synchronizedList(new ArrayList<String>());
    /** Whole images by name, once their last block is in. */
    public final Map<String, byte[]> images = new ConcurrentHashMap<String, byte[]>();

    public IpsServer() throws IOException {
        super("ips");
    }

    /** A unit that may log in; "NA" is the password of a unit that has none. */
    public void addUnit(String uid, String password) {
        units.put(uid, password);
    }

    /** Sends a text message to the unit's connection ("#M#text"); false if it is not connected. */
    public boolean sendMessage(String uid, String text) {
        Socket socket = connections.get(uid);
        try {
            if (socket != null) {
                answer(socket, "#M#" + text);
                return true;
            }
        } catch (IOException ignored) {
        }
        return false;
    }

    @Override
    protected void serve(Socket socket) throws IOException, DataFormatException {
        String uid = null;
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        while (true) {
            String packet = readPacket(in);
            int typeEnd = packet.indexOf('#', 1);
            if (!packet.startsWith("#") || typeEnd < 0) {
                continue;
            }
            String type = packet.substring(1, typeEnd);
            String data = packet.substring(typeEnd + 1);
            if (type.equals("L")) {
                String[] login = data.split(";", -1);
                String password = units.get(login[0]);
                String result = password == null ? "0" : login.length == 2 && password.equals(login[1]) ? "1" : "01";
                if (result.equals("1")) {
                    uid = login[0];
                    connections.put(uid, socket);
                }
                answer(socket, "#AL#" + result);
            } else if (uid == null) {
                return;
            } else if (type.equals("I")) {
                receiveImageBlock(socket, in, data, image);
            } else {
                String result = result(uid, type, data);
                if (result != null) {
                    answer(socket, "#A" + type + "#" + result);
                }
            }
        }
    }

    /** The answer's text after "#AT#", or null for a type this server does not know. */
    private String result(String uid, String type, String data) {
        switch (type) {
            case "P":
                return "";
            case "M":
                messages.add(data);
                return "1";
            case "SD":
            case "D":
                return check(uid, data.split(";", -1), type.equals("D") ? 16 : 10);
            case "B":
                int accepted = 0;
                for (String message : data.split("\\|")) {
                    String[] fields = message.split(";", -1);
                    if (check(uid, fields, fields.length == 16 ? 16 : 10).equals("1")) {
                        accepted++;
                    }
                }
                return String.valueOf(accepted);
            default:
                return null;
        }
    }

    /** Checks a short (10 fields) or full (16 fields) data message and keeps its position when it passes. */
    private String check(String uid, String[] fields, int count) {
        if (fields.length != count) {
            return "-1";
        }
        Date time;
        try {
            time = date(fields[0], fields[1]);
        } catch (ParseException e) {
            return "0";
        }
        Double lat = coordinate(fields[2], fields[3], 2, "N", "S", 90);
        Double lon = coordinate(fields[4], fields[5], 3, "E", "W", 180);
        if ((lat == null) != fields[2].equals("NA") || (lon == null) != fields[4].equals("NA")) {
            return "10";
        }
        if (!optional(fields[6], INTEGER) || !optional(fields[7], INTEGER) || !optional(fields[8], INTEGER)) {
            return "11";
        }
        if (!optional(fields[9], INTEGER)) {
            return "12";
        }
        if (count == 16) {
            if (!optional(fields[10], DECIMAL)) {
                return "12";
            }
            if (!optional(fields[11], INTEGER) || !optional(fields[12], INTEGER)) {
                return "13";
            }
            if (!list(fields[13], DECIMAL)) {
                return "14";
            }
            if (!list(fields[15], PARAMETER)) {
                return "15";
            }
        }
        positions.add(new Position(uid, time, lat, lon, fields[6].equals("NA") ? null : Integer.valueOf(fields[6])));
        return "1";
    }

    private static Date date(String date, String time) throws ParseException {
        if (date.equals("NA") && time.equals("NA")) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("ddMMyyHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        if (date.length() != 6 || time.length() != 6) {
            throw new ParseException(date + time, 0);
        }
        return format.parse(date + time);
    }

    /** Degrees and minutes ("5545.0000", "N") in decimal degrees; null for "NA;NA" and for anything malformed. */
    private static Double coordinate(String value, String hemisphere, int degreeDigits, String positive, String negative, int limit) {
        if (!value.matches("\\d{" + degreeDigits + "}\\d{2}\\.\\d+") || !(hemisphere.equals(positive) || hemisphere.equals(negative))) {
            return null;
        }
        int degrees = Integer.parseInt(value.substring(0, degreeDigits));
        double minutes = Double.parseDouble(value.substring(degreeDigits));
        double result = degrees + minutes / 60;
        if (minutes >= 60 || result > limit) {
            return null;
        }
        return hemisphere.equals(negative) ? -result : result;
    }

    private static boolean optional(String value, Pattern pattern) {
        return value.equals("NA") || pattern.matcher(value).matches();
    }

    private static boolean list(String value, Pattern pattern) {
        if (value.equals("NA") || value.isEmpty()) {
            return true;
        }
        for (String element : value.split(",", -1)) {
            if (!pattern.matcher(element).matches()) {
                return false;
            }
        }
        return true;
    }

    /**
     * An image block: "length;block;last block;date;time;name" and then the block's bytes. Each
     * block is confirmed "#AI#block;1"; after the last one, "#AI#1" says the image is whole.
     */
    private void receiveImageBlock(Socket socket, DataInputStream in, String data, ByteArrayOutputStream image) throws IOException {
        String[] fields = data.split(";", 6);
        byte[] block = new byte[Integer.parseInt(fields[0])];
        in.readFully(block);
        int number = Integer.parseInt(fields[1]);
        if (number == 0) {
            image.reset();
        }
        image.write(block);
        answer(socket, "#AI#" + number + ";1");
        if (number == Integer.parseInt(fields[2])) {
            images.put(fields[5], image.toByteArray());
            try {
                // The client reads the block's answer before it waits for the whole-image one.
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            answer(socket, "#AI#1");
        }
    }

    /** A plain packet up to its "\r\n", or a compressed frame inflated. */
    private static String readPacket(DataInputStream in) throws IOException, DataFormatException {
        int first = in.readUnsignedByte();
        if (first == 0xFF) {
            int size = in.readUnsignedByte() | in.readUnsignedByte() << 8;
            byte[] body = new byte[size];
            in.readFully(body);
            Inflater inflater = new Inflater();
            inflater.setInput(body);
            ByteArrayOutputStream inflated = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && inflater.needsInput()) {
                    throw new DataFormatException("truncated frame");
                }
                inflated.write(buffer, 0, count);
            }
            inflater.end();
            return inflated.toString("UTF-8");
        }
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int previous = -1;
        int c = first;
        while (!(previous == '\r' && c == '\n')) {
            line.write(c);
            previous = c;
            c = read(in);
        }
        byte[] bytes = line.toByteArray();
        return new String(bytes, 0, bytes.length - 1, StandardCharsets.UTF_8);
    }

    private static int read(InputStream in) throws IOException {
        int c = in.read();
        if (c < 0) {
            throw new EOFException();
        }
        return c;
    }

    private static void answer(Socket socket, String answer) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write((answer + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
