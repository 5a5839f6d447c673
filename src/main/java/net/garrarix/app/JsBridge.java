/*
 * Exposes methods to the page's JavaScript. It reports connection status and shows a single
 * failure dialog, stores per-device keys in Device extras, sets a back-navigation option, and
 * saves base64 data URLs to files with a toast and a notification. SaveBlob expects the data URL
 * form that WebViewHandler.downloadBlob produces.
 */
package net.garrarix.app;

import android.app.Dialog;
import android.app.PendingIntent;
import android.util.Base64;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Button;

import app.core.DebugLog;

/** Methods callable from the page's JavaScript */
public class JsBridge {
    Device device;
    WebViewActivity activity;

    public JsBridge(WebViewActivity activity, Device device) {
        this.activity = activity;
        this.device = device;
    }
    /**
     * Non-null while the connection failure dialog is showing; it blocks a second dialog and is
     * cleared when the connection comes back.
     */
    Dialog dialog = null;

    @JavascriptInterface
    public boolean ConnActive(int status) {
        DebugLog.debug("DDD-WEB", "JS connection active - " + status);
        if (status == 1) {
            if (dialog != null) {
                dialog.dismiss();
                dialog = null;
            }
            return true;
        } else if (dialog != null) {
            return true;
        }
        dialog = activity.dialogFactory.createDialog(R.layout.bar_conn_fail, device.getDisplayName());
        Button okButton = dialog.findViewById(R.id.opt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.finish();
            }
        });
        return true;
    }

    @JavascriptInterface
    public String GetKey(String key) {
        return device.getExtra(key);
    }

    @JavascriptInterface
    public void SaveBlob(String filename, int notificationId, String base64, String mimeType) {
        String filepath = null, errmsg = null;
        DebugLog.debug("DDD-WEB", "SaveBlob:" + filename + ":" + mimeType);
        if (mimeType == null)  mimeType = "*/*";
        // A notificationId of 0 means a new download: it gets the next id and a filename made
        // unique by the activity. A non-zero id uses filename as the path as given.
        if (notificationId == 0) {
            notificationId = ++AppUtils.DOWNLOAD_NOTIFY_ID;
            filepath = activity.uniqueFileName(filename);
        } else {
            filepath = filename;
        }
        // The message starts as the failure text and switches to the success text only after the
        // bytes are saved, so every failure path reports failure.
        errmsg = activity.getString(R.string.toast_download_failed);

        // Expects a data URL. The payload is everything after "base64,", whose seven characters
        // are skipped; in "data:text/csv;base64,<data>" only <data> is decoded.
        if(base64.indexOf("base64,") >= 0) {
            try {
                byte[] bytes = Base64.decode(base64.substring(base64.indexOf("base64,") + 7), Base64.DEFAULT);
                activity.saveBytes(filepath, bytes);
                errmsg = activity.getString(R.string.toast_downloaded);
            } catch (Exception e) {
                DebugLog.debug("DDD-WEB", "String decode error - " + e);
                mimeType = null;
            }
        } else {
            DebugLog.debug("DDD-WEB", filepath + ": bad base64 string - " + base64);
            mimeType = null;
        }
        // A null mimeType marks a failed decode or save, so the notification is built as not good.
        boolean goodFile = mimeType != null;
        activity.showToast(errmsg);
        // The toast and the notification are shown on both success and failure; the notification's
        // intent opens filepath with the given type.
        PendingIntent pendingIntent = AppUtils.buildDownloadIntent(activity.getApplicationContext(), "DOWNLOAD_OPEN", filepath, mimeType);
        AppUtils.buildNotification(activity, notificationId, goodFile, R.drawable.download, pendingIntent, false, "", filepath, errmsg, null);
    }

    @JavascriptInterface
    public void SetKey(String key, String value) {
        device.putExtra(key, value);
        // Each SetKey hands the updated device to the activity right away.
        activity.replaceDevice(device);
    }

    @JavascriptInterface
    public void SetOption(String key, String value) {
        if (key.equals("canGoBack")) {
            // "true" and "on" match in any letter case, "1" only as written; any other value turns
            // the flag off.
            activity.backToHistoryOnly = value.toLowerCase().equals("true") || value.toLowerCase().equals("on") || value.equals("1");
        } else {
            DebugLog.debug("DDD-WEB", "SetOption: unknown key - " + key + " = " + value);
        }
    }
}  // JsBridge
