/*
 * Robolectric tests that drive the screens the way a user would. They check that the settings
 * choice routes the launch screen's buttons, then take each connection kind end to end: real
 * loopback sockets carry TCP, and the shadows of NSD and Bluetooth play the radios. The test is
 * also the server listener, so it can capture received models. waitFor idles the main looper,
 * because server reports and screen updates are posted there. tearDown releases both connections
 * because the facade singleton outlives each test.
 */
package com.brarerel.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.content.*;
import android.content.pm.PackageManager;
import android.net.nsd.*;
import android.net.wifi.*;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.*;

import com.brarerel.connection.exception.*;
import com.brarerel.connection.server.*;
import com.brarerel.dejv.mtdslibrary.R;
import com.brarerel.facade.MtdsFacade;
import com.brarerel.model.AbstractSendingObjectModel;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.net.*;
import java.util.concurrent.Callable;

/** The screens as an app opens them; loopback sockets and Robolectric's radios play the other device. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest implements IServerConnectionListener {

    /**
     * Static nested, so serializing it does not drag in the non-serializable ScreensTest instance.
     */
    static class Move extends AbstractSendingObjectModel {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Passing the application sets the facade's context, which createServer needs.
     */
    private final MtdsFacade facade = MtdsFacade.getInstance(app);
    private AbstractSendingObjectModel received;
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * A fixed address that the Bluetooth list assertion checks for.
     */
    private final BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
    private final NsdManager nsd = (NsdManager) app.getSystemService(Context.NSD_SERVICE);
    /**
     * The same object is passed to the NSD shadow's lookups, which find listeners by this service
     * record.
     */
    private final NsdServiceInfo service = new NsdServiceInfo();

    /**
     * Only messages are checked, so connection reports are ignored.
     */
    @Override
    public <T> void clientConnected(T clientSocket) {
    }

    @Override
    public void acceptMessage(AbstractSendingObjectModel model) {
        // Runs on the main thread from a posted runnable; waitFor idles the looper before reading
        // it.
        received = model;
    }

    @Before
    public void setUp() {
        // Any return activity works; the tests detect a hand-off when this class name is opened.
        facade.setReturnActivity(Activity.class);
        service.setServiceName("Mtds");
        service.setServiceType(WiFiOfflineServerConnection.SERVICE_TYPE);
    }

    @After
    public void tearDown() {
        // The facade is shared across tests, so both sides are released every time.
        facade.getClientConnection().disconnectFromServer();
        try {
            // Tests that never created a server make this throw, and that is ignored.
            facade.getServerConnection().destroyServer();
        } catch (ServerIsNotCreated ignored) {
        }
    }

    /**
     * Checks once, then up to 200 times sleeps 100 ms, runs the posted main-thread work and checks
     * again, about 20 s at most; fails the assertion if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean met = condition.call();
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
            met = condition.call();
        }
        assertTrue(met);
    }

    /**
     * Takes the next started intent off the queue and gives its class name, or its action for an
     * implicit intent such as ACTION_REQUEST_DISCOVERABLE; null if nothing was started.
     */
    private static String opened(Activity activity) {
        Intent i = shadowOf(activity).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    /**
     * Reads the private field through reflection to learn when listen has returned.
     */
    private Object serverSocket() throws Exception {
        Field socket = ServerConnection.class.getDeclaredField("serverSocket");
        socket.setAccessible(true);
        return socket.get(facade.getServerConnection());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsChoiceRoutesTheEntryScreensActions() {
        // Indexed by kind: Bluetooth and Wi-Fi share the offline screens, and only Internet gets
        // its own.
        String[] create = {"Offline", "Offline", "Online"};
        String[] connect = {"Offline", "Offline", "Internet"};
        String[] client = {"Bluetooth", "WiFiOffline", "Internet"};
        for (int kind = MtdsFacade.BLUETOOTH; kind <= MtdsFacade.INTERNET; kind++) {
            LaunchActivity launch = Robolectric.setupActivity(LaunchActivity.class);
            // The launch buttons are children of the layout root; the assertions below use index 0
            // for create, 1 for connect and 2 for settings.
            ViewGroup buttons = (ViewGroup) ((ViewGroup) launch.findViewById(android.R.id.content)).getChildAt(0);
            int before = facade.getConnectionType();
            buttons.getChildAt(2).performClick();
            MtdsSettingActivity settings = Robolectric.buildActivity(MtdsSettingActivity.class,
                    shadowOf(launch).getNextStartedActivity()).setup().get();
            ListView list = settings.findViewById(R.id.connectionTypes);
            // before is the kind picked in the previous loop pass, or whatever an earlier test
            // left on the first pass.
            assertEquals(before, list.getCheckedItemPosition());
            shadowOf(list).performItemClick(kind);
            // Back closes only the settings screen; the launch screen stays.
            settings.onBackPressed();
            assertTrue(settings.isFinishing());
            assertFalse(launch.isFinishing());
            assertEquals(client[kind] + "ClientConnection", facade.getClientConnection().getClass().getSimpleName());

            buttons.getChildAt(0).performClick();
            assertEquals("com.brarerel.activity.MtdsCreate" + create[kind] + "ServerActivity", opened(launch));
            buttons.getChildAt(1).performClick();
            assertEquals("com.brarerel.activity.MtdsConnectTo" + connect[kind] + "ServerActivity", opened(launch));
        }
    }

    @Test
    public void internetClientTypedByIpReachesTheServerAndSendsModels() throws Exception {
        facade.setConnectionType(MtdsFacade.INTERNET);
        // No server has been created for this fresh Internet connection yet.
        assertThrows(ServerIsNotCreated.class, () -> facade.getServerConnection().destroyServer());
        MtdsConnectToInternetServerActivity client = Robolectric.setupActivity(MtdsConnectToInternetServerActivity.class);
        ((EditText) client.findViewById(R.id.connectIP)).setText("127.0.0.1");
        // Nothing is listening yet, so this attempt fails and the client resets itself; the null
        // is the View of the click handler.
        client.connectToServer(null);
        waitFor(() -> !facade.getClientConnection().isConnecting());
        Robolectric.setupActivity(MtdsCreateOnlineServerActivity.class);
        // Waits until listen has bound the port, so the second attempt finds a server.
        waitFor(() -> serverSocket() != null);
        client.connectToServer(null);
        waitFor(() -> Activity.class.getName().equals(opened(client)));

        // Set after connecting, because only the model sent next is checked.
        facade.setServerConnectionListener(this);
        facade.sendMessage(new Move());
        waitFor(() -> received instanceof Move);

        // The server exists, the host name cannot be resolved, and the client is already
        // connected, in that order.
        assertThrows(ServerAlreadyCreatedException.class, () -> facade.createServer());
        assertThrows(UnknownHostException.class, () -> facade.connectToServer("no.such.host.invalid"));
        assertThrows(ClientAlreadyConnectedException.class, () -> facade.connectToServer("127.0.0.1"));
    }

    /** NSD finds the service at the given port on this machine. */
    private ListView found(Activity client, int port) {
        // The screen's first discovery listener gets the service, which makes WifiOfflineDiscover
        // ask for a resolve; host and port are filled in between the two callbacks, as a real
        // resolve would do.
        shadowOf(nsd).getDiscoveryListeners(WiFiOfflineServerConnection.SERVICE_TYPE).get(0).onServiceFound(service);
        service.setHost(InetAddress.getLoopbackAddress());
        service.setPort(port);
        shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);
        // Lets main-thread work posted by the callbacks run before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return client.findViewById(R.id.BTlistView);
    }

    @Test
    public void wifiServerIsAnnouncedFoundAndJoined() throws Exception {
        facade.setConnectionType(MtdsFacade.WIFI_OFFLINE);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setInetAddress(InetAddress.getLoopbackAddress());
        // A fake Wi-Fi address, so the server screen shows 127.0.0.1.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        MtdsCreateOfflineServerActivity server = Robolectric.setupActivity(MtdsCreateOfflineServerActivity.class);
        assertTrue(text(server, R.id.createServerTextField).endsWith("IP adrese: 127.0.0.1"));
        // Registration happens inside listen on the accept thread, so the test waits for it.
        waitFor(() -> shadowOf(nsd).getRegistrationListener(service) != null);
        // The port the system picked for the port-0 bind, read back from the registered record.
        int port = shadowOf(nsd).getRegisteredServiceInfo(shadowOf(nsd).getRegistrationListener(service)).getPort();

        MtdsConnectToOfflineServerActivity client = Robolectric.setupActivity(MtdsConnectToOfflineServerActivity.class);
        ListView list = found(client, port);
        // The list entry is the service name, a newline, then the host address's string form.
        assertEquals("Mtds\n" + InetAddress.getLoopbackAddress(), list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        waitFor(() -> Activity.class.getName().equals(opened(client)));
        // The server screen hands over too once the client connects.
        waitFor(() -> Activity.class.getName().equals(opened(server)));
    }

    @Test
    public void wifiClientRefreshesAndGivesUpWithoutAServer() throws Exception {
        facade.setConnectionType(MtdsFacade.WIFI_OFFLINE);
        MtdsConnectToOfflineServerActivity client = Robolectric.setupActivity(MtdsConnectToOfflineServerActivity.class);
        // Port 1 on loopback has no listener, so joining this entry fails.
        ListView list = found(client, 1);
        client.refreshDevices(null);
        // Refreshing empties the list; the next discovery adds the service again.
        assertEquals(0, list.getCount());
        assertEquals(1, found(client, 1).getCount());

        shadowOf(list).performItemClick(0);
        // No toast yet, because the connection attempt runs on a background thread.
        assertNull(ShadowToast.getTextOfLatestToast());
        waitFor(() -> "Nelze se připojit k tomuto zařízení".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(facade.getClientConnection().isConnectedToServer());
        // After the failure the client screen stays open for another try.
        assertFalse(client.isFinishing());
    }

    @Test
    public void bluetoothServerWaitsForTheRadioThenAcceptsADevice() throws Exception {
        facade.setConnectionType(MtdsFacade.BLUETOOTH);
        MtdsCreateOfflineServerActivity server = Robolectric.setupActivity(MtdsCreateOfflineServerActivity.class);
        // The server screen first asks the user, through an implicit intent, to make the device
        // discoverable.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, opened(server));
        // 1.5 s lets listen's one-second poll find the adapter still off, while the screen shows
        // its waiting text.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Čeké se na povolení Bluetooth", text(server, R.id.createServerTextField));

        // Enabling the adapter lets listen's loop exit and open the RFCOMM socket.
        shadowOf(adapter).setEnabled(true);
        waitFor(() -> text(server, R.id.createServerTextField).startsWith("Server"));
        waitFor(() -> serverSocket() != null);
        // The shadow socket simulates an incoming device, so accept returns and the server screen
        // hands over.
        shadowOf((BluetoothServerSocket) serverSocket()).deviceConnected(device);
        waitFor(() -> Activity.class.getName().equals(opened(server)));
    }

    @Test
    public void bluetoothClientAsksForLocationThenListsAndJoinsADevice() throws Exception {
        facade.setConnectionType(MtdsFacade.BLUETOOTH);
        MtdsConnectToOfflineServerActivity client = Robolectric.setupActivity(MtdsConnectToOfflineServerActivity.class);
        // The client screen also waits for Bluetooth before doing anything.
        waitFor(() -> text(client, R.id.infotextview).equals("Čeké se na povolení Bluetooth"));
        client.refreshDevices(null);
        shadowOf(adapter).setEnabled(true);
        Field thread = MtdsConnectToOfflineServerActivity.class.getDeclaredField("bluetoothThread");
        thread.setAccessible(true);
        ((Thread) thread.get(client)).join();
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION};
        assertNotNull(shadowOf(client).getLastRequestedPermission());
        // Discovery must not start before location permission is granted.
        assertFalse(adapter.isDiscovering());

        // Request code 1 with a denial makes the screen show its no-permission message.
        client.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Nebylo uděleno oprávnění pro lokaci, nelze vyhledávat zařízení.", text(client, R.id.infotextview));
        shadowOf(app).grantPermissions(location);
        // The grant is recorded in the app before it is reported, and the thread is joined again
        // to let the screen finish starting discovery.
        client.onRequestPermissionsResult(1, location, new int[]{PackageManager.PERMISSION_GRANTED});
        ((Thread) thread.get(client)).join();

        // A fake found broadcast that BluetoothDiscover's registered receiver passes on to the
        // screen's list.
        client.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = client.findViewById(R.id.BTlistView);
        assertEquals(1, list.getCount());
        // The entry is the device name, a newline, then its address.
        assertEquals(device.getName() + "\n00:11:22:33:44:55", list.getItemAtPosition(0));
        shadowOf(list).performItemClick(0);
        waitFor(() -> Activity.class.getName().equals(opened(client)));
    }
}
