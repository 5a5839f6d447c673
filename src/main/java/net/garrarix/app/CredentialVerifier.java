/*
 * Checks whether a device's URL at a given index serves the expected page, and reports a
 * normalised result code. The constructor loads the device's last used credentials into the
 * account and immediately starts a background thread. That thread runs verifyIndex, which tries
 * HTTPS first and falls back to plain HTTP. Each attempt goes through fetch, which turns the HTTP
 * status and body into a small code: 0 when the expected text is found, 3 when it is missing, 4
 * for auth failures, 1 for not found, 5 for the -499 status, 2 otherwise. The callback runs on
 * that worker thread with the final code and body.
 */
package net.garrarix.app;

import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import app.core.DebugLog;

public class CredentialVerifier {

    private Device account;
    private int index;
    private boolean ignoreCertErrors;
    private String url;
    private String expectedSnippet;
    private MainActivity activity;
    private String savedLogin, savedPassword, authHeader;
    private DigestAuthClient client;
    public interface VerifyCallback {
        void onVerified(int code, String data);
    }
    private VerifyCallback callback;

    public CredentialVerifier(Device account, int index, boolean ignoreCertErrors,
                              String url, String expectedSnippet,
                              MainActivity activity, VerifyCallback callback) {
        this.account = account;
        this.index = index;
        this.ignoreCertErrors = ignoreCertErrors;
        this.url = url;
        this.expectedSnippet = expectedSnippet;
        this.activity = activity;
        this.callback = callback;
        this.authHeader = null;
        this.client = new DigestAuthClient(activity, account);

        // The stored last-credentials extra gives the user name, whose password is then looked up
        // in the stored credential list and set on the account before any request is made.
        String last = account.getExtra("auth//lastCredentials");
        savedLogin = AppUtils.getUserName(last);
        savedPassword = AppUtils.findPassword(savedLogin, account.getExtra("auth//credentials"));
        account.setCredentials(savedLogin, savedPassword, false);

        // Verification starts as soon as the object is constructed; the callback is invoked on
        // this new thread, not on the caller's thread.
        new Thread() {
            public void run() {
                DigestAuthClient.HttpResult result = verifyIndex(account, index, ignoreCertErrors);
                callback.onVerified(result.code, result.body);
            }
        }.start();
    }

    // For index 2 every certificate and host name is accepted on this verifier's own connections;
    // otherwise the app's verifier is used.
    private void installTrustPolicy(int forIndex, boolean verify) {
        // With verification disabled, trust and host name handling are left unchanged.
        if (!verify) {
            return;
        }
        if (forIndex != 2) {
            if (MainActivity.hostnameVerifier != null) {
                // Sets the process-wide default, which affects every HttpsURLConnection opened
                // afterwards, not only this client.
                HttpsURLConnection.setDefaultHostnameVerifier(MainActivity.hostnameVerifier);
            }
            return;
        }
        if (AppUtils.isFlagSet(4)) {
            DebugLog.debug("DDD", "ignore certificate errors");
        }
        TrustManager[] dummyManager = new TrustManager[] {
                new X509TrustManager() {
                    @Override public void checkClientTrusted(X509Certificate[] x, String t) { }
                    @Override public void checkServerTrusted(X509Certificate[] x, String t) { }
                    @Override public X509Certificate[] getAcceptedIssuers() { return null; }
                }
        };
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, dummyManager, new java.security.SecureRandom());
            client.trustAllFactory = sc.getSocketFactory();
        } catch (Exception ex) {
            // On failure only the error is logged; the socket factory is not assigned, but the
            // host name verifier below is still installed.
            DebugLog.error("DDD", "error installing null trust manager - " + ex);
        }
        client.trustAllVerifier = new HostnameVerifier() {
            @Override public boolean verify(String hostname, SSLSession session) {
                return true;
            }
        };
    }

    private DigestAuthClient.HttpResult verifyIndex(Device account, int index, boolean ignoreCertErrors) {
        String url = account.getUrl(index);
        DebugLog.debug("DDD", "Verifying " + account.getDisplayName() + " = " + url);
        // A missing or empty URL yields code 2 without any request.
        if (url == null || url.isEmpty()) {
            return new DigestAuthClient.HttpResult(2);
        }
        // HTTPS is tried first; getUrl is called again after each toggle so the request uses the
        // URL for the scheme now selected.
        account.toggleHttps(index, true);
        installTrustPolicy(index, ignoreCertErrors);

        DigestAuthClient.HttpResult result = fetch(account.getUrl(index), account.getName(), index);
        // Any result other than 0 or 5 triggers a plain HTTP retry, whose result is returned even
        // if worse; for example, an HTTPS 404 (code 1) followed by an HTTP 200 containing the
        // snippet returns 0.
        if (result.code != 0 && result.code != 5) {
            account.toggleHttps(index, false);
            result = fetch(account.getUrl(index), account.getName(), index);
        }
        return result;
    }

    // Replaces the HTTP status with a verification result code.
    private DigestAuthClient.HttpResult fetch(String urlToRead, String deviceName, int forIndex) {
        HashMap<String, String> requestProperties = new HashMap<String, String>();
        if (authHeader != null) {
            requestProperties.put("Authorization", authHeader);
        }
        DigestAuthClient.HttpResult result = client.get("GET", urlToRead, url, requestProperties, null);

        int normalized = result.code;
        switch (result.code) {
            case 200:
                // The body is lowercased before the search, so expectedSnippet only matches if it
                // is itself lowercase.
                normalized = result.body.toLowerCase().contains(expectedSnippet) ? 0 : 3;
                break;
            case 401:
            case 403:
                normalized = 4;
                break;
            case 404:
                normalized = 1;
                break;
            case -499:
                // Code 5 is one of the two codes that stop the plain HTTP retry in verifyIndex.
                normalized = 5;
                break;
            default:
                // Every other status, such as 500, becomes 2.
                normalized = 2;
                break;
        }
        result.code = normalized;
        return result;
    }
}
