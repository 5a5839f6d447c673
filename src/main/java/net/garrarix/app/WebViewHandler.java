/*
 * Handles page-loading events for WebViewActivity. It patches console.log at each page start and
 * finishes the activity when a quit page is requested. It answers HTTP auth first with the
 * device's saved credentials and then with a user dialog. It can also fetch a URL inside the page
 * and pass it as a data URL to SaveBlob on the page's garraRixMobileApp object. The saved user and
 * password are read from the device extras once, when the handler is built.
 */
package net.garrarix.app;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.core.DebugLog;

public class WebViewHandler extends WebViewClient {
    private WebViewActivity activity;
    private int sslPolicy = 2; // 2 = proceed despite certificate errors
    /**
     * savedUser is cleared after its first use, while savedPassword stays.
     */
    private String savedUser, savedPassword;

    public WebViewHandler(WebViewActivity activity) {
        this.activity = activity;
        // The last used name is read from the "auth//lastCredentials" extra and its password is
        // looked up in "auth//credentials"; setCredentials is told not to save them again.
        savedUser = AppUtils.getUserName(activity.device.getExtra("auth//lastCredentials"));
        savedPassword = AppUtils.findPassword(savedUser, activity.device.getExtra("auth//credentials"));
        activity.device.setCredentials(savedUser, savedPassword, false);
        DebugLog.debug("DDD-WEB", "WebViewCient: " + savedUser);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String jsString(String value) {
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'")
                .replace("\n", "\\n").replace("\r", "\\r");
    }

    public void downloadBlob(WebView wv, final String url, final String filename, String mime, int notificationId, Activity act) {
        // The script runs in the page. On status 200 it reads the blob as a data URL and passes it
        // to SaveBlob, whose "base64," split expects that form. Any other status does nothing, so
        // no toast or notification appears. notificationId is inserted as a bare number.
        wv.loadUrl("javascript: var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', '" + jsString(url) + "', true);"
                + "xhr.setRequestHeader('Content-type','text/csv');"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function(e) {"
                + "    if (this.status == 200) {"
                + "        var blobBytes = this.response;"
                + "        var reader = new FileReader();"
                + "        reader.readAsDataURL(blobBytes);"
                + "        reader.onloadend = function() {"
                + "            base64data = reader.result;"
                + "            garraRixMobileApp.SaveBlob('" + jsString(filename) + "'," + notificationId + ",base64data,'" + jsString(mime) + "');"
                + "        }"
                + "    }"
                + "};xhr.send();");
    }

    @Override
    public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
        // After the patch, console.log('a', 1) reaches WebChromeHandler.onConsoleMessage as the
        // single message "a 1".
        DebugLog.debug("DDD-WEB", "onPageStarted - " + url);
        // make console.log pass all its arguments joined into a single string
        view.loadUrl("javascript:(function(){var ol=console.log;console.log=function(){ol.call(console,[].slice.call(arguments).join(' '));}})();");
    }

     @Override
     public void onReceivedError(WebView view,
             WebResourceRequest request,
             WebResourceError error) {
         DebugLog.error("DDD-WEB", "onReceivedError for " + request.getMethod() + "," + request.getUrl() + "," + error.toString());
     }


    @Override
    public void onReceivedHttpAuthRequest(WebView view, final HttpAuthHandler handler, String host, String realm) {
        // stored credentials are tried once, after that the user is asked
        String suggest = savedUser;
        // Clearing savedUser means that if the stored pair is rejected, the next request shows the
        // dialog rather than sending the same pair again.
        if (suggest != null) {
            handler.proceed(suggest, savedPassword);
            savedUser = null;
        } else {
            activity.dialogFactory.showAuthDialog(activity.device, realm, new CredentialDialog.CredentialsListener() {
                @Override
                public void onCredentials(String user, String password, boolean cancelled, boolean save) {
                    // A null user means the dialog ended without credentials, and the request is
                    // cancelled. Otherwise the pair is given to the device with the user's save
                    // choice before proceeding.
                    if (user != null) {
                        activity.device.setCredentials(user, password, save);
                        handler.proceed(user, password);
                    } else {
                        handler.cancel();
                    }
                }
            });
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        DebugLog.debug("DDD-WEB", "WebView SSL cert error: " + error.getUrl());
        if (sslPolicy == 2) {
            handler.proceed();
        } else {
            handler.cancel();
        }
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A URL ending in "/quit.html" closes the activity; the base class result is still
        // returned, which lets the WebView load it.
        if (url.endsWith("/quit.html"))  activity.finish();
        return super.shouldOverrideUrlLoading(view, url);
    }
}
