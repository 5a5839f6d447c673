package net.garrarix.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a garraRix device's web server (the device is hardware). It binds 127.0.0.1 on the
 * port it is given and answers:
 * - "/": the device page, which holds the marker the app checks for ("garrarix");
 * - "/cgi-bin/alert?w=T" and, behind Digest auth (qop=auth) for the user and password it is given,
 *   "/cgi-bin/protected/alert?w=T": the alert log of the alerts it was given;
 * - "/quit.html", and "/files/log.csv", a file to download;
 * - with protectPage set, the device page too asks for Digest auth.
 * Run alone: java -cp target/test-classes net.garrarix.stubs.DeviceServer PORT [USER PASSWORD]
 */
public class DeviceServer implements Closeable {
    public static final String REALM = "garraRix";
    private final ServerSocket server;
    private final String user;
    private final String password;
    private final String nonce = Long.toHexString(System.nanoTime());
    private final List<String> alerts = new CopyOnWriteArrayList<>();
    /** Every request line's path, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile boolean protectPage;

    public DeviceServer(int port, String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket)).start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** time is in seconds, as the device's log gives it (hex). */
    public void addAlert(int prio, int occurrences, long time, String name, String detail) {
        alerts.add("<alert><prio>" + prio + "</prio><occurrances>" + occurrences + "</occurrances><last_time>0x"
                + Long.toHexString(time) + "</last_time><name>" + name + "</name><detail>" + detail + "</detail></alert>");
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            int first = in.read();
            if (first == 0x16)
                return;             // a TLS handshake: this device speaks plain HTTP only
            String requestLine = (char) first + readLine(in);
            Map<String, String> headers = new HashMap<>();
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            String method = parts[0];
            String uri = parts[1];
            String path = uri.contains("?") ? uri.substring(0, uri.indexOf('?')) : uri;
            requests.add(uri);
            OutputStream out = s.getOutputStream();
            if ((path.startsWith("/cgi-bin/protected/") || (protectPage && path.equals("/")))
                    && !authorized(method, headers.get("authorization"))) {
                respond(out, "401 Unauthorized", "text/plain", "WWW-Authenticate: Digest realm=\"" + REALM
                        + "\", nonce=\"" + nonce + "\", qop=\"auth\"\r\n", "unauthorized");
            } else if (path.equals("/")) {
                respond(out, "200 OK", "text/html", "", "<html><head><title>garraRix device</title></head><body>"
                        + "<h1>garraRix</h1><input type=\"file\" accept=\".csv,.txt\">"
                        + "<a href=\"/files/log.csv\" download>log</a> <a href=\"/quit.html\">quit</a></body></html>");
            } else if (path.equals("/cgi-bin/alert") || path.equals("/cgi-bin/protected/alert")) {
                respond(out, "200 OK", "text/xml", "", "<alert_log>" + String.join("", alerts) + "</alert_log>");
            } else if (path.equals("/quit.html")) {
                respond(out, "200 OK", "text/html", "", "<html><body>bye</body></html>");
            } else if (path.equals("/files/log.csv")) {
                respond(out, "200 OK", "text/csv", "Content-Disposition: attachment; filename=\"log.csv\"\r\n",
                        "time,value\n1,2\n");
            } else {
                respond(out, "404 Not Found", "text/plain", "", "not found");
            }
        } catch (Exception e) {
            // the client went away
        }
    }

    // Digest with qop=auth: response = MD5(MD5(user:realm:pw):nonce:nc:cnonce:qop:MD5(method:uri))
    private boolean authorized(String method, String header) throws Exception {
        if (user == null || header == null || !header.startsWith("Digest "))
            return false;
        Map<String, String> values = new HashMap<>();
        for (String item : header.substring(7).split(",")) {
            int eq = item.indexOf('=');
            values.put(item.substring(0, eq).trim(), item.substring(eq + 1).trim().replace("\"", ""));
        }
        String ha1 = md5(values.get("username") + ":" + REALM + ":" + password);
        String ha2 = md5(method + ":" + values.get("uri"));
        String expected = md5(ha1 + ":" + nonce + ":" + values.get("nc") + ":" + values.get("cnonce") + ":"
                + values.get("qop") + ":" + ha2);
        return user.equals(values.get("username")) && nonce.equals(values.get("nonce"))
                && expected.equals(values.get("response"));
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
            hex.append(String.format("%02x", b));
        return hex.toString();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c >= 0 && c != '\n'; c = in.read())
            if (c != '\r')
                line.write(c);
        return line.toString(StandardCharsets.ISO_8859_1);
    }

    private static void respond(OutputStream out, String status, String type, String extra, String body)
            throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + bytes.length
                + "\r\nConnection: close\r\n" + extra + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }

    public static void main(String[] args) throws Exception {
        DeviceServer server = new DeviceServer(Integer.parseInt(args[0]), args.length > 2 ? args[1] : null,
                args.length > 2 ? args[2] : null);
        server.addAlert(5, 2, System.currentTimeMillis() / 1000, "Door open", "front door");
        System.out.println("device stand-in on http://127.0.0.1:" + server.port() + "/");
        Thread.currentThread().join();
    }
}
