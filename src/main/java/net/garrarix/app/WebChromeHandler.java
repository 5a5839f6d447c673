/*
 * Handles the WebView's browser-side events for WebViewActivity. Page console messages go to
 * DebugLog at matching levels, JavaScript confirm() is shown as an app dialog, and file input
 * requests launch the FileChooser activity with the page's accepted types.
 */
package net.garrarix.app;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.core.DebugLog;

public class WebChromeHandler extends WebChromeClient {
    private WebViewActivity activity;
    public WebChromeHandler(WebViewActivity activity) {
        this.activity = activity;
    }

    @Override public boolean onConsoleMessage(ConsoleMessage cm) {
        String source = cm.sourceId();
        // Adds the source and line as a prefix, as in "[app.js:12] text"; with an empty source
        // only the message is logged.
        String msg = (source.equals("") ? "" : "["+source+":"+cm.lineNumber()+"] ")
                + cm.message();
        switch (cm.messageLevel()) {
            case DEBUG: DebugLog.debug("JSC", msg); break;
            case ERROR: DebugLog.error("JSC", msg); break;
            case LOG:   DebugLog.verbose("JSC", msg); break;
            case WARNING: DebugLog.warn("JSC", msg); break;
            // Levels not listed, such as TIP, are dropped.
            default: break;
        }
        // Returning true marks the message as handled.
        return true;
    }

    @Override public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        DebugLog.debug("DDD-WEB", "Confirmation dialog");
        // Returning true below means the page waits until one of the two buttons calls cancel or
        // confirm on result.
        final Dialog dialog = activity.dialogFactory.createDialog(R.layout.bar_alert,"");
        TextView textView = dialog.findViewById(R.id.alert_text);
        textView.setText(message);
        Button offButton = dialog.findViewById(R.id.opt_no);
        offButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                result.cancel();
            }
        });
        Button onButton = dialog.findViewById(R.id.opt_ok);
        onButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                result.confirm();
            }
        });
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A still-open earlier request is answered with null, so the page sees it end before the
        // new callback takes its place.
        if (activity.fileUploadCallback != null){
            activity.fileUploadCallback.onReceiveValue(null);
        }
        activity.fileUploadCallback = filePathCallback;
        Intent i = new Intent(activity, FileChooser.class);
        i.putExtra("mime_types", fileChooserParams.getAcceptTypes());
        // The chosen files come back to the activity's result handler under request code 6000.
        activity.startActivityForResult(i, 6000);
        return true;
    }
}
