/*
 * Registers itself for device-found broadcasts and then starts the adapter's discovery; each
 * broadcast passes its BluetoothDevice to the listener. The discovering flag makes stopDiscovering
 * do nothing unless a start is pending, so a second stop does not unregister twice.
 */
package com.brarerel.connection.client.discover;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Finds nearby Bluetooth devices; each one goes to the listener. */
public class BluetoothDiscover extends BroadcastReceiver implements IClientDiscover {

    private IDiscoverListener discoverListener;
    private boolean discovering;

    @Override
    public void setDiscoverListener(IDiscoverListener listener) {
        discoverListener = listener;
    }

    @Override
    public void startDiscovering(Context context) {
        // The receiver is registered before discovery starts, so no found broadcast is missed.
        context.registerReceiver(this, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        discovering = true;
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
    }

    @Override
    public void stopDiscovering(Context context) {
        if (discovering) {
            discovering = false;
            BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Precondition: setDiscoverListener was called before startDiscovering.
        discoverListener.onClientFound(intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
    }
}
