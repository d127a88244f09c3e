/*
 * listen binds a TCP server socket on port 0, so the system picks a free port. It then registers
 * an NSD service of SERVICE_TYPE on that port, which is how WifiOfflineDiscover finds it.
 * destroyServer also unregisters the service.
 */
package com.brarerel.connection.server;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.brarerel.connection.exception.ServerIsNotCreated;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;

/** A TCP server on a free port of the local network, announced by NSD. */
public class WiFiOfflineServerConnection extends ServerConnection implements NsdManager.RegistrationListener {

    /**
     * The DNS-SD type that clients browse for; WifiOfflineDiscover uses this same constant.
     */
    public static final String SERVICE_TYPE = "_mtds._tcp.";

    private NsdManager nsdManager;

    @Override
    protected Closeable listen(Context context) throws IOException {
        ServerSocket serverSocket = new ServerSocket(0);
        NsdServiceInfo serviceInfo = new NsdServiceInfo();
        serviceInfo.setServiceName("Mtds");
        serviceInfo.setServiceType(SERVICE_TYPE);
        // The port the system chose, for example 40123; clients learn it only from the NSD record.
        serviceInfo.setPort(serverSocket.getLocalPort());
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // This object is the registration listener, and the same object is needed again for
        // unregisterService.
        nsdManager.registerService(serviceInfo, NsdManager.PROTOCOL_DNS_SD, this);
        return serverSocket;
    }

    @Override
    public void destroyServer() throws ServerIsNotCreated {
        // Runs first, so when it throws ServerIsNotCreated nothing is unregistered.
        super.destroyServer();
        // Null when listen never ran, or when the service was already unregistered.
        if (nsdManager != null) {
            nsdManager.unregisterService(this);
            nsdManager = null;
        }
    }

    @Override
    public void onRegistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public void onUnregistrationFailed(NsdServiceInfo serviceInfo, int errorCode) {
    }

    @Override
    public void onServiceRegistered(NsdServiceInfo serviceInfo) {
    }

    @Override
    public void onServiceUnregistered(NsdServiceInfo serviceInfo) {
    }
}
