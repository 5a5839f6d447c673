/*
 * Shows the web page of one saved device in a WebView with JavaScript on, a JsBridge for the page,
 * and page, chrome and download handlers. onCreate reloads the list named by the "list" extra,
 * finds the device by name and closes at once if it is gone; the address comes from "url", or else
 * from "alert_addr". Downloads go to the public Downloads folder, through DownloadManager or, for
 * blob URLs, through WebViewHandler, and the helpers uniqueFileName and saveBytes write there
 * directly. replaceDevice writes a changed device back into the same list.
 */
package net.garrarix.app;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.core.DeviceLoader;
import app.core.Preferences;

/**
 * Shows a device's page. The device comes from its saved list (extras "device" and "list"), the
 * address from the starter ("url" after a check, "alert_addr" from an alert notification).
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Loaded in onCreate; it is null only before that point or when the activity finished early.
     */
    public Device device;
    public CredentialDialog dialogFactory;
    /**
     * Set while a file chooser is open; onActivityResult answers it once and then clears it.
     */
    public ValueCallback<Uri[]> fileUploadCallback;
    /**
     * When set, Back at the start of the page history keeps the page open instead of closing it.
     */
    public boolean backToHistoryOnly;

    private Preferences prefs;
    private DeviceAdapter list;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = new Preferences(getSharedPreferences("garraRix", MODE_PRIVATE), false);
        AppUtils.applyTheme(this, prefs.getInt("THEME", 1), R.layout.activity_web);
        Intent intent = getIntent();
        // The listener arguments are null because this adapter is never shown; it only holds the
        // saved list for the lookup and for replaceDevice.
        list = new DeviceAdapter(intent.getIntExtra("list", 0), false, this, null, null);
        new DeviceLoader(this, prefs).loadDevices(list.getMode(), list, "");
        String name = intent.getStringExtra("device");
        device = name == null ? null : list.findDevice(name);
        // Without a name or a saved match, the page closes; the return keeps the rest of onCreate
        // from running with a null device.
        if (device == null) {
            finish();
            return;
        }
        setTitle(device.getDisplayName());
        dialogFactory = new CredentialDialog(this);
        final WebViewHandler handler = new WebViewHandler(this);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        // The page reaches JsBridge as window.garraRixMobileApp, bound to this device.
        webView.addJavascriptInterface(new JsBridge(this, device), "garraRixMobileApp");
        webView.setWebViewClient(handler);
        webView.setWebChromeClient(new WebChromeHandler(this));
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String disposition, String mime, long length) {
                String file = URLUtil.guessFileName(url, disposition, mime);
                // DownloadManager fetches only http and https addresses, so a blob URL, which
                // exists only inside the page, is read out through the WebView by the handler.
                if (url.startsWith("blob:")) {
                    handler.downloadBlob(webView, url, file, mime, 0, WebViewActivity.this);
                } else {
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                    request.setMimeType(mime);
                    // Saved under the guessed name in the public Downloads folder, with a
                    // notification when the download completes.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, file);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
                }
            }
        });
        String url = intent.getStringExtra("url");
        // An explicit "url" wins; an alert notification passes "alert_addr" instead.
        webView.loadUrl(url != null ? url : intent.getStringExtra("alert_addr"));
    }

    @Override
    public void onBackPressed() {
        // webView is null when onCreate finished early.
        if (webView != null && webView.canGoBack())
            webView.goBack();
        else if (!backToHistoryOnly)
            super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The chooser callback must be answered even on cancel, where null tells the WebView no
        // file was picked; clearing it stops a later result from answering it twice.
        if (requestCode == 6000 && fileUploadCallback != null) {
            Uri[] result = resultCode == RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
            fileUploadCallback.onReceiveValue(result);
            fileUploadCallback = null;
        }
    }

    private static File downloads() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    // A name not yet taken in the public Downloads folder: "a.csv", then "a-1.csv", "a-2.csv"...
    public String uniqueFileName(String name) {
        // The last dot splits off the extension, so "a.tar.gz" becomes "a.tar-1.gz", and a name
        // without a dot gets a plain suffix. Only files that exist at the time of the call are
        // checked.
        int dot = name.lastIndexOf('.');
        String base = dot < 0 ? name : name.substring(0, dot);
        String ext = dot < 0 ? "" : name.substring(dot);
        String unique = name;
        for (int i = 1; new File(downloads(), unique).exists(); i++)
            unique = base + "-" + i + ext;
        return unique;
    }

    public void saveBytes(String name, byte[] bytes) throws IOException {
        File dir = downloads();
        // mkdirs does nothing when the folder exists; a file already there under this name is
        // overwritten, and the stream is closed even when the write throws.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(bytes);
        }
    }

    public void showToast(final String text) {
        // Posts to the UI thread, so it can be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WebViewActivity.this, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    // Stores the changed device back into its saved list.
    public void replaceDevice(Device changed) {
        // Every entry with that name is replaced, and the whole list is saved even if none
        // matched.
        for (int i = 0; i < list.getItemCount(); i++)
            if (list.getDevice(i).getName().equals(changed.getName()))
                list.replaceAt(i, changed);
        prefs.saveDevices(list);
    }
}
