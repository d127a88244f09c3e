/*
 * Server-side waiting screen for offline play. It registers itself as the facade's server
 * listener, marks this device as leader, prepares the state each transport needs, creates the
 * server, and waits for clientConnected to move on to the return activity. For Wi-Fi it shows the
 * device's IP so clients can type it in. For Bluetooth it asks for discoverability, and if the
 * adapter is off, BluetoothOffline updates the status text once the adapter comes on.
 */
package com.brarerel.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.util.Log;
import android.widget.TextView;

import com.brarerel.connection.exception.ServerAlreadyCreatedException;
import com.brarerel.connection.server.BluetoothServerConnection;
import com.brarerel.connection.server.IServerConnectionListener;
import com.brarerel.connection.server.WiFiOfflineServerConnection;
import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;
import com.brarerel.model.AbstractSendingObjectModel;

public class MtdsCreateOfflineServerActivity extends AppCompatActivity implements IServerConnectionListener {

    TextView createServerTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtds_create_server);
        //Set up view
        createServerTextView  = findViewById(R.id.createServerTextField);
        // The listener is registered before createServer, so a client that connects right away is
        // still reported here.
        MtdsFacade.getInstance().setServerConnectionListener(this);
        MtdsFacade.getInstance().setIsLeader(true);
        String ipAddress = "";
        //Get ip of current device to which clients want to connect
        if (MtdsFacade.getInstance().getServerConnection() instanceof WiFiOfflineServerConnection) {
            WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

            // WifiInfo gives the IPv4 address as an int with the first octet in the lowest byte.
            // For example, 0x0500A8C0 is formatted as 192.168.0.5.
            int ip = wifiInfo.getIpAddress();

            ipAddress = Formatter.formatIpAddress(ip);

            createServerTextView.setText(createServerTextView.getText().toString() + " ... Server vytvořen, čekám na připojení alespoň jednoho klienta na IP adrese: " + ipAddress);
        } else if (MtdsFacade.getInstance().getServerConnection() instanceof BluetoothServerConnection) {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // A duration of 0 asks for the device to stay discoverable with no time limit.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 0);
            startActivity(discoverableIntent);
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                // This thread only updates the status text; createServer below runs without
                // waiting for it.
                new BluetoothOffline().start();
            }
        } else {
            createServerTextView.setText(createServerTextView.getText().toString() + " ... Server vytvořen, čekám na připojení alespoň jednoho klienta.");
        }

        //Create server
        try {
            // If a server already exists, the exception is only printed and the screen keeps
            // waiting on that server.
            MtdsFacade.getInstance().createServer();

        } catch (ServerAlreadyCreatedException e) {
            e.printStackTrace();
        }
        MtdsFacade.getInstance().setIsLeader(true);
    }

    /**
     * Polls the adapter once per second and stops early if the activity is finishing. When the
     * adapter turns on, the text is replaced with the waiting message.
     */
    class BluetoothOffline extends Thread {

        public void run(){
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            createServerTextView.setText("Čeké se na povolení Bluetooth");
                        }
                    }
            );
            while(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                if (isFinishing()) return;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            createServerTextView.setText("Server vytvořen, čekám na připojení alespoň jednoho klienta.");
                        }
                    }
            );
        }
    }

    /**
     * Callback when client connected
     * @param clientSocket
     * @param <T>
     */
    @Override
    public <T> void clientConnected(T clientSocket) {
        Log.i("Createserveractivity", "Client connected");
        // The first connected client ends the waiting. This screen is finished so Back does not
        // return to it.
        Intent intent = new Intent(this, MtdsFacade.getInstance().getReturnActivity());
        startActivity(intent);
        finish();
    }

    /**
     * Messages arriving while this screen is waiting are ignored.
     */
    @Override
    public void acceptMessage(AbstractSendingObjectModel model) {

    }
}
