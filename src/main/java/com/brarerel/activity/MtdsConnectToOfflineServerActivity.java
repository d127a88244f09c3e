/*
 * Lists nearby servers found over Bluetooth or offline Wi-Fi and joins the one the user taps.
 * onCreate picks the discovery path from the facade's client connection type. The Bluetooth path
 * runs on BluetoothThread, which first waits for the adapter and the location permission, while
 * the Wi-Fi path starts NSD discovery at once. Each found device goes into two parallel lists that
 * feed the ListView. A tap stops discovery, passes the matching device object to the facade, and
 * polls until the connection is made or the retries run out. onRequestPermissionsResult restarts
 * BluetoothThread once the permission is granted.
 */
package com.brarerel.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarerel.connection.client.BluetoothClientConnection;
import com.brarerel.connection.client.WiFiOfflineClientConnection;
import com.brarerel.connection.client.discover.BluetoothDiscover;
import com.brarerel.connection.client.discover.IClientDiscover;
import com.brarerel.connection.client.discover.IDiscoverListener;
import com.brarerel.connection.client.discover.WifiOfflineDiscover;
import com.brarerel.connection.exception.ClientAlreadyConnectedException;
import com.brarerel.connection.exception.ServerIsNotCreated;
import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;

import java.net.UnknownHostException;
import java.util.ArrayList;

public class MtdsConnectToOfflineServerActivity extends AppCompatActivity {

    /**
     * Stays null until a discovery path creates it; refreshDevices and onDestroy check for null
     * before using it.
     */
    private IClientDiscover discover;
    /**
     * mDeviceLabels holds display labels and mDevices the matching device objects. Both are
     * always appended and cleared together, so index i in one matches index i in the other, and
     * the click handler relies on that.
     */
    private ArrayList<String> mDeviceLabels = new ArrayList<>();
    /**
     * Raw list because it holds either BluetoothDevice or NsdServiceInfo objects, which are passed
     * unchanged to connectToServer.
     */
    private ArrayList mDevices = new ArrayList<>();
    private ListView listView;
    private TextView textView;
    /**
     * Kept so the anonymous listeners and threads below can reach the activity as a Context.
     */
    private Context context;
    private BluetoothThread bluetoothThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mtds_connect_to_btserver);
        listView = findViewById(R.id.BTlistView);
        textView = findViewById(R.id.infotextview);

        // If the connection is neither type, no discovery starts and the list stays empty.
        if (MtdsFacade.getInstance().getClientConnection() instanceof BluetoothClientConnection) {
            bluetoothThread = new BluetoothThread();
            bluetoothThread.start();
        } else if(MtdsFacade.getInstance().getClientConnection() instanceof WiFiOfflineClientConnection) {
            discover = new WifiOfflineDiscover();
            discover.setDiscoverListener(new IDiscoverListener() {
                @Override
                public <T> void onClientFound(T t) {
                    Log.e("CONNACT", "onClientFound");
                    // Found objects of any other type are ignored, which keeps the two lists the
                    // same length.
                    if (t instanceof NsdServiceInfo){
                        Log.e("CONNACT", "nsdservice");
                        NsdServiceInfo device = (NsdServiceInfo) t;

                        mDeviceLabels.add(device.getServiceName()+"\n"+device.getHost());

                        mDevices.add(device);

                        // The adapter is swapped on the UI thread, since the listener is not
                        // assumed to be called there.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A new adapter over the whole label list is set on each find, so
                                // the view always shows every label collected so far.
                                listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mDeviceLabels));
                            }

                        });
                    }

                }
            });

            discover.startDiscovering(this);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, final long id) {
                // Connecting and polling run on a separate thread so the sleeps below do not block
                // the UI.
                new Thread() { public void run() {
                try {
                    discover.stopDiscovering(context);
                    // For an ArrayAdapter the row id equals the position, so id indexes the
                    // matching device object.
                    MtdsFacade.getInstance(getApplicationContext()).connectToServer(mDevices.get((int) id));
                    // Counts polls. Each poll sleeps 2000 ms and the limit is passed on the sixth
                    // poll (err = 6), so about 12 seconds pass before giving up.
                    int err = 0;
                    while(!MtdsFacade.getInstance().getClientConnection().isConnectedToServer()){

                        Thread.sleep(2000);
                        err++;
                        if (err > 5){
                            // On giving up, the client is disconnected and any server is
                            // destroyed. A missing server only raises ServerIsNotCreated, which is
                            // ignored. Discovery stays stopped until refreshDevices runs.
                            MtdsFacade.getInstance().getClientConnection().disconnectFromServer();
                            try {
                                MtdsFacade.getInstance().getServerConnection().destroyServer();
                            } catch (ServerIsNotCreated serverIsNotCreated) {

                            }
                            runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                                Toast.makeText(context,"Nelze se připojit k tomuto zařízení",Toast.LENGTH_SHORT).show();
                                        }
                                    }
                            );

                            return;

                        }
                        Log.d("CONNECT", "SLEEPING");
                    }
                    // Once connected, the facade's return activity is opened and this screen is
                    // closed.
                    Intent intent = new Intent(context, MtdsFacade.getInstance().getReturnActivity());
                    startActivity(intent);
                    finish();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (ClientAlreadyConnectedException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                }}.start();
            }
        });
    }

    /**
     * Refreshes list of devices 
     * @param view
     */
    public void refreshDevices(View view) {
        // Nothing to restart before any discovery exists, for example while BluetoothThread is
        // still waiting.
        if (discover == null) return;
        discover.stopDiscovering(this);
        discover.startDiscovering(this);
        // Both lists are cleared together and an empty adapter is shown, so the indexes still
        // match once new devices arrive.
        mDeviceLabels.clear();
        mDevices.clear();
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mDeviceLabels));
    }

    @Override
    protected void onDestroy() {
        // Only stops discovery that was actually created.
        if(discover != null)
            discover.stopDiscovering(this);
        super.onDestroy();
    }

    /**
     * Runs off the UI thread because it may wait in a sleep loop until Bluetooth is turned on, and
     * only then starts discovery.
     */
    class BluetoothThread extends Thread {

        public void run(){
            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            textView.setText("Čeké se na povolení Bluetooth");
                        }
                    }
            );
            // If the adapter is off, the system enable request is shown and the adapter is polled
            // every second. The loop exits early if the activity is finishing, so the thread does
            // not outlive the screen.
            if(!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivity(enableIntent);
                while(!BluetoothAdapter.getDefaultAdapter().isEnabled()){
                    if (isFinishing()) return;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Coarse location must be granted before discovery starts. Request code 1 is the one
            // handled in onRequestPermissionsResult.
            int permissionCheck = ActivityCompat.checkSelfPermission(context,
                    android.Manifest.permission.ACCESS_COARSE_LOCATION);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(MtdsConnectToOfflineServerActivity.this,
                        new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                // Discovery waits for the answer: a granted permission runs a new thread.
                return;
            }

            runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            textView.setText("Hledají se okolní zařízení");
                        }
                    }
            );
            // On the Bluetooth path, discover is set only here, after both checks have passed.
            discover = new BluetoothDiscover();
            discover.setDiscoverListener(new IDiscoverListener() {
                @Override
                public <T> void onClientFound(T t) {
                    if (t instanceof BluetoothDevice){

                        BluetoothDevice device = (BluetoothDevice) t;

                        // The label is the device name and its address, separated by a newline.
                        mDeviceLabels.add(device.getName() + "\n" + device.getAddress());
                        mDevices.add(device);
                        Log.e("BT",device.getName() + "\n"+device.getAddress());
                        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, mDeviceLabels));
                    }
                }
            });
            discover.startDiscovering(context);

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // One permission was requested, so a single granted result starts a fresh
                // BluetoothThread, which checks the adapter and permission again. A denial, or an
                // empty result array when the dialog is cancelled, shows an error text instead.
                if(grantResults.length == 1
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    bluetoothThread = new BluetoothThread();
                    bluetoothThread.start();
                } else {
                    textView.setText("Nebylo uděleno oprávnění pro lokaci, nelze vyhledávat zařízení.");
                }
            }
        }
        // Passed on to super for every request code, including codes this switch does not handle.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
