/*
 * A process-wide singleton that holds the current connection kind plus one ClientConnection and
 * one ServerConnection of that kind. setConnectionType always replaces both together. Screens
 * reach the client and server through it, and ServerConnection fetches the listener from it on the
 * main thread when it delivers reports. createServer passes the stored Context to listen, so
 * getInstance(Context) must run before createServer.
 */
package com.brarerel.facade;

import android.content.Context;

import com.brarerel.connection.client.BluetoothClientConnection;
import com.brarerel.connection.client.ClientConnection;
import com.brarerel.connection.client.InternetClientConnection;
import com.brarerel.connection.client.WiFiOfflineClientConnection;
import com.brarerel.connection.exception.ClientAlreadyConnectedException;
import com.brarerel.connection.exception.ServerAlreadyCreatedException;
import com.brarerel.connection.server.BluetoothServerConnection;
import com.brarerel.connection.server.IServerConnectionListener;
import com.brarerel.connection.server.InternetServerConnection;
import com.brarerel.connection.server.ServerConnection;
import com.brarerel.connection.server.WiFiOfflineServerConnection;
import com.brarerel.model.AbstractSendingObjectModel;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * What the screens and the app share: the chosen kind's connections, the server's listener and the
 * activity that the screens hand over to.
 */
public class MtdsFacade {

    /** Connection kinds, in the order that the settings screen lists them. */
    public static final int BLUETOOTH = 0;
    public static final int WIFI_OFFLINE = 1;
    public static final int INTERNET = 2;

    /**
     * Created lazily under getInstance's lock.
     */
    private static MtdsFacade instance;

    /**
     * Holds the application context, not the caller's, so the singleton keeps no screen alive.
     */
    private Context context;
    private int connectionType;
    private ClientConnection clientConnection;
    private ServerConnection serverConnection;
    private IServerConnectionListener serverConnectionListener;
    private Class<?> returnActivity;
    private boolean isLeader;

    private MtdsFacade() {
        // Internet is used until the settings screen picks another kind.
        setConnectionType(INTERNET);
    }

    /**
     * Synchronized so two threads cannot each create an instance.
     */
    public static synchronized MtdsFacade getInstance() {
        if (instance == null) {
            instance = new MtdsFacade();
        }
        return instance;
    }

    public static MtdsFacade getInstance(Context context) {
        // Each call overwrites the stored context with the application context of the one given.
        getInstance().context = context.getApplicationContext();
        return instance;
    }

    public int getConnectionType() {
        return connectionType;
    }

    /** Holds a new client and server connection of the given kind. */
    public void setConnectionType(int connectionType) {
        // Any value other than 0 or 1 falls through to Internet; for example, 5 gives Internet
        // connections while getConnectionType returns 5.
        this.connectionType = connectionType;
        // Fresh objects on every call; the connections held before are not disconnected or
        // destroyed here.
        if (connectionType == BLUETOOTH) {
            clientConnection = new BluetoothClientConnection();
            serverConnection = new BluetoothServerConnection();
        } else if (connectionType == WIFI_OFFLINE) {
            clientConnection = new WiFiOfflineClientConnection();
            serverConnection = new WiFiOfflineServerConnection();
        } else {
            clientConnection = new InternetClientConnection();
            serverConnection = new InternetServerConnection();
        }
    }

    public ClientConnection getClientConnection() {
        return clientConnection;
    }

    public ServerConnection getServerConnection() {
        return serverConnection;
    }

    public void connectToServer(String ip) throws UnknownHostException, ClientAlreadyConnectedException {
        // getByName parses an IP literal or resolves a host name; a name that cannot be resolved
        // throws UnknownHostException before any connection attempt.
        connectToServer(InetAddress.getByName(ip));
    }

    public void connectToServer(Object server) throws UnknownHostException, ClientAlreadyConnectedException {
        // The object must match the current kind: an InetAddress, a BluetoothDevice or a resolved
        // NsdServiceInfo.
        clientConnection.connectToServer(server);
    }

    public void sendMessage(AbstractSendingObjectModel model) throws IOException {
        // Precondition: the client connection is up.
        clientConnection.sendMessage(model);
    }

    public void createServer() throws ServerAlreadyCreatedException {
        // The context is null here unless getInstance(Context) was called first.
        serverConnection.createServer(context);
    }

    public IServerConnectionListener getServerConnectionListener() {
        return serverConnectionListener;
    }

    public void setServerConnectionListener(IServerConnectionListener serverConnectionListener) {
        this.serverConnectionListener = serverConnectionListener;
    }

    public Class<?> getReturnActivity() {
        return returnActivity;
    }

    public void setReturnActivity(Class<?> returnActivity) {
        this.returnActivity = returnActivity;
    }

    public void setIsLeader(boolean isLeader) {
        this.isLeader = isLeader;
    }
}
