package com.ralmenex.driver.stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the TCP stand-ins share: a server on 127.0.0.1 at a free port, each connection served on a
 * thread of its own, and the logged-in connections kept by name until they end or the server stops.
 */
abstract class LoopbackServer {
    private final ServerSocket serverSocket;
    protected final Map<String, Socket> connections = new ConcurrentHashMap<String, Socket>();

    LoopbackServer(String name) throws IOException {
        serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> accept(name), name + "-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Whether a connection is logged in with that name (a session, a unit) now. */
    public boolean isLoggedIn(String name) {
        return name != null && connections.containsKey(name);
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : connections.values()) {
            socket.close();
        }
    }

    /** Serves the connection until it ends. */
    protected abstract void serve(Socket socket) throws Exception;

    private void accept(String name) {
        while (!serverSocket.isClosed()) {
            final Socket socket;
            try {
                socket = serverSocket.accept();
            } catch (IOException e) {
                return;
            }
            Thread connection = new Thread(() -> {
                try {
                    serve(socket);
                } catch (Exception e) {
                    // the connection ends
                } finally {
                    for (Map.Entry<String, Socket> entry : connections.entrySet()) {
                        if (entry.getValue() == socket) {
                            connections.remove(entry.getKey(), socket);
                        }
                    }
                    try {
                        socket.close();
                    } catch (IOException ignored) {
                    }
                }
            }, name + "-connection");
            connection.setDaemon(true);
            connection.start();
        }
    }
}
