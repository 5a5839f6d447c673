/*
 * Exercises the main screen's dialogs, list editing, options menu and network handling under
 * Robolectric, checking results mostly in the saved preferences. Each test seeds preferences with
 * saveList or putInt before launch(), since the activity reads them when it starts. Dialogs are
 * then filled through the select, text and check helpers and confirmed with click. Swipe and drag
 * are fired by calling ItemTouchHelper's callback, reached by reflection, rather than by
 * simulating a gesture.
 */
package net.garrarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import app.core.DebugLog;

/** Jobs 9, 10, 11, 12: the device menu, editing the lists, the options menu, network changes. */
public class MainScreenTest extends AppTest {

    /**
     * Sets a spinner position, then idles the main looper so any work the change posted has run
     * before the dialog is confirmed.
     */
    private static void select(Dialog dialog, int spinnerId, int position) {
        ((Spinner) dialog.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void text(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    private static void check(Dialog dialog, int id, boolean checked) {
        ((CheckBox) dialog.findViewById(id)).setChecked(checked);
    }

    /** Connections → URL → Connect on the first favourite, and the page that opens. */
    private static Intent connectToUrl(MainActivity activity, String url) throws Exception {
        deviceMenu(activity, R.id.main_favorites, R.id.menu_connections);
        Dialog connections = latestDialog();
        ((RadioGroup) connections.findViewById(R.id.connections_conns)).check(R.id.connections_inet);
        text(connections, R.id.connections_url, url);
        click(connections, R.id.opt_connect);
        return waitForPage(activity);
    }

    @Test
    public void deviceMenuDialogsSaveWhatTheyChange() throws Exception {
        // A favourite with an old URL and saved credentials; the logins step at the end checks
        // that those credentials are removed.
        saveList("FAVORITE_JSON", entry("kitchen", "http://old.example", 4, 1, OpenDeviceTest.SAVED));
        MainActivity activity = launch();

        // Connect accepts a bare host and port and is expected to open deviceUrl(). The new URL is
        // saved into the favourite, which is checked after undoing JSON's escaped slashes.
        assertEquals(deviceUrl(), connectToUrl(activity, "127.0.0.1:" + server.port()).getStringExtra("url"));
        assertTrue(prefs().getString("FAVORITE_JSON", "").replace("\\/", "/").contains(deviceUrl()));

        deviceMenu(activity, R.id.main_favorites, R.id.menu_favorite);
        Dialog favorite = latestDialog();
        // The favourite dialog's check box is expected to be a material.MaterialCheckBox.
        assertTrue(favorite.findViewById(R.id.favorite_fav) instanceof material.MaterialCheckBox);
        text(favorite, R.id.favorite_nic_name, "Kitchen");
        check(favorite, R.id.favorite_auto, true);
        // The test pins how choices are stored: notify position 3 is saved as 2, and an ignore
        // time of 2 with units position 1 is saved as 120.
        select(favorite, R.id.favorite_notify, 3);
        select(favorite, R.id.favorite_units, 1);
        text(favorite, R.id.favorite_ignore, "2");
        click(favorite, R.id.opt_ok);
        String saved = prefs().getString("FAVORITE_JSON", "");
        assertTrue(saved, saved.contains("\"nic\":\"Kitchen\"") && saved.contains("\"notify\":2")
                && saved.contains("\"alert_ignore\":120"));
        // Auto-open is stored under the device's name, not its nickname, while the row shows the
        // nickname.
        assertEquals("kitchen", prefs().getString("AUTO", ""));
        assertEquals("Kitchen", rowName(activity, R.id.main_favorites, 0));

        // Connecting a favourite again is expected to leave the recent list empty.
        connectToUrl(activity, deviceUrl());
        assertTrue(activity.recentList.isEmpty());

        deviceMenu(activity, R.id.main_favorites, R.id.menu_logins);
        Dialog logins = latestDialog();
        // Clear all in the logins dialog must drop the stored password from FAVORITE_JSON.
        check(logins, R.id.logins_clear_all, true);
        click(logins, R.id.opt_ok);
        assertFalse(prefs().getString("FAVORITE_JSON", "").contains("secret"));
    }

    /**
     * Reads ItemTouchHelper's private mCallback from the adapter's touchHelper, so the test can
     * fire swipe and move directly.
     */
    private static ItemTouchHelper.Callback touchCallback(RecyclerView list) throws Exception {
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        return (ItemTouchHelper.Callback) field.get(((DeviceAdapter) list.getAdapter()).touchHelper);
    }

    @Test
    public void swipeDeletesUndoRestoresDragReorders() throws Exception {
        saveList("FAVORITE_JSON", entry("a", "", 4, 1, "{}"), entry("b", "", 4, 1, "{}"), entry("c", "", 4, 1, "{}"));
        MainActivity activity = launch();
        RecyclerView list = activity.findViewById(R.id.main_favorites);

        // A right swipe on row 0 removes a and saves at once; Undo must put it back both in the
        // list and in the saved JSON.
        touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.RIGHT);
        assertFalse(prefs().getString("FAVORITE_JSON", "").contains("\"a\""));
        assertEquals(2, activity.favoriteList.size());
        shadowOf(activity).clickMenuItem(R.id.action_undo);
        assertTrue(prefs().getString("FAVORITE_JSON", "").contains("\"a\""));
        assertEquals(3, activity.favoriteList.size());

        // Drag mode swaps the row's more icon for the drag drawable.
        shadowOf(activity).clickMenuItem(R.id.action_drag);
        ImageView handle = row(activity, R.id.main_favorites, 0).findViewById(R.id.device_more);
        assertEquals(R.drawable.drag, shadowOf(handle.getDrawable()).getCreatedFromResId());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // Moving row 0 onto row 1 must save the list in its new order, so the JSON's first name
        // matches favoriteList index 0. The holder that was first now binds the device at index 1.
        touchCallback(list).onMove(list, first, list.findViewHolderForAdapterPosition(1));
        String saved = prefs().getString("FAVORITE_JSON", "");
        assertTrue(saved, saved.indexOf("\"name\":\"" + activity.favoriteList.get(0).getName()) < saved.indexOf("\"name\":\""
                + activity.favoriteList.get(1).getName()));
        assertEquals(activity.favoriteList.get(1), ((DeviceAdapter.DeviceViewHolder) first).getDevice());
    }

    @Test
    public void optionsMenuAlertsSettingsAboutWork() throws Exception {
        saveList("RECENT_JSON", entry("cellar", "", 2, 1, "{}"));
        MainActivity activity = launch();

        // Changing alert settings is expected to restart MainActivity, which shows as the next
        // started activity.
        shadowOf(activity).clickMenuItem(R.id.action_alerts);
        Dialog alerts = latestDialog();
        check(alerts, R.id.alert_mgmt_enabled, false);
        text(alerts, R.id.alert_mgmt_period, "30");
        click(alerts, R.id.opt_ok);
        assertFalse(prefs().getBoolean("ALERTS_ENABLED", true));
        assertEquals(30, prefs().getInt("ALERTS_PERIOD", 0));
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Dialog settings = latestDialog();
        select(settings, R.id.settings_theme, 2);
        // The proxy's trailing slash is expected to be dropped on save.
        text(settings, R.id.settings_proxy, "proxy.test/");
        check(settings, R.id.settings_https, true);
        check(settings, R.id.settings_BT, true);
        // Turning on Bluetooth creates the scanner. Clearing recents empties the list and saves an
        // empty devices array.
        check(settings, R.id.settings_clear_recent, true);
        click(settings, R.id.opt_ok);
        assertEquals(2, prefs().getInt("THEME", 1));
        assertEquals("proxy.test", prefs().getString("PROXY", ""));
        assertTrue(prefs().getBoolean("HTTPS_SUPPORT", false) && prefs().getBoolean("BT_SUPPORT", false));
        assertNotNull(activity.bluetoothScanner);
        assertTrue(activity.recentList.isEmpty());
        assertEquals("{\"devices\":[]}", prefs().getString("RECENT_JSON", ""));

        // An entry logged before About is opened must appear in the log view.
        DebugLog.debug("TEST", "first entry");
        shadowOf(activity).clickMenuItem(R.id.action_about);
        click(latestDialog(), R.id.about_log);
        TextView log = latestDialog().findViewById(android.R.id.message);
        assertTrue(log.getText().toString().contains("first entry"));

        shadowOf(activity).clickMenuItem(R.id.action_about);
        click(latestDialog(), R.id.about_config);
        Dialog config = latestDialog();
        assertTrue(((EditText) config.findViewById(R.id.config_table)).getText().toString().contains("THEME=2"));
        // The config text is edited as KEY=value lines: an unquoted 5 is saved as an int and a
        // quoted one as a string, while keys left alone, such as PROXY, keep their values.
        text(config, R.id.config_table, ((EditText) config.findViewById(R.id.config_table)).getText() + "NAME=5\nLABEL=\"5\"");
        click(config, R.id.opt_ok);
        assertEquals(5, prefs().getInt("NAME", 0));
        assertEquals("5", prefs().getString("LABEL", ""));
        assertEquals("proxy.test", prefs().getString("PROXY", ""));
    }

    @Test
    public void emptiedNumberFieldsKeepThePeriodAndClearTheIgnoreTime() throws Exception {
        // A period of 20 and an ignore time of 90 are seeded so the test can tell kept values from
        // cleared ones.
        prefs().edit().putInt("ALERTS_PERIOD", 20).commit();
        saveList("FAVORITE_JSON", entry("kitchen", "", 4, 1, "{}").replace("\"alert_ignore\":0", "\"alert_ignore\":90"));
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.action_alerts);
        Dialog alerts = latestDialog();
        check(alerts, R.id.alert_mgmt_cell, true);
        // An empty period field keeps the saved 20, while the cell check box is still saved.
        text(alerts, R.id.alert_mgmt_period, "");
        click(alerts, R.id.opt_ok);
        assertEquals(20, prefs().getInt("ALERTS_PERIOD", 0));
        assertTrue(prefs().getBoolean("ALERTS_CELL", false));

        deviceMenu(activity, R.id.main_favorites, R.id.menu_favorite);
        Dialog favorite = latestDialog();
        text(favorite, R.id.favorite_nic_name, "Kitchen");
        // An empty ignore field is saved as 0 rather than keeping 90.
        text(favorite, R.id.favorite_ignore, "");
        click(favorite, R.id.opt_ok);
        String saved = prefs().getString("FAVORITE_JSON", "");
        assertTrue(saved, saved.contains("\"nic\":\"Kitchen\"") && saved.contains("\"alert_ignore\":0"));
    }

    @Test
    public void networkChangesFadeAndRestoreLinks() throws Exception {
        saveList("FAVORITE_JSON", entry("garage", "", 4, 1, "{}"));
        MainActivity activity = launch();
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);

        // With no active network, the favourite's flags drop to 0 and its name fades to half
        // opacity.
        shadowOf(cm).setActiveNetworkInfo(null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.favoriteList.get(0).getFlags());
        assertEquals(0.5f, row(activity, R.id.main_favorites, 0).findViewById(R.id.device_lname).getAlpha(), 0.01);

        // A connected Wi‑Fi network with an SSID restores flag value 4 and full opacity, and the
        // SSID becomes the pending title.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(info.getSSID(), activity.pendingTitle);
        assertEquals(4, activity.favoriteList.get(0).getFlags());
        assertEquals(1f, row(activity, R.id.main_favorites, 0).findViewById(R.id.device_lname).getAlpha(), 0.01);
    }
}
