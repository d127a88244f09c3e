/*
 * Connects by TCP to the host and port of an NSD service that discovery has already resolved, and
 * returns its output stream.
 */
package com.brarerel.connection.client;

import android.net.nsd.NsdServiceInfo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

public class WiFiOfflineClientConnection extends ClientConnection {

    @Override
    protected OutputStream open(Object server) throws IOException {
        NsdServiceInfo serviceInfo = (NsdServiceInfo) server;
        return new Socket(serviceInfo.getHost(), serviceInfo.getPort()).getOutputStream();
    }
}
