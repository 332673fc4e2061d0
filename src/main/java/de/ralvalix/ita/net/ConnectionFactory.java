package de.ralvalix.ita.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

/**
 * Opens the client sockets of the library.
 */
public final class ConnectionFactory {

    private static final ConnectionFactory INSTANCE = new ConnectionFactory();

    private ConnectionFactory() {
    }

    public static ConnectionFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Connects to host:port. readTimeout (ms) bounds the connect and each read, 0 waits for ever;
     * linger (ms) is how long close waits for unsent data, a negative value turns it off.
     */
    public Socket openSocket(String host, int port, int readTimeout, int linger)
            throws IOException, NoSuchAlgorithmException, KeyManagementException {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), Math.max(readTimeout, 0));
            socket.setSoTimeout(Math.max(readTimeout, 0));
            if (linger >= 0) {
                socket.setSoLinger(true, (int) ((linger + 999L) / 1000));
            } else {
                socket.setSoLinger(false, 0);
            }
            return socket;
        } catch (IOException e) {
            socket.close();
            throw e;
        }
    }
}
