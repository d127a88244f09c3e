/*
 * Opens a TCP socket to the given InetAddress on the Internet server's fixed PORT and returns its
 * output stream.
 */
package com.brarerel.connection.client;

import com.brarerel.connection.server.InternetServerConnection;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class InternetClientConnection extends ClientConnection {

    @Override
    protected OutputStream open(Object server) throws IOException {
        return new Socket((InetAddress) server, InternetServerConnection.PORT).getOutputStream();
    }
}
