/*
 * Tests WebViewActivity opened through MainActivity for a cloud device: the URL it loads, the
 * JavaScript bridge it registers, bridge keys kept across a relaunch, confirm and lost-connection
 * dialogs, console logging, HTTP auth, the upload file chooser and blob downloads saved to
 * Downloads with a notification. openPage stores the page intent so that startPage can later build
 * a fresh WebViewActivity from the same intent. The web and bridge helpers reach the WebView
 * through its Robolectric shadow, so tests call its clients and the bridge directly instead of
 * loading real pages.
 */
package net.garrarix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.webkit.ConsoleMessage;
import android.webkit.HttpAuthHandler;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.garrarix.stubs.DeviceServer;

import app.core.DebugLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 5, 6, 7: the device page, uploads and downloads, from MainActivity opening a device. */
public class WebPageTest extends AppTest {
    /**
     * Holds the intent from the last openPage; startPage reads it, so openPage must run first in
     * each test.
     */
    private Intent page;

    /**
     * The auth test passes OpenDeviceTest.SAVED as persist and expects those credentials to be
     * offered first; the other tests pass an empty JSON object.
     */
    private WebViewActivity openPage(String persist) throws Exception {
        page = waitForPage(launchCloudDevice("", persist));
        return startPage();
    }

    private WebViewActivity startPage() {
        // setup runs the activity through create, start and resume, so the WebView and its clients
        // are in place before a test reads them.
        return Robolectric.buildActivity(WebViewActivity.class, page).setup().get();
    }

    private static ShadowWebView web(WebViewActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view));
    }

    private static JsBridge bridge(WebViewActivity activity) {
        // The bridge is looked up under the name that page scripts call, the same name that
        // appears in the SaveBlob call checked in the download test.
        return (JsBridge) web(activity).getJavascriptInterface("garraRixMobileApp");
    }

    @Test
    public void pageLoadsTheDeviceUrlWithTheBridge() throws Exception {
        WebViewActivity activity = openPage("{}");
        assertEquals("http://cloud.proxy.test:" + server.port(), web(activity).getLastLoadedUrl());
        assertTrue(web(activity).getWebViewClient() instanceof WebViewHandler);
        assertTrue(web(activity).getWebChromeClient() instanceof WebChromeHandler);

        // A key set through the bridge must outlive this page: MainActivity is cycled back to
        // resumed and its lists are refreshed, then both a new page and the first favourite must
        // still give the value.
        bridge(activity).SetKey("theme", "blue");
        main.pause().stop().restart().start().resume();
        main.get().refreshLists(false);
        assertEquals("blue", bridge(startPage()).GetKey("theme"));
        assertEquals("blue", launch().favoriteList.get(0).getExtra("theme"));
    }

    @Test
    public void lostConnectionAndConfirmDialogsAndConsoleLog() throws Exception {
        WebViewActivity activity = openPage("{}");
        // A one-element array lets the lambda record the result, because locals captured by a
        // lambda must be effectively final.
        final boolean[] confirmed = new boolean[1];
        JsResult.ResultReceiver receiver = result -> confirmed[0] = result.getResult();
        // The confirm is shown in the app's own dialog with the page's message, and its OK button
        // confirms the JsResult that reaches the receiver.
        web(activity).getWebChromeClient().onJsConfirm(null, "", "Reboot?", new JsResult(receiver));
        assertEquals("Reboot?", ((TextView) latestDialog().findViewById(R.id.alert_text)).getText().toString());
        click(latestDialog(), R.id.opt_ok);
        assertTrue(confirmed[0]);

        web(activity).getWebChromeClient().onConsoleMessage(new ConsoleMessage("page says hi", "", 1, ConsoleMessage.MessageLevel.LOG));
        // Only the end of the newest log entry is checked, so any prefix the log adds before the
        // message is allowed.
        assertTrue(DebugLog.getEntry(DebugLog.size() - 1).endsWith("page says hi"));

        // ConnActive(0) reports a lost connection; acknowledging the dialog that follows must
        // finish the page.
        bridge(activity).ConnActive(0);
        click(latestDialog(), R.id.opt_ok);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void httpAuthUsesSavedCredentialsOnceThenAsks() throws Exception {
        WebViewActivity activity = openPage(OpenDeviceTest.SAVED);
        final List<String> given = new ArrayList<>();
        // proceed is overridden to record each user and password pair in the order they are given.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                given.add(user + ":" + password);
            }
        };
        WebViewHandler client = (WebViewHandler) web(activity).getWebViewClient();
        // The same request comes twice: the first is answered from the saved credentials with no
        // dialog, and the second opens the auth dialog, so saved credentials are tried only once.
        client.onReceivedHttpAuthRequest(null, handler, "cloud", DeviceServer.REALM);
        client.onReceivedHttpAuthRequest(null, handler, "cloud", DeviceServer.REALM);
        Dialog auth = waitForDialog(R.id.auth_name);
        ((EditText) auth.findViewById(R.id.auth_name)).setText("guest");
        ((EditText) auth.findViewById(R.id.auth_pass)).setText("pw");
        click(auth, R.id.opt_ok);
        assertEquals(List.of("admin:secret", "guest:pw"), given);

        // Loading quit.html is intercepted and finishes the activity.
        client.shouldOverrideUrlLoading(null, "http://cloud.proxy.test/quit.html");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileInputOpensTheChooserAndReturnsThePickedFile() throws Exception {
        // External storage holds a folder, a .csv file and a .txt file; with accept type .csv the
        // chooser lists two items, folder first, so position 1 is a.csv.
        File root = Environment.getExternalStorageDirectory();
        new File(root, "sub").mkdirs();
        Files.write(new File(root, "a.csv").toPath(), "1,2".getBytes());
        Files.write(new File(root, "b.txt").toPath(), "x".getBytes());
        WebViewActivity activity = openPage("{}");
        final Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = value -> picked[0] = value;
        web(activity).getWebChromeClient().onShowFileChooser(null, callback, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {".csv"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        });
        // Robolectric only records the activity started for a result, so the chooser is built by
        // hand from that intent.
        Intent chooserIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileChooser chooser = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
        ListView list = chooser.findViewById(R.id.chooser_list);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("sub", ((File) list.getAdapter().getItem(0)).getName());
        list.performItemClick(null, 1, 1);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        // The chooser's result intent is handed back to the page, which must pass the picked URI
        // to the callback and clear fileUploadCallback.
        shadowOf(activity).receiveResult(chooserIntent, Activity.RESULT_OK, shadowOf(chooser).getResultIntent());
        assertArrayEquals(new Uri[] {Uri.fromFile(new File(root, "a.csv"))}, picked[0]);
        assertNull(activity.fileUploadCallback);

        // A second chooser on the same intent checks that Back ends it with RESULT_CANCELED.
        FileChooser again = Robolectric.buildActivity(FileChooser.class, chooserIntent).setup().get();
        again.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
        assertTrue(again.isFinishing());
    }

    @Test
    public void blobDownloadIsSavedUnderAFreeNameAndItsNotificationOpensIt() throws Exception {
        // as on a device, the public folders are under external storage, where the FileProvider looks
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        WebViewActivity activity = openPage("{}");
        // For a blob URL, the listener loads script that calls the bridge's SaveBlob with the
        // filename taken from the Content-Disposition header.
        web(activity).getDownloadListener().onDownloadStart("blob:http://cloud/1", "", "attachment; filename=\"log.csv\"", "text/csv", 3);
        assertTrue(web(activity).getLastLoadedUrl().contains("garraRixMobileApp.SaveBlob('log.csv',0,"));

        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // An existing log.csv sends the first save to log-1.csv; the second save, with both names
        // taken, goes to log-2.csv, the file the notification must open.
        Files.write(new File(downloads, "log.csv").toPath(), "old".getBytes());
        bridge(activity).SaveBlob("log.csv", 0, "data:text/csv;base64,MSwy", "text/csv");
        assertEquals("1,2", new String(Files.readAllBytes(new File(downloads, "log-1.csv").toPath())));
        assertEquals(app().getString(R.string.toast_downloaded), ShadowToast.getTextOfLatestToast());
        bridge(activity).SaveBlob("log.csv", 0, "data:text/csv;base64,Myw0", "text/csv");

        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Only one notification is kept under DOWNLOAD_NOTIFY_ID, so after the second save its
        // content intent points at log-2.csv.
        Notification notification = shadowOf(nm).getNotification(AppUtils.DOWNLOAD_NOTIFY_ID);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        ComponentName viewer = new ComponentName("viewer", "viewer.View");
        // A viewer activity that handles ACTION_VIEW for text/csv is registered so the open intent
        // has a matching activity.
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/csv");
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(viewer, filter);
        // create only runs onCreate, so onStartCommand is called by hand with the notification's
        // saved intent.
        DownloadService service = Robolectric.buildService(DownloadService.class, open).create().get();
        service.onStartCommand(open, 0, 1);
        Intent view = shadowOf(service).getNextStartedActivity();
        // The file is handed out as a content URI under the app's provider authority and its
        // downloads path, not as a file URI.
        assertEquals("content://net.garrarix.app.provider/downloads/log-2.csv", view.getData().toString());
    }

    @Test
    public void badBase64TellsTheFailure() throws Exception {
        WebViewActivity activity = openPage("{}");
        // A string that is not a data URL makes SaveBlob show the failure toast instead of writing
        // a file.
        bridge(activity).SaveBlob("x.csv", 0, "not a data url", "text/csv");
        assertEquals(app().getString(R.string.toast_download_failed), ShadowToast.getTextOfLatestToast());
    }
}
