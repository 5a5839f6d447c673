package net.garrarix.app;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.core.DebugLog;

public class DigestAuthClient {
    /**
     * A new client replaces this shared map, dropping cached headers for all clients. Keys are the
     * full URL plus path.
     */
    private static Map<String, String> authCache;

    public static class Credentials {
        String user;
        String password;
        boolean cancelled;

        public Credentials(String user, String password, boolean cancelled) {
            this.user = user;
            this.password = password;

            this.cancelled = cancelled;
        }
    }

    public static class HttpResult {
        int code;
        String body;
        HttpURLConnection connection;
        public HttpResult(int code) {
            this.code = code;
            this.body = null;
            this.connection = null;
        }
        public HttpResult(int code, String body) {
            this.code = code;
            this.body = body;
            this.connection = null;
        }
    }
    /**
     * Capacity 1: send blocks in take() until the dialog callback puts a reply.
     */
    private BlockingQueue<Credentials> authQueue = new ArrayBlockingQueue<>(1);

    private String   pendingUser = null;
    private Activity activity;

    private Device device;
    // Set by CredentialVerifier for the LAN link: used on this client's HTTPS connections only.
    SSLSocketFactory trustAllFactory;
    HostnameVerifier trustAllVerifier;
    private String savedLogin = null;
    private String savedPassword = null;

    public DigestAuthClient(Activity activity, Device device) {

        this.device = device;
        this.activity = activity;

        authCache = new HashMap<String, String>();

        if (device != null) {

            // Stored credentials answer only the first challenge; send clears them after use.
            savedLogin = AppUtils.getUserName(device.getExtra("auth//lastCredentials"));

            savedPassword = AppUtils.findPassword(savedLogin, device.getExtra("auth//credentials"));
        }

    }

    /**
     * Presents a dialog box initiating the "credential" challenge if there
     * was one present.
     *
     * @param device The device being accessed.
     * @param realm The realm issued by the authentication service.
     * @param queue A pointer to the authentication queue the response is posted to.
     */
    private void requestCredentials(final Device device, String realm, final BlockingQueue<Credentials> queue) {

        // The dialog runs on the UI thread while the caller waits on the queue, so send must never
        // be called on the UI thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                new CredentialDialog(activity).showAuthDialog(device, realm, new CredentialDialog.CredentialsListener() {
                    /**
                     * This function is executed when the dialog closes.
                     * @param user the username from the form.
                     * @param password the cleartext password from the form.
                     * @param cancel an boolean that is TRUE when the user canceled the call.
                     */
                    @Override
                    public void onCredentials(String user, String password, boolean cancel, boolean remember) {

                        // A reply is queued even without a user, so the waiting thread always
                        // wakes.
                        if (user != null)
                            device.setCredentials(user, password, remember);

                        try {
                            queue.put(new Credentials(user, password, cancel));
                        } catch (Exception e) {
                            DebugLog.debug("DDD", "auth queue put exception - " + e);
                        }
                    }
                });
            }
        });

    }

    /**
     * Starts the HTTP connection using the specified URL and request entries.
     * @param method The verb to use in the request either GET or POST.
     * @param url The URL to connect to.
     * @param headers A list of headers to append to the request.
     * @param content When non-null, the request data written to the connection.
     * @return The result; on success it holds the open connection.
     */
    private HttpResult openConnection(String method, String url,
                                        HashMap<String, String> headers, String content) {

       // Only a 200 result keeps the connection open, and the caller must disconnect it. Failures
       // before a response report 500 with the exception text; a 401 carries the WWW-Authenticate
       // value, or an empty string if it is absent.
       HttpResult rs = new HttpResult(200, "");

        HttpURLConnection conn = null;
        try {
            URL server = new URL(url);

            conn = (HttpURLConnection) server.openConnection();
            if (trustAllFactory != null && conn instanceof HttpsURLConnection) {
                ((HttpsURLConnection) conn).setSSLSocketFactory(trustAllFactory);
                ((HttpsURLConnection) conn).setHostnameVerifier(trustAllVerifier);
            }

            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);

            if (method.equals("POST"))
                conn.setDoOutput(true);

            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }

            // Request data is written for any verb when present, but only POST enables output.
            if (content != null) {
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(content);
                writer.flush();
                writer.close();
            }

        } catch (Exception e) {
            rs.code = 500;
            rs.body = e.toString();

            if (conn != null)
                conn.disconnect();
            return rs;
        }
        try {
            // Reading the response code performs the request.
            int rc = conn.getResponseCode();
            rs.code = rc;

            if (rc == HttpURLConnection.HTTP_UNAUTHORIZED) {

                rs.body =  findHeader("WWW-Authenticate", conn);
                return rs;
            }
            if (rc != HttpURLConnection.HTTP_OK) {
                rs.body = "HTTP error";
                return rs;
            }
        } catch (Exception e) {
            conn.disconnect();
            rs.code = 500;
            rs.body = e.toString();

            return rs;
        }
        rs.connection = conn;
        return rs;
    }

    /**
     * Simple function logs debugging information about http requests.
     * @param method The original verb used in the request.
     * @param url The URL being accessed.
     * @param path The path appended to the URL.
     * @param headers A list of header entries being sent.
     * @param rs A pointer to the results of the access.
     */
    private void logCall(String method, String url, String path,
                         HashMap<String, String> headers, HttpResult rs) {
        String s = "http call - "+ method + ", " + url + path + ", (";

        for (Map.Entry<String, String> e : headers.entrySet()) {
            // keep the credential itself out of the log
            String value = "Authorization".equalsIgnoreCase(e.getKey()) ? "***" : e.getValue();
            s += "["+e.getKey()+":"+value+"]";
        }
        s += ") => " + rs.code;

        DebugLog.debug("DDD", s);
    }

    /**
     * simple function generates a random string to be used in the
     * client nonce.
     * @return A pointer to the string.
     */
    private String newCnonce() {
        // Eight hex digits from SecureRandom, which gives 32 random bits, for example "3fa90c1e".
        String s = "";
        SecureRandom random = new SecureRandom();
        for (int i = 0; i < 8; i++) {
            int r = random.nextInt(16);
            s += Integer.toHexString(r);
        }
        return s;
    }

    /**
     * Keys come from parseChallenge. Splitting on ", " leaves the scheme on the first parameter,
     * so the realm key is "Digest realm". Example: Digest realm="r", nonce="n", qop="auth" gives
     * "Digest realm", "nonce" and "qop".
     */
    private String buildDigestHeader(String verb, HashMap<String, String> headers,
                                     String uri, String user, String password) {
        String nonce = headers.get("nonce");
        String realm = headers.get("Digest realm");

        String qop = headers.get("qop");
        String nc = "1";						// nonce count is always 1
        String cnonce = newCnonce();
        String response;

        String HA1 = md5Hex(user+":"+realm+":"+password);	// MD5(A1)
        // uri is the path only, as send passes it.
        String HA2 = md5Hex(verb+":"+uri);					// MD5(A2)

        if (HA1.isEmpty() || HA2.isEmpty())
            response = null;
        else
            response = md5Hex(HA1+":"+nonce+":"+nc+":"+cnonce+":"+qop+":"+HA2);


        if (response == null)
            return null;

        StringBuilder sb = new StringBuilder(128);

        // stuff the output buffer

        sb.append("Digest ");
        sb.append("username").append("=\"").append(user).append("\", ");
        sb.append("realm").append("=\"").append(realm).append("\", ");
        sb.append("nonce").append("=\"").append(nonce).append("\", ");
        sb.append("uri").append("=\"").append(uri).append("\", ");
        sb.append("response").append("=\"").append(response).append("\", ");
        // qop and nc are written unquoted; every other value is quoted.
        sb.append("qop").append("=").append(qop).append(", ");
        sb.append("nc").append("=").append(nc).append(", ");
        sb.append("cnonce").append("=\"").append(cnonce).append("\"");

        return sb.toString();
    }

    /**
     * Computes the hex-encoded MD5 string of the provided
     * input string.
     * @param input The string to convert.
     * @return The hex-encoded MD5 string.
     */
    private String md5Hex (String input) {
        byte[]          hash;
        MessageDigest   digest;

        String          s = null;

        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            DebugLog.debug("DDD", "md5 algorithm missing");
            return null;
        }

        try {
            digest.reset();
            // Characters outside ISO-8859-1 become '?' before hashing.
            digest.update(input.getBytes("ISO-8859-1"));

            hash = digest.digest();

            s = toHex(hash);

        } catch (Exception e) {
            DebugLog.debug("DDD", "mk_md5 failed");
        }

        return s;
    }

    /**
     * Sends a request and, on success, reads the response body.
     * @param verb The verb to use in the request.
     * @param url The URL to connect to.
     * @param path The path appended to the URL.
     * @param headers A list of headers to send, may be null.
     * @param params The request data, may be null.
     * @return A pointer to the results.
     */
    public HttpResult get(String verb, String url, String path,
                          HashMap<String, String> headers, String params) {
        HttpResult rs = send(verb, url, path, headers, params);

        // The body is read only for 200. The connection is disconnected whether or not the read
        // succeeds, and a read failure becomes 500.
        if (rs.code == 200) {
            try {
                rs.body = AppUtils.readStream(new BufferedInputStream(rs.connection.getInputStream()));
            } catch (Exception e) {
                rs.code = 500;
                rs.body = e.toString();
            } finally {
                rs.connection.disconnect();
            }
        }
        return rs;
    }

    /**
     * Sends a request, answering digest challenges with stored or
     * prompted credentials.
     */
    public HttpResult send(String verb, String url, String path,
                          HashMap<String, String> headers, String params) {

        HttpResult rs;
        Credentials user;

        for (;;) {
            if (headers == null)
                headers = new HashMap<String, String>();

            // A header cached for this exact URL is sent up front, which can avoid a 401 round
            // trip.
            String entry = authCache.get(url + path);
            if (entry != null)
                headers.put("Authorization", entry);

            rs = openConnection(verb, url + path, headers, params);

            logCall(verb, url, path, headers, rs);

            if (rs.code != 401) return rs;

            HashMap<String, String> values = parseChallenge(rs.body);

            // use the stored credentials once, then ask the user

            if (savedLogin != null) {
                user = new Credentials(savedLogin, savedPassword, false);

                // Cleared so that, if the stored password is rejected, the next 401 prompts the
                // user instead of looping.
                savedLogin = null;
                savedPassword = null;
            } else {
                // Without an activity there is no prompt, and the 401 is returned as is.
                if (activity == null)
                    return rs;

                String realm = values.get("Digest realm");
                requestCredentials(device, realm, authQueue);

                try {
                    user = authQueue.take();
                } catch (Exception e) {
                    DebugLog.debug("DDD", "auth queue take exception - " + e);
                    return rs;
                }
            }
            // A null user ends the loop; otherwise the loop retries until a response other than
            // 401.
            if (user.user == null)             // no user given: stop retrying
                break;

            String auth = buildDigestHeader(verb, values, path, user.user, user.password);

            // Cached per URL so later calls send it before being challenged.
            authCache.put(url + path, auth);

            // setup the next call

            headers.put("Authorization", auth);

        }
        // A cancelled dialog reports -499 instead of 401.
        if (user.cancelled)					// force immediate return code
            rs.code = -499;

        return rs;        
    }

    private HashMap<String, String> parseChallenge (String challenge) {
        HashMap<String, String> map = new HashMap<>();

        // Splits on ", " exactly. The key runs up to the first '=', and the value drops one
        // character at each end, which removes the quotes.
        String[] items = challenge.split(", ");

        for (int i = 0; i < items.length; i++) {
            int n = items[i].indexOf("=");
            if (n < 0)
                continue;
            map.put(items[i].substring(0, n), items[i].substring(n + 2, items[i].length() - 1));
        }

        return map;
    }
    /**
     * Walks header fields by index until none is left. Key matching is case-sensitive, and an
     * empty string means not found.
     */
    private String findHeader(String key, HttpURLConnection conn) {
        String    match;
        int       i = 0;

        for (;;) {
            match = conn.getHeaderField(i);

            if (match == null) {
                return "";
            } else if (key.equals(conn.getHeaderFieldKey(i)))
                return match;

            i++;
        }
    }

    /**
     * Two lowercase hex digits per byte, for example byte 0x0A gives "0a".
     */
    private String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        final String HEX_CHARS = "0123456789abcdef";

        for (int j = 0; j < bytes.length; j++) {
            hex.append(HEX_CHARS.charAt((bytes[j] & 0xF0) >> 4));
            hex.append(HEX_CHARS.charAt(bytes[j] & 0x0F));
        }

        return hex.toString();
    }
}
