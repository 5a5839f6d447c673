package net.garrarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;
import android.widget.RadioGroup;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import net.garrarix.stubs.BluetoothPeer;
import net.garrarix.stubs.DeviceServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** Job 2 (mDNS on the LAN) and job 3 (Bluetooth: LE scan and the tunnel to 127.0.0.1:4444). */
public class DiscoveryTest extends AppTest {
    private BluetoothPeer peer;
    /**
     * Feeds the bytes the app reads from the Bluetooth socket. Closing it gives the app end of
     * stream, and the tests then wait for the tunnel to end.
     */
    private OutputStream toApp;

    @Test
    public void mdnsServiceOnWifiBecomesALanDeviceThatOpens() throws Exception {
        // The active network is given a Wi‑Fi transport before launch, so the activity starts on
        // Wi‑Fi; the test then waits for the app to register a discovery listener.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        MainActivity activity = launch();

        NsdManager nsd = (NsdManager) app().getSystemService(Context.NSD_SERVICE);
        // Discovery registers asynchronously, so the test polls until a listener for the service
        // type exists before reporting a find.
        waitFor(() -> !shadowOf(nsd).getDiscoveryListeners("_garrarix_datad._udp").isEmpty());
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("porch");
        service.setServiceType("_garrarix_datad._udp");
        shadowOf(nsd).getDiscoveryListeners("_garrarix_datad._udp").get(0).onServiceFound(service);
        // Reporting the find makes the app ask for a resolve. Only once its resolve listener
        // appears can the test answer it, and the host is filled in first so the resolved record
        // carries 127.0.0.1.
        waitFor(() -> shadowOf(nsd).getResolveListeners(service) != null);
        service.setHost(InetAddress.getByName("127.0.0.1"));
        shadowOf(nsd).getResolveListeners(service).get(0).onServiceResolved(service);
        // Runs the main-looper work the resolve queued, which puts the device into the recent
        // list.
        shadowOf(Looper.getMainLooper()).idle();

        Device porch = activity.recentList.get(0);
        assertEquals("porch", rowName(activity, R.id.main_recent, 0));
        // An mDNS-found device is expected to carry flag value 2, while the LE scan test expects
        // 1.
        assertEquals(2, porch.getFlags());
        try (DeviceServer lan = new DeviceServer(80, null, null)) {
            row(activity, R.id.main_recent, 0).findViewById(R.id.device_lname).performClick();
            assertEquals("http://127.0.0.1", waitForPage(activity).getStringExtra("url"));
        }
    }

    /**
     * Shared Bluetooth setup: turns on BT_SUPPORT, grants coarse location and enables the default
     * adapter. Tests call it before launch() so the activity sees Bluetooth as usable from the
     * start.
     */
    private static BluetoothAdapter bluetooth() {
        prefs().edit().putBoolean("BT_SUPPORT", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /**
     * Builds a shadow device with a fixed address, name and bond state; tests can change the bond
     * state later through its shadow.
     */
    private static BluetoothDevice btDevice(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        return device;
    }

    /**
     * Wraps a key in one advertising record: a length byte that counts the type byte plus the key,
     * the type byte 7, then the key. A 16-byte key gives 18 bytes, starting 17, 7.
     */
    private static byte[] record(byte[] key) {
        byte[] record = new byte[key.length + 2];
        record[0] = (byte) (key.length + 1);
        record[1] = 7;
        System.arraycopy(key, 0, record, 2, key.length);
        return record;
    }

    @Test
    public void leScanAddsDevicesThatAdvertiseTheFilterKey() throws Exception {
        BluetoothAdapter adapter = bluetooth();
        MainActivity activity = launch();
        activity.setBtScan(true, null);
        // setBtScan starts a single LE scan. Its callback is taken from the shadow so the test can
        // report advertisements directly.
        BluetoothAdapter.LeScanCallback scan = shadowOf(adapter).getSingleLeScanCallback();

        // Only porch carries FILTER_KEY. The radio record is well formed but holds another key,
        // loud's length byte 0x90 runs past the four bytes given, and short's record has type 9
        // instead of 7, so three of the four must be dropped.
        scan.onLeScan(btDevice("00:11:22:33:44:55", "porch", BluetoothDevice.BOND_NONE), -50, record(BluetoothScanner.FILTER_KEY));
        scan.onLeScan(btDevice("00:11:22:33:44:66", "radio", BluetoothDevice.BOND_NONE), -50, record(new byte[16]));
        scan.onLeScan(btDevice("00:11:22:33:44:88", "loud", BluetoothDevice.BOND_NONE), -50, new byte[] {(byte) 0x90, 7, 1, 2});
        scan.onLeScan(btDevice("00:11:22:33:44:99", "short", BluetoothDevice.BOND_NONE), -50, new byte[] {3, 9, 1, 20});
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, activity.recentList.size());
        assertEquals("porch", activity.recentList.get(0).getName());
        // An LE-found device is expected to carry flag value 1.
        assertEquals(1, activity.recentList.get(0).getFlags());

        // A second report from the same address under a new name is expected as a second entry, at
        // index 1, keeping the address.
        scan.onLeScan(btDevice("00:11:22:33:44:55", "porch2", BluetoothDevice.BOND_NONE), -50, record(BluetoothScanner.FILTER_KEY));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("porch2", activity.recentList.get(1).getName());
        assertEquals("00:11:22:33:44:55", activity.recentList.get(1).getAddress());
    }

    @Test
    public void bondingConnectsTheWaitingDeviceAndDiscoveryEndRestartsIt() throws Exception {
        BluetoothAdapter adapter = bluetooth();
        MainActivity activity = launch();
        activity.setBtScan(true, null);
        // Stops discovery and sends the finish broadcast by hand; the app is expected to start
        // discovery again, which isDiscovering then shows.
        adapter.cancelDiscovery();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(adapter.isDiscovering());

        BluetoothDevice porch = btDevice("00:11:22:33:44:55", "porch", BluetoothDevice.BOND_NONE);
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(porch, -50, record(BluetoothScanner.FILTER_KEY));
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping an unbonded device starts no connect task yet, so the null check proves the
        // device is left waiting.
        row(activity, R.id.main_recent, 0).findViewById(R.id.device_lname).performClick();
        assertNull(connectTask(activity.lastDevice));
        shadowOf(porch).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond-state broadcast names the now bonded device, which should start the connect
        // task for the device the tap left waiting.
        app().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, porch));
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothThread thread = connectTask(activity.lastDevice);
        waitFor(() -> thread.socket != null);
        // Closing the feeder gives the app end of stream on the socket, which should close the
        // tunnel's local port.
        shadowOf(thread.socket).getInputStreamFeeder().close();
        waitForTunnelEnd();
    }

    /**
     * Bluetooth setup is skipped here, so the discovery-finished broadcast must be handled without
     * error; the test passes if idling raises nothing.
     */
    @Test
    public void discoveryEndWithBluetoothOffIsIgnored() {
        launch();
        app().sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersToTheEnableAndPermissionRequestsListAndScan() throws Exception {
        BluetoothAdapter adapter = bluetooth();
        // Bluetooth starts off and location is denied, so the activity has to ask for Bluetooth
        // first. The bonded set holds shed, which should show only after the enable result.
        shadowOf(adapter).setEnabled(false);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setBondedDevices(Set.of(btDevice("00:11:22:33:44:77", "shed", BluetoothDevice.BOND_BONDED)));
        MainActivity activity = launch();
        ShadowActivity.IntentForResult enable = shadowOf(activity).getNextStartedActivityForResult();
        // 2001 is the request code the activity starts for enabling Bluetooth; until its result
        // arrives, no devices are listed.
        assertEquals(2001, enable.requestCode);
        assertTrue(activity.recentList.isEmpty());
        shadowOf(adapter).setEnabled(true);
        // The adapter is switched on before the OK result is delivered, matching the state the
        // system would be in had the user agreed.
        shadowOf(activity).receiveResult(enable.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("shed", activity.recentList.get(0).getName());

        deviceMenu(activity, R.id.main_recent, R.id.menu_connections);
        // Refresh without the location permission asks for it with code 1002 and starts no LE
        // scan. The grant then calls onRequestPermissionsResult directly, after which exactly one
        // scan is running.
        click(latestDialog(), R.id.opt_refresh);
        assertEquals(1002, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(1002, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    /**
     * Reads Device's private connectTask field by reflection; null means no connection has been
     * started.
     */
    private static BluetoothThread connectTask(Device device) throws Exception {
        Field task = Device.class.getDeclaredField("connectTask");
        task.setAccessible(true);
        return (BluetoothThread) task.get(device);
    }

    /** Opens a paired device by a tap or through Connections, its tunnel talking to the Bluetooth peer stand-in. */
    private MainActivity openTunnel(boolean throughConnections) throws Exception {
        BluetoothAdapter adapter = bluetooth();
        shadowOf(adapter).setBondedDevices(Set.of(btDevice("00:11:22:33:44:77", "shed", BluetoothDevice.BOND_BONDED)));
        MainActivity activity = launch();
        if (throughConnections) {
            deviceMenu(activity, R.id.main_recent, R.id.menu_connections);
            ((RadioGroup) latestDialog().findViewById(R.id.connections_conns)).check(R.id.connections_bt);
            click(latestDialog(), R.id.opt_connect);
        } else
            row(activity, R.id.main_recent, 0).findViewById(R.id.device_lname).performClick();
        // The socket is made on the connect thread, so the test waits for it before building the
        // peer from its output sink, its input feeder and server.port().
        BluetoothThread thread = connectTask(activity.lastDevice);
        waitFor(() -> thread.socket != null);
        BluetoothSocket socket = thread.socket;
        toApp = shadowOf(socket).getInputStreamFeeder();
        peer = new BluetoothPeer(shadowOf(socket).getOutputStreamSink(), toApp, server.port());
        peer.start();
        assertEquals("http://127.0.0.1:4444", waitForPage(activity).getStringExtra("url"));
        return activity;
    }

    private static void waitForTunnelEnd() throws Exception {
        waitFor(() -> {
            try (Socket probe = new Socket("127.0.0.1", 4444)) {
                return false;
            } catch (Exception e) {
                return true;
            }
        });
    }

    /**
     * Reads to end of stream and decodes as UTF-8. It returns only once the sender closes, so the
     * tests also use it as proof that the far side closed.
     */
    private static String readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void tunnelCarriesHttpToTheDevice() throws Exception {
        MainActivity activity = openTunnel(true);
        // A real HTTP request through the tunnel must get status 200 and the device page body.
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:4444/").openConnection();
        assertEquals(200, conn.getResponseCode());
        assertTrue(readAll(conn.getInputStream()).contains("garraRix"));
        // The relay's private serverSocket is read by reflection to check that it listens on a
        // loopback address.
        Field relay = BluetoothThread.class.getDeclaredField("serverSocket");
        relay.setAccessible(true);
        assertTrue(((ServerSocket) relay.get(connectTask(activity.lastDevice))).getInetAddress().isLoopbackAddress());
        try (Socket client = new Socket("127.0.0.1", 4444)) {
            // Half-closing at once must be answered with end of stream. The 5 second timeout turns
            // a hang into a failure rather than a stuck test.
            client.shutdownOutput();
            client.setSoTimeout(5000);
            assertEquals(-1, client.getInputStream().read());
        }
        // Closing the feeder ends the Bluetooth stream, and with it the tunnel.
        toApp.close();
        waitForTunnelEnd();
    }

    @Test
    public void tunnelIgnoresStaleSequencesAndEndsOnABadLength() throws Exception {
        openTunnel(false);
        try (Socket client = new Socket("127.0.0.1", 4444)) {
            // The peer records each connection's current sequence once the client's connection
            // reaches it, and the test takes the first one.
            waitFor(() -> !peer.sequences.isEmpty());
            int connId = peer.sequences.keySet().iterator().next();
            int seq = peer.sequences.get(connId);
            // Taking seq as 5: frames 4 and 6 are ignored, only 5 is delivered, and K then ends
            // the connection, so readAll returns exactly fresh.
            peer.send('R', connId, seq - 1, "old".getBytes(), 3);
            peer.send('R', connId, seq + 1, "ahead".getBytes(), 5);
            peer.send('R', connId, seq, "fresh".getBytes(), 5);
            peer.send('K', connId, seq, new byte[0], 0);
            assertEquals("fresh", readAll(client.getInputStream()));
        }
        // A frame claiming 9999 bytes is expected to end the whole tunnel and show the conn_fail
        // toast.
        peer.send('R', 0, 0, new byte[9999], 9999);
        waitForTunnelEnd();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains(app().getString(R.string.conn_fail)));
    }
}
