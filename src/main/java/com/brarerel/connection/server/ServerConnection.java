/*
 * createServer starts a single accept thread. That thread opens the socket through the subclass's
 * listen, then loops accepting clients. Each client gets its own reader thread, which first
 * reports the connection and then deserializes models until its stream fails. Every report is
 * posted to the main looper and goes to the facade's listener at delivery time. destroyServer
 * interrupts the thread and closes the socket. A null acceptThread means no server exists.
 */
package com.brarerel.connection.server;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.brarerel.connection.exception.ServerAlreadyCreatedException;
import com.brarerel.connection.exception.ServerIsNotCreated;
import com.brarerel.facade.MtdsFacade;
import com.brarerel.model.AbstractSendingObjectModel;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Accepts clients and reads their models on background threads; the facade's listener hears of both on
 * the main thread. TCP unless overridden.
 */
public abstract class ServerConnection {

    private Thread acceptThread;
    /**
     * Volatile because the accept thread writes it and destroyServer reads and closes it from the
     * caller's thread.
     */
    private volatile Closeable serverSocket;

    /** Opens the listening socket; runs on the accepting thread. */
    protected abstract Closeable listen(Context context) throws IOException;

    protected Closeable accept(Closeable serverSocket) throws IOException {
        return ((ServerSocket) serverSocket).accept();
    }

    protected InputStream inputOf(Closeable clientSocket) throws IOException {
        return ((Socket) clientSocket).getInputStream();
    }

    public void createServer(final Context context) throws ServerAlreadyCreatedException {
        // destroyServer nulls acceptThread, so the same object can create a server again
        // afterwards.
        if (acceptThread != null) {
            throw new ServerAlreadyCreatedException();
        }
        acceptThread = new Thread() {
            @Override
            public void run() {
                try {
                    // serverSocket stays null until listen returns; the Bluetooth listen can wait
                    // for a long time.
                    serverSocket = listen(context);
                    while (true) {
                        // accept blocks; read only starts a thread and returns, so the loop goes
                        // straight back to accepting.
                        read(accept(serverSocket));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        acceptThread.start();
    }

    public void destroyServer() throws ServerIsNotCreated {
        if (acceptThread == null) {
            throw new ServerIsNotCreated();
        }
        // Interrupting does not unblock a plain ServerSocket.accept; closing the socket below
        // does.
        acceptThread.interrupt();
        acceptThread = null;
        try {
            // Null when listen has not returned yet.
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        serverSocket = null;
    }

    private void read(final Closeable clientSocket) {
        new Thread() {
            @Override
            public void run() {
                // A null model marks this post as a connection report.
                notifyListener(clientSocket, null);
                try {
                    // The constructor reads the header that the client flushes right after
                    // connecting.
                    ObjectInputStream input = new ObjectInputStream(inputOf(clientSocket));
                    while (true) {
                        notifyListener(null, (AbstractSendingObjectModel) input.readObject());
                    }
                } catch (IOException | ClassNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void notifyListener(final Closeable clientSocket, final AbstractSendingObjectModel model) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Read when the post runs, so it must be set before clients connect, and a later
                // change also affects posts that are already queued.
                IServerConnectionListener listener = MtdsFacade.getInstance().getServerConnectionListener();
                if (model == null) {
                    listener.clientConnected(clientSocket);
                } else {
                    listener.acceptMessage(model);
                }
            }
        });
    }
}
