package com.ralmenex.driver.stubs;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the dispatch system's TCP push server (GDriver), on 127.0.0.1. The app writes JSON
 * objects with no separator between them ({"act":"login",...}, {"act":"n_ack",...}); the server
 * ends each of its JSON objects with "\r". A login with a session the dispatch stand-in knows is
 * answered with aLogin; pushes (notification, move_car) go to the connection logged in with that
 * session; each n_ack is recorded.
 */
public class GDriverServer extends LoopbackServer {
    private final Predicate<String> knownSession;
    /** The notification ids the app acknowledged, in order. */
    public final List<String> acknowledged = new ArrayList<String>();

    public GDriverServer(Predicate<String> knownSession) throws IOException {
        super("gdriver");
        this.knownSession = knownSession;
    }

    /** Sends one JSON object to the connection logged in with the session; false if there is none. */
    public boolean send(String session, JSONObject message) {
        Socket socket = session == null ? null : connections.get(session);
        if (socket == null) {
            return false;
        }
        try {
            write(socket, message);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    protected void serve(Socket socket) throws IOException, JSONException {
        Reader in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
        String text;
        while ((text = nextObject(in)) != null) {
            JSONObject message = new JSONObject(text);
            String act = message.optString("act");
            if (act.equals("login") && knownSession.test(message.optString("session"))) {
                connections.put(message.optString("session"), socket);
                write(socket, new JSONObject().put("act", "aLogin"));
            } else if (act.equals("n_ack")) {
                synchronized (acknowledged) {
                    acknowledged.add(message.optString("notificationId"));
                }
            }
        }
    }

    /** Reads one JSON object, found by its balanced braces outside strings; null at the end. */
    private static String nextObject(Reader in) throws IOException {
        StringBuilder object = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        boolean escaped = false;
        int c;
        while ((c = in.read()) != -1) {
            if (depth == 0 && c != '{') {
                continue;
            }
            object.append((char) c);
            if (inString) {
                if (escaped) {
                    escaped = false;
                } else if (c == '\\') {
                    escaped = true;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return object.toString();
            }
        }
        return null;
    }

    private static void write(Socket socket, JSONObject message) throws IOException {
        OutputStream out = socket.getOutputStream();
        synchronized (socket) {
            out.write((message.toString() + "\r").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }
}
