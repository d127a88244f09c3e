/*
 * Serves over Bluetooth RFCOMM. listen polls once a second until the adapter is enabled, then
 * opens a server socket under SERVICE_UUID. accept and inputOf replace the base class's TCP casts
 * with Bluetooth socket types; the base class drives all three on its threads.
 */
package com.brarerel.connection.server;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.util.UUID;

/** An RFCOMM server; it waits until Bluetooth is enabled. */
public class BluetoothServerConnection extends ServerConnection {

    /**
     * Clients connect with this same UUID, so both sides must agree on it.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("6d74d5a0-2f0b-4c1e-9a43-5b2c7e0f8d11");

    @Override
    protected Closeable listen(Context context) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        while (!adapter.isEnabled()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // When destroyServer interrupts the sleep, this turns it into an IOException,
                // which ends the accept thread's run.
                throw new InterruptedIOException();
            }
        }
        return adapter.listenUsingRfcommWithServiceRecord("Mtds", SERVICE_UUID);
    }

    @Override
    protected Closeable accept(Closeable serverSocket) throws IOException {
        return ((BluetoothServerSocket) serverSocket).accept();
    }

    @Override
    protected InputStream inputOf(Closeable clientSocket) throws IOException {
        return ((BluetoothSocket) clientSocket).getInputStream();
    }
}
