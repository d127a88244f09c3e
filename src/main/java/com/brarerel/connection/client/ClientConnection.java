/*
 * Keeps at most one connection to a server. connectToServer records the target, then opens it on a
 * new thread through the subclass's open and wraps the stream for Java serialization; after that,
 * sendMessage writes models to it. A recorded server means the connection is in progress or up,
 * and a set output means it is up. A failed open clears both fields, so a later connectToServer
 * may try again.
 */
package com.brarerel.connection.client;

import com.brarerel.connection.exception.ClientAlreadyConnectedException;
import com.brarerel.model.AbstractSendingObjectModel;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

/** Connects to a server on a background thread (callers poll isConnectedToServer) and sends it models. */
public abstract class ClientConnection {

    private volatile Object server;
    private volatile ObjectOutputStream output;

    /** Connects to the server and returns the stream to it; runs on the connecting thread. */
    protected abstract OutputStream open(Object server) throws IOException;

    public void connectToServer(final Object server) throws ClientAlreadyConnectedException {
        // Rejects the call both while connecting and once connected, because server is only
        // cleared by disconnectFromServer.
        if (this.server != null) {
            throw new ClientAlreadyConnectedException();
        }
        this.server = server;
        new Thread() {
            @Override
            public void run() {
                try {
                    ObjectOutputStream stream = new ObjectOutputStream(open(server));
                    // Sends the serialization header at once, because the server's
                    // ObjectInputStream reads it in its constructor.
                    stream.flush();
                    // Assigned only after the header is flushed, so isConnectedToServer turns true
                    // only once the stream is fully ready.
                    output = stream;
                } catch (IOException e) {
                    e.printStackTrace();
                    disconnectFromServer();
                }
            }
        }.start();
    }

    public boolean isConnectedToServer() {
        return output != null;
    }

    public boolean isConnecting() {
        return server != null;
    }

    public void sendMessage(AbstractSendingObjectModel model) throws IOException {
        // Precondition: isConnectedToServer is true; otherwise output is null.
        output.writeObject(model);
        output.flush();
    }

    /**
     * Also called from the connecting thread on failure; clearing server lets connectToServer run
     * again.
     */
    public void disconnectFromServer() {
        server = null;
        try {
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        output = null;
    }
}
