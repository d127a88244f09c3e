/*
 * TCP server on fixed port 6543, the port that InternetClientConnection dials; accept and read use
 * the base class's defaults.
 */
package com.brarerel.connection.server;

import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;

public class InternetServerConnection extends ServerConnection {

    public static final int PORT = 6543;

    @Override
    protected Closeable listen(Context context) throws IOException {
        return new ServerSocket(PORT);
    }
}
