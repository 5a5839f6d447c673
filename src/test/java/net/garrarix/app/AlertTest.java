/*
 * Tests the alert feature with Robolectric against the device server that AppTest starts. The
 * service tests launch MainActivity, take the AlertService intent it started, and run one pass at
 * a time with runPass; they then read notification 4000 and the ALERTS_TS state in the
 * preferences. The check tests skip the service and call AlertChecker.checkAlerts on a single
 * device built from a stored-list entry. The last test sends a boot broadcast and looks for the
 * service start.
 */
package net.garrarix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import app.core.DebugLog;
import app.core.Preferences;

/** Job 8: alerts, from the service MainActivity starts, and the rules AlertChecker follows. */
public class AlertTest extends AppTest {

    private static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static boolean logged(String text) {
        // Scans the whole DebugLog, which runPass resets first so lines from earlier passes cannot
        // match.
        for (int i = 0; i < DebugLog.size(); i++)
            if (DebugLog.getEntry(i).contains(text))
                return true;
        return false;
    }

    /** One pass of the service started with the intent: waits for it, then destroys the service. */
    private static void runPass(Intent start) throws Exception {
        DebugLog.reset();
        // create and startCommand drive the service the way the platform would; the pass itself
        // runs on the service's own thread.
        ServiceController<AlertService> service = Robolectric.buildService(AlertService.class, start).create();
        service.startCommand(0, 1);
        // Either log line ends a pass: one is written after checking, the other when there is
        // nothing to check.
        waitFor(() -> logged("check done") || logged("no devices to check"));
        service.destroy();
        // The worker is a static field read by reflection; joining it, for up to 5 s, keeps one
        // pass from overlapping the next test step.
        Field thread = AlertService.class.getDeclaredField("thread");
        thread.setAccessible(true);
        ((Thread) thread.get(null)).join(5000);
    }

    @Test
    public void serviceNotifiesNewAlertsOnce() throws Exception {
        server.addAlert(3, 1, 0x1000, "Door", "front");
        server.addAlert(5, 2, 0x0800, "Smoke", "hall");
        // Two favourites: "kitchen" with notify 1, and "off" with notify -1, which the pass must
        // never request.
        saveList("FAVORITE_JSON", entry("kitchen", deviceUrl(), 8, 1, "{}"), entry("off", deviceUrl() + "/off", 8, -1, "{}"));
        MainActivity activity = launch();
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(AlertService.class.getName(), start.getComponent().getClassName());

        runPass(start);
        Notification alert = shadowOf(notifications()).getNotification(4000);
        // One notification holds both alerts, as two text lines, with Smoke(2) in its title.
        assertEquals("kitchen: Smoke(2)", alert.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(2, alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
        Intent open = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("kitchen", open.getStringExtra("device"));
        // Tapping the notification opens the device page, with the stored address passed as
        // alert_addr.
        assertEquals(deviceUrl(), open.getStringExtra("alert_addr"));
        // The pass records 0x1000, the higher of the two alert timestamps, for the device; this is
        // what keeps the second pass quiet.
        JSONObject state = new JSONObject(prefs().getString("ALERTS_TS", "")).getJSONArray("devices").getJSONObject(0);
        assertEquals("kitchen", state.getString("name"));
        assertEquals(0x1000, state.getLong("ts"));
        assertFalse(server.requests.toString(), server.requests.toString().contains("/off"));
        // The service has been started again after the pass.
        assertEquals(AlertService.class.getName(), shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        // With the notification cleared, a second pass over the same alerts must not post again.
        notifications().cancelAll();
        runPass(start);
        assertNull(shadowOf(notifications()).getNotification(4000));
    }

    @Test
    public void alertsTurnedOffAndOnAgainPollAgain() throws Exception {
        MainActivity activity = launch();
        Intent start = shadowOf(activity.getApplication()).getNextStartedService();
        // The switch in the alerts dialog turns alerts off; a service started after that logs quit
        // and stops.
        shadowOf(activity).clickMenuItem(R.id.action_alerts);
        ((CheckBox) latestDialog().findViewById(R.id.alert_mgmt_enabled)).setChecked(false);
        click(latestDialog(), R.id.opt_ok);
        Robolectric.buildService(AlertService.class, start).create().startCommand(0, 1);
        waitFor(() -> logged("Alerts - quit"));

        shadowOf(activity).clickMenuItem(R.id.action_alerts);
        ((CheckBox) latestDialog().findViewById(R.id.alert_mgmt_enabled)).setChecked(true);
        click(latestDialog(), R.id.opt_ok);
        // Switching alerts back on starts the service again, and that start must complete a full
        // pass.
        runPass(shadowOf(activity.getApplication()).getNextStartedService());
    }

    private static Notification check(String persist, int notify, String url, int ignore) throws Exception {
        // alert_ignore is set after entry(), so each test can choose its own value.
        JSONObject json = new JSONObject(entry("kitchen", url, 8, notify, persist)).put("alert_ignore", ignore);
        Device device = AppUtils.parseDevice(json, "proxy.invalid");
        new Preferences(prefs(), false);
        // AlertChecker runs directly on this thread with a fresh AlertState; the result is read
        // from notification 4000 and is null when nothing was posted.
        new AlertChecker(app(), null, true).checkAlerts(device, 0, new AlertState(0, 0));
        return shadowOf(notifications()).getNotification(4000);
    }

    @Test
    public void alertsBelowTheNotifyModeAreLeftOut() throws Exception {
        server.addAlert(3, 1, 0x1000, "Door", "front");
        server.addAlert(5, 1, 0x0800, "Smoke", "hall");
        // With notify 4, only the alert whose first number is 5 is listed; the one with 3 is left
        // out.
        Notification alert = check("{}", 4, deviceUrl(), 0);
        assertEquals("[  Smoke: hall]", Arrays.toString(alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
    }

    @Test
    public void aLogLongerThanOneReadKeepsItsAccentedText() throws Exception {
        // The 5000 extra characters make the log longer than one read. The title keeps its umlaut
        // and the line still ends in x, so the text is neither cut short nor garbled where the
        // reads meet.
        server.addAlert(5, 1, 0x0800, "T\u00fcr", "K\u00fcche " + "x".repeat(5000));
        Notification alert = check("{}", 1, deviceUrl(), 0);
        assertEquals("kitchen: T\u00fcr", alert.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(alert.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString().endsWith("xxx"));
    }

    @Test
    public void savedCredentialsOpenTheProtectedLog() throws Exception {
        server.addAlert(5, 1, 0x0800, "Smoke", "hall");
        Notification alert = check(OpenDeviceTest.SAVED, 1, deviceUrl(), 0);
        // With saved credentials, only the protected log path is requested, and the notification
        // asks the page for alert details.
        assertTrue(server.requests.contains("/cgi-bin/protected/alert?w=0"));
        assertFalse(server.requests.contains("/cgi-bin/alert?w=0"));
        assertTrue(shadowOf(alert.contentIntent).getSavedIntent().getBooleanExtra("alert_details", false));
    }

    @Test
    public void anUnreachableDevicePastItsIgnoreTimeGivesTheConnectAlert() throws Exception {
        int closedPort;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening there,
        // so connecting fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The same failure gives the connect alert with alert_ignore 10 and no notification with
        // 11.
        Notification alert = check("{}", 1, "http://127.0.0.1:" + closedPort, 10);
        assertEquals("kitchen: " + app().getString(R.string.alert_connect), alert.extras.getString(Notification.EXTRA_TITLE));
        notifications().cancelAll();
        assertNull(check("{}", 1, "http://127.0.0.1:" + closedPort, 11));
    }

    @Test
    public void bootStartsTheService() {
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Idling the main looper delivers the broadcast before the started services are read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf((Application) app()).getNextStartedService();
        assertEquals(AlertService.class.getName(), start.getComponent().getClassName());
    }
}
