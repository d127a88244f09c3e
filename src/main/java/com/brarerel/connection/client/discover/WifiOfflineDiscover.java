/*
 * Browses DNS-SD for the server's service type. Every service found is resolved to a host and
 * port, and only the services that resolve reach the listener. The NsdManager and the current
 * DiscoveryListener are kept from startDiscovering, because stopDiscovering needs that same
 * listener object. The listener field also marks whether discovery is running.
 */
package com.brarerel.connection.client.discover;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import com.brarerel.connection.server.WiFiOfflineServerConnection;

/** Finds the servers announced by NSD; each goes to the listener once resolved. */
public class WifiOfflineDiscover implements IClientDiscover {

    private IDiscoverListener discoverListener;
    private NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;

    @Override
    public void setDiscoverListener(IDiscoverListener listener) {
        discoverListener = listener;
    }

    @Override
    public void startDiscovering(Context context) {
        nsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        // A new listener each time: NSD refuses one that is still being stopped.
        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onServiceFound(NsdServiceInfo serviceInfo) {
                // A new ResolveListener for each service found; a failed resolve is dropped
                // silently, so that service never reaches the listener.
                nsdManager.resolveService(serviceInfo, new NsdManager.ResolveListener() {
                    @Override
                    public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                    }

                    @Override
                    public void onServiceResolved(NsdServiceInfo serviceInfo) {
                        // At this point serviceInfo carries the host and port that
                        // WiFiOfflineClientConnection connects to.
                        discoverListener.onClientFound(serviceInfo);
                    }
                });
            }

            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
            }
        };
        // SERVICE_TYPE has to match the type that WiFiOfflineServerConnection registers, or
        // nothing is found.
        nsdManager.discoverServices(WiFiOfflineServerConnection.SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @Override
    public void stopDiscovering(Context context) {
        // Does nothing if discovery was never started or is already stopped; nulling the field
        // makes a second stop do nothing too.
        if (discoveryListener != null) {
            nsdManager.stopServiceDiscovery(discoveryListener);
            discoveryListener = null;
        }
    }
}
