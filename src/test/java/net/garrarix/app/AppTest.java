/*
 * Base for the Robolectric tests. Each test gets a fresh DeviceServer on a free local port with
 * user admin. The helpers write stored device lists into the app's preferences, launch
 * MainActivity, wait while idling the main looper, and reach dialogs, list rows and the device
 * menu. Lists must be written before launch, because MainActivity loads them in onCreate.
 */
package net.garrarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;


import java.util.function.BooleanSupplier;

import net.garrarix.stubs.DeviceServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import app.core.DebugLog;

/** Launches MainActivity as the host does, next to a device stand-in with user admin/secret. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected DeviceServer server;

    @Before
    public void startDevice() throws Exception {
        // Port 0 lets the system pick a free port, which deviceUrl reads back.
        server = new DeviceServer(0, "admin", "secret");
        // Each test starts with a clean log, since tests search it for lines.
        DebugLog.reset();
    }

    @After
    public void stopDevice() throws Exception {
        server.close();
    }

    protected String deviceUrl() {
        return "http://127.0.0.1:" + server.port();
    }

    protected static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences prefs() {
        return app().getSharedPreferences("garraRix", Context.MODE_PRIVATE);
    }

    /** A stored list entry, as Device.toJson writes it. */
    protected static String entry(String name, String url, int type, int notify, String persist) {
        // persist is quoted as a JSON string inside the entry; name and url go in as written.
        return "{\"name\":\"" + name + "\",\"nic\":\"\",\"type\":" + type + ",\"url\":\"" + url
                + "\",\"silent\":false,\"notify\":" + notify + ",\"alert_ignore\":0,\"persist\":"
                + org.json.JSONObject.quote(persist) + "}";
    }

    protected static void saveList(String key, String... entries) {
        // commit writes synchronously, so a MainActivity launched next sees the list.
        prefs().edit().putString(key, "{\"devices\":[" + String.join(",", entries) + "]}").commit();
    }

    /** The last MainActivity launched, to drive its lifecycle. */
    protected static ActivityController<MainActivity> main;

    protected static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup runs create, start and resume, so by the time it returns, onCreate has loaded the
        // lists and started the alert service.
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        return main.get();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        // Sleeping and then idling lets work that other threads post to the main looper run; after
        // 15 s the assertion fails with "timed out".
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the first favourite, a device behind the cloud link, and returns the page it opens. */
    protected MainActivity launchCloudDevice(String proxyPath, String persist) {
        // Points the PROXY setting at the test server with the given path; the favourite has type
        // 4 and an empty URL.
        prefs().edit().putString("PROXY", "proxy.test:" + server.port() + proxyPath).commit();
        saveList("FAVORITE_JSON", entry("cloud", "", 4, 1, persist));
        MainActivity activity = launch();
        // Clicking the name opens the device as a user tap would.
        row(activity, R.id.main_favorites, 0).findViewById(R.id.device_lname).performClick();
        return activity;
    }

    protected static Intent waitForPage(MainActivity activity) throws InterruptedException {
        // A one-slot array carries the started intent out of the lambda; each poll takes the next
        // started activity.
        final Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(WebViewActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0];
    }

    protected static Dialog waitForDialog(int viewId) throws InterruptedException {
        // Waits until the newest dialog is showing and contains the view.
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(viewId) != null);
        return latestDialog();
    }

    /** The first dialog shown so far that holds the view. */
    protected static Dialog shownDialog(int viewId) {
        // Searches every dialog shown so far, oldest first, unlike latestDialog.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog.findViewById(viewId) != null)
                return dialog;
        return null;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void click(Dialog dialog, int id) {
        // Idles afterwards, so work the click handler posted runs before the test continues.
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row views of a device list, after layout. */
    protected static View row(MainActivity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Idling first lets the RecyclerView lay out; the result is null if the position has not
        // been laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getLayoutManager().findViewByPosition(position);
    }

    /** Opens a menu item of the device menu of the list's first row. */
    protected static void deviceMenu(MainActivity activity, int listId, int item) {
        // A long click on the name opens the popup; the item's listener is then called directly.
        row(activity, listId, 0).findViewById(R.id.device_lname).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String rowName(MainActivity activity, int listId, int position) {
        return ((TextView) row(activity, listId, position).findViewById(R.id.device_lname)).getText().toString();
    }
}
