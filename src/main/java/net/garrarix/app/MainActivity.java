/*
 * Runs the start screen: two DeviceAdapters, favourites (mode 0) and recent (mode 1), whose device
 * lists this class works on directly and saves to Preferences through refreshLists. Devices reach
 * the lists from storage, mDNS lookups, Bluetooth scans and connections. Network and Bluetooth
 * broadcasts go to a ConnectionReceiver, which calls back into the status methods here; those
 * change device flags and redraw. Opening a device goes through handleDeviceType to either the
 * connections dialog or connectWithType, which checks credentials off the UI thread and starts
 * WebViewActivity with the device's name and list. The thread callbacks here post through
 * runOnUiThread before they touch the lists.
 */
package net.garrarix.app;

import android.app.Dialog;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import app.core.ConnectionReceiver;
import app.core.DebugLog;
import app.core.DeviceLoader;
import app.core.Preferences;

/**
 * The start: the favourites (list 0) and recent devices (list 1), the options menu, and the
 * joins between discovery, the device checks and the device page. AppDialogs extends this class,
 * so field initialisers stay light.
 */
public class MainActivity extends AppCompatActivity implements DeviceListener,
        BluetoothThread.ConnectionListener, MdnsDiscovery.MdnsListener {

    /**
     * Static and public, so code outside the activity can read it; initHostnameVerifier sets it
     * back to the system default, captured when the class loads, on every onCreate.
     */
    public static HostnameVerifier hostnameVerifier;
    private static final HostnameVerifier systemVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public Preferences prefs;
    public BluetoothScanner bluetoothScanner;
    /**
     * refreshUi shows this as the title when it is not empty, and the app name otherwise.
     */
    public String pendingTitle = "";
    /**
     * Aliases of favoriteAdapter.devices and recentAdapter.devices, assigned in onCreate, so a
     * device added through an adapter shows up here without copying.
     */
    public List<Device> favoriteList;
    public List<Device> recentList;
    /**
     * The device most recently opened; onBluetoothBonded connects it once a device with its
     * address finishes pairing.
     */
    public Device lastDevice;
    /**
     * Set by onDeviceEdit; undoDelete puts it back into the list its pinned flag picks, then
     * clears it.
     */
    public Device undoDevice;

    DeviceAdapter favoriteAdapter;
    DeviceAdapter recentAdapter;
    AppDialogs dialogs;
    private ConnectionReceiver receiver;
    private MdnsDiscovery mdns;
    /**
     * The connect-info dialog of the credential check now running; comparing against it tells a
     * late answer from the current one.
     */
    private Dialog connectDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Preferences come first because the theme, the lists and the feature switches below all
        // read them.
        prefs = new Preferences(getSharedPreferences("garraRix", MODE_PRIVATE), true);
        // applyTheme also sets the layout, which setupList needs before it can look up the
        // RecyclerViews.
        AppUtils.applyTheme(this, prefs.getInt("THEME", 1), R.layout.activity_main);
        initHostnameVerifier();
        dialogs = new AppDialogs(this);
        // The first argument is the list mode that DeviceLoader and Preferences use to pick the
        // stored list (0 favourites, 1 recent); this activity serves as every listener.
        favoriteAdapter = new DeviceAdapter(0, false, this, this, this);
        recentAdapter = new DeviceAdapter(1, true, this, this, this);
        favoriteList = favoriteAdapter.devices;
        recentList = recentAdapter.devices;
        setupList(R.id.main_favorites, favoriteAdapter);
        setupList(R.id.main_recent, recentAdapter);
        loadLists();

        // Bluetooth is used only when the BT_SUPPORT switch is on; otherwise bluetoothScanner
        // stays null, and every later use checks for that.
        if (prefs.getBoolean("BT_SUPPORT", false)) {
            bluetoothScanner = new BluetoothScanner(this);
            bluetoothScanner.showPairedDevices();
        }
        receiver = new ConnectionReceiver(this);
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        // Discovery start and finish are subscribed only when a scanner exists.
        if (bluetoothScanner != null) {
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        }
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        filter.addAction(DownloadManager.ACTION_VIEW_DOWNLOADS);
        // Registered once here and unregistered in onDestroy, so the receiver spans the whole life
        // of the activity, not just the time it is resumed.
        registerReceiver(receiver, filter);
        startAlertService();

        // AUTO names a favourite to open at start; the lookup covers favourites only, and a name
        // with no match opens nothing.
        Device auto = favoriteAdapter.findDevice(prefs.getString("AUTO", ""));
        if (auto != null)
            handleDeviceType(auto);
    }

    private void setupList(int viewId, DeviceAdapter adapter) {
        RecyclerView view = findViewById(viewId);
        view.setLayoutManager(new LinearLayoutManager(this));
        ItemTouchHelper helper = new ItemTouchHelper(new SwipeCallback(adapter, this));
        helper.attachToRecyclerView(view);
        adapter.setTouchHelper(helper);
        view.setAdapter(adapter);
    }

    // Loaded devices have every link of their type, until a network change says otherwise.
    private void loadLists() {
        DeviceLoader loader = new DeviceLoader(this, prefs);
        loader.loadDevices(0, favoriteAdapter, "");
        loader.loadDevices(1, recentAdapter, "");
        // Both lists are loaded before the reset, so every device, pinned or recent, starts with
        // the links of its type; refreshUi then draws once.
        for (Device device : allDevices())
            device.resetToType();
        refreshUi();
    }

    private List<Device> allDevices() {
        // A fresh copy on each call, so callers can loop over it while the lists change;
        // favourites come first, which makes them win name matches in onMdnsDevice.
        List<Device> all = new ArrayList<>(favoriteList);
        all.addAll(recentList);
        return all;
    }

    private DeviceAdapter adapterOf(Device device) {
        // Anything not in favourites counts as recent, including a device that is in neither list.
        return favoriteList.contains(device) ? favoriteAdapter : recentAdapter;
    }

    // The device page may have saved changed extras (JsBridge.SetKey); the links found here stay.
    @Override
    protected void onRestart() {
        super.onRestart();
        DeviceLoader loader = new DeviceLoader(this, prefs);
        for (DeviceAdapter adapter : new DeviceAdapter[] {favoriteAdapter, recentAdapter}) {
            // A throwaway adapter of the same mode, used only to read the stored list. Nothing in
            // the live lists is replaced; only extras are copied across by name. Example: a live
            // "kitchen" whose stored copy has new extras takes those extras but keeps its flags
            // and address, and a live device missing from storage is left alone.
            DeviceAdapter saved = new DeviceAdapter(adapter.getMode(), false, this, this, this);
            loader.loadDevices(adapter.getMode(), saved, "");
            for (Device device : adapter.devices) {
                Device stored = saved.findDevice(device.getName());
                if (stored != null)
                    device.setExtras(stored.extras);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // mDNS discovery runs only while the activity is resumed and only when getNetworkType
        // reports 1; each resume creates a new MdnsDiscovery.
        if (AppUtils.getNetworkType(this, false) == 1) {
            mdns = new MdnsDiscovery(this, this);
            mdns.startScan();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopped and dropped, so its callbacks end while the screen is hidden and the next
        // onResume starts from scratch.
        if (mdns != null) {
            mdns.stopScan();
            mdns = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null)
            unregisterReceiver(receiver);
    }

    // BluetoothScanner asked to turn Bluetooth on (2001) or for the scan permission (1002).
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2001 && bluetoothScanner != null) {
            // A refusal sets btState to 0 and acceptance sets it to 1; the paired devices are
            // listed again in both cases.
            bluetoothScanner.btState = resultCode == RESULT_OK ? 1 : 0;
            bluetoothScanner.showPairedDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result counts; a refusal or an empty result starts no scan.
        if (requestCode == 1002 && bluetoothScanner != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            bluetoothScanner.startScan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dragging is switched on both lists at once, so they stay in the same mode; other items
        // go to AppDialogs, and only items it does not handle reach the platform.
        if (item.getItemId() == R.id.action_drag) {
            favoriteAdapter.toggleDragging();
            recentAdapter.toggleDragging();
            return true;
        }
        return dialogs.handleMenuItem(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    public void initHostnameVerifier() {
        hostnameVerifier = systemVerifier;
    }

    // A link that is down leaves the devices' flags; a device with no link left is drawn faded.
    public void setAllDeviceStatus(int bit) {
        // Example: when bit 2 goes down, a device whose flags were 6 keeps 4.
        for (Device device : allDevices())
            device.clearFlags(bit);
        refreshUi();
    }

    // A link that is back returns to the devices of that type.
    public void clearAllDeviceStatus(int bit) {
        // Only bits that the device's type has come back. With type 6 (binary 110) and bit 2, the
        // flags gain 2; with bit 8, nothing changes. The OR keeps the flags of other links.
        for (Device device : allDevices())
            device.setFlagsRaw(device.getFlags() | (device.getType() & bit));
        refreshUi();
    }

    public void updateDeviceStatus(String name, int bit) {
        // Unlike clearAllDeviceStatus, this sets the bit without checking the type, on every
        // device of that name in either list.
        for (Device device : allDevices())
            if (name.equals(device.getName()))
                device.setFlagsRaw(device.getFlags() | bit);
        refreshUi();
    }

    public void resetSavedList(boolean redraw) {
        refreshLists(redraw);
    }

    public void refreshLists(boolean redraw) {
        // Both lists are written every time, whichever one changed.
        prefs.saveDevices(favoriteAdapter);
        prefs.saveDevices(recentAdapter);
        if (redraw)
            refreshUi();
    }

    public void refreshUi() {
        setTitle(pendingTitle.isEmpty() ? getString(R.string.app_name) : pendingTitle);
        // Whole-list redraws, so flag changes made directly on Device objects show up.
        favoriteAdapter.notifyDataSetChanged();
        recentAdapter.notifyDataSetChanged();
    }

    public void clearRecentList() {
        recentAdapter.clearDevices();
        prefs.saveDevices(recentAdapter);
    }

    // Favourites are pinned; a device is in one list at a time.
    public void setDeviceFavorite(Device device, boolean favorite) {
        // Example: pinning a recent device removes it from recentAdapter by name and inserts it
        // into favoriteAdapter. If favourites already hold that name, the entry already there is
        // kept and the moved object is dropped.
        DeviceAdapter from = favorite ? recentAdapter : favoriteAdapter;
        DeviceAdapter to = favorite ? favoriteAdapter : recentAdapter;
        device.setPinned(favorite);
        from.removeDevice(device.getName());
        if (to.findDevice(device.getName()) == null)
            to.insertOrMerge(device);
        refreshLists(true);
    }

    public void undoDelete() {
        // Expects undoDevice to have been set by onDeviceEdit; the list is picked by the pinned
        // flag the device had when it was removed.
        DeviceAdapter adapter = undoDevice.isPinned() ? favoriteAdapter : recentAdapter;
        adapter.insertOrMerge(undoDevice);
        undoDevice = null;
        refreshLists(true);
    }

    public void restartActivity() {
        // The new instance runs onCreate again, so theme and settings are applied afresh; finish
        // drops the old instance.
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    public void clearWebViewCache() {
        // WebView's cache is shared by the whole app, so clearing it through a throwaway WebView
        // also clears it for the device page.
        new WebView(this).clearCache(true);
    }

    public void showLogPage() {
        StringBuilder text = new StringBuilder();
        // One log entry per line, from index 0 up.
        for (int i = 0; i < DebugLog.size(); i++)
            text.append(DebugLog.getEntry(i)).append('\n');
        new AlertDialog.Builder(this).setTitle(R.string.about_log).setMessage(text)
                .setPositiveButton(R.string.opt_ok, null).show();
    }

    public void startAlertService() {
        // Calls AutoBoot directly instead of broadcasting, so alerts start from here the same way
        // they do after boot; ALERTS_ENABLED defaults to on.
        if (prefs.getBoolean("ALERTS_ENABLED", true))
            new AutoBoot().onReceive(this, new Intent(this, AutoBoot.class));
    }

    public void main_garrarix(View view) {
        // Takes a View, as click handlers do; all it does is redraw.
        refreshUi();
    }

    public void dismissDialog(Device device) {
        // A second call finds connectDialog null and does nothing; clearing the field also makes
        // any pending check answer ignore itself.
        if (connectDialog != null) {
            connectDialog.dismiss();
            connectDialog = null;
        }
    }

    public void handleDeviceType(Device device) {
        // Recorded before the branch, so onBluetoothBonded can find the device being opened.
        lastDevice = device;
        int type = device.getPrimaryType();
        // The colour of the action bar follows the device's current flags.
        getSupportActionBar().setBackgroundDrawable(
                ContextCompat.getDrawable(this, AppUtils.getBarStyleId(device.getFlags(), this)));
        // A primary type of 0 opens the connections dialog instead of connecting.
        if (type == 0)
            dialogs.showConnectionsDialog(device, adapterOf(device));
        else
            connectWithType(device, type);
    }

    // The device page holds the marker; the answer comes on the verifier's thread. An answer
    // after Stop (or after a newer attempt began) finds another connectDialog and does nothing.
    public void connectWithType(final Device device, final int type) {
        lastDevice = device;
        // Type 1 connects through device.connect with this activity as listener, and onStarted
        // opens the page later; no dialog is shown and no credential check is made.
        if (type == 1) {
            device.connect(this, this);
            return;
        }
        // Kept both in connectDialog and in this final local, so the callback can compare the two.
        final Dialog dialog = connectDialog = dialogs.showConnectInfoDialog(device, type);
        // HTTPS_SUPPORT defaults to off.
        new CredentialVerifier(device, type, prefs.getBoolean("HTTPS_SUPPORT", false), "/", "garrarix",
                this, new CredentialVerifier.VerifyCallback() {
            @Override
            public void onVerified(final int code, String data) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (connectDialog != dialog)
                            return;
                        dismissDialog(device);
                        // Credentials are saved whatever the result code, as long as the device
                        // keeps its password.
                        if (device.isPasswordSaved())
                            saveCredentials(device);
                        // Code 0 opens the page at the URL of the checked type, code 5 ends
                        // quietly, and any other code shows its message in the connection-lost
                        // dialog.
                        if (code == 0)
                            openDevicePage(device, device.getUrl(type));
                        else if (code != 5)
                            dialogs.showConnectionLost(getString(AppUtils.getToastMessageId(code)));
                    }
                });
            }
        });
    }

    private void saveCredentials(Device device) {
        try {
            // The credentials extra is a JSON object keyed by user name. Example: user u1 with
            // password p1 adds or replaces {"u1":{"pw":"p1"}}, and lastCredentials becomes
            // {"usr":"u1"}.
            JSONObject all = AppUtils.parseJsonOrEmpty(device.getExtra("auth//credentials"));
            all.put(device.getUsername(), new JSONObject().put("pw", device.getPassword()));
            device.putExtra("auth//credentials", all.toString());
            device.putExtra("auth//lastCredentials", new JSONObject().put("usr", device.getUsername()).toString());
        } catch (Exception e) {
            // A JSON failure is only logged; the lists are still saved below, without a redraw.
            DebugLog.debug("DDD", "credentials not saved - " + e);
        }
        refreshLists(false);
    }

    private void openDevicePage(Device device, String url) {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Only the name and the list index travel. WebViewActivity reloads the device from that
        // saved list and closes if the name is not there, so the device must already be saved.
        intent.putExtra("device", device.getName());
        intent.putExtra("list", favoriteList.contains(device) ? 0 : 1);
        intent.putExtra("url", url);
        startActivity(intent);
    }

    public void onMdnsDevice(String name, String url, int type) {
        // The new Device holds only what mDNS gave. Type 8 takes the URL as a custom address;
        // other types take it as the address for that type.
        Device found = new Device(name);
        found.setType(type);
        if (type == 8)
            found.setCustomUrl(url);
        else
            found.setAddress(url, type);
        found.resetToType();
        Device device = null;
        // Only the first match is used, by name or display name, with favourites searched before
        // recent; when nothing matches, the device is added to recent.
        for (Device known : allDevices())
            if (device == null && (name.equals(known.getName()) || name.equals(known.getDisplayName())))
                device = known;
        if (device != null)
            device.mergeFrom(found);
        else
            device = recentAdapter.insertOrMerge(found);
        // dialogs.refreshConnection is told about the device; then both lists are saved and
        // redrawn.
        dialogs.refreshConnection(device);
        refreshLists(true);
    }

    @Override
    public void onHostResolved(final String hostname, final String address) {
        // Resolver callbacks arrive off the UI thread, so the device is handled on the UI thread,
        // as type 2.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onMdnsDevice(hostname, address, 2);
            }
        });
    }

    @Override
    public void onHostLost(final String hostname) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only exact name matches lose flag 2; unlike onMdnsDevice, display names are not
                // checked here.
                for (Device device : allDevices())
                    if (hostname.equals(device.getName()))
                        device.clearFlags(2);
                refreshUi();
            }
        });
    }

    public void setBtScan(boolean on, String address) {
        if (bluetoothScanner != null)
            bluetoothScanner.setScanEnabled(on, address);
    }

    public void onBluetoothDeviceFound(String name, BluetoothDevice btDevice, boolean isNew) {
        // Favourites are searched first, and a favourite with this name is updated in place;
        // otherwise recentAdapter.addBluetoothDevice supplies the device.
        Device device = favoriteAdapter.findDevice(name);
        if (device == null)
            device = recentAdapter.addBluetoothDevice(name, btDevice);
        device.setBluetoothDevice(btDevice);
        device.copyFrom(device, 1);
        dialogs.refreshConnection(device);
        refreshLists(true);
    }

    // The device waiting to pair connects once bonded.
    public void onBluetoothBonded(BluetoothDevice btDevice) {
        // Matched by address against the last opened device only; if no device has been opened,
        // nothing happens.
        if (lastDevice != null && btDevice.getAddress().equals(lastDevice.getAddress()))
            lastDevice.connect(this, this);
    }

    @Override
    public void onStarted(final Device device) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Type 1 connections open the page at the device's type-1 URL once the thread
                // reports that it has started.
                openDevicePage(device, device.getUrl(1));
            }
        });
    }

    @Override
    public void onConnectionLost(final String deviceName) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, deviceName + ": " + getString(R.string.conn_fail), Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onDeviceOpen(Device device) {
        handleDeviceType(device);
    }

    @Override
    public void onDeviceMenu(final Device device, View anchor) {
        PopupMenu menu = new PopupMenu(this, anchor);
        menu.inflate(R.menu.device);
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // Any item other than favourite and connections opens the logins dialog.
                if (id == R.id.menu_favorite)
                    dialogs.showFavoriteDialog(device, adapterOf(device));
                else if (id == R.id.menu_connections)
                    dialogs.showConnectionsDialog(device, adapterOf(device));
                else
                    dialogs.showLoginsDialog(device);
                return true;
            }
        });
        menu.show();
    }

    @Override
    public boolean isMultiSelect() {
        // Single selection only.
        return false;
    }

    @Override
    public void onDeviceEdit(Device device) {
        undoDevice = device;
    }

    @Override
    public void onDeviceConnect(Device device) {
        // A connected device is added to recent or merged there, and only the recent list is
        // saved.
        recentAdapter.insertOrMerge(device);
        prefs.saveDevices(recentAdapter);
    }

    @Override
    public void onRefresh() {
        refreshUi();
    }

    @Override
    public void onActionConfirmed(String label, AppUtils.PendingAction action) {
        // Only deletes are announced; other confirmed actions stay silent.
        if (action == AppUtils.PendingAction.DELETE)
            Toast.makeText(this, getString(R.string.toast_deleted, label), Toast.LENGTH_SHORT).show();
    }

    @Override
    public int getAttrResourceId(int attr) {
        return AppUtils.getAttrResourceId(attr, this);
    }
}
