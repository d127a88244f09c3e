/*
 * Opens a Bluetooth RFCOMM socket to the chosen device under the server's service UUID and hands
 * its output stream to the client.
 */
package com.brarerel.connection.client;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.brarerel.connection.server.BluetoothServerConnection;

import java.io.IOException;
import java.io.OutputStream;

public class BluetoothClientConnection extends ClientConnection {

    @Override
    protected OutputStream open(Object server) throws IOException {
        BluetoothSocket socket = ((BluetoothDevice) server)
                .createRfcommSocketToServiceRecord(BluetoothServerConnection.SERVICE_UUID);
        // Blocks until it is connected or throws; this runs on the connecting thread, where a
        // failure ends in disconnectFromServer.
        socket.connect();
        return socket.getOutputStream();
    }
}
