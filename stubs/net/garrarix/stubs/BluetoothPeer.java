package net.garrarix.stubs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for a garraRix device's Bluetooth side (the device is hardware). It speaks the tunnel
 * protocol over the two streams of a Bluetooth socket: 22-byte headers "X CCCC LLLL SSSS 0000 "
 * (command, connection id, payload length, sequence number), then the payload. From the app, C
 * opens a tunnelled connection and S carries its bytes; back to the app, R carries the answer and
 * K closes it, each with the connection's latest sequence number. Each tunnelled connection is
 * relayed to the device stand-in (DeviceServer) on 127.0.0.1 and the port it is given.
 */
public class BluetoothPeer {
    private final InputStream fromApp;
    private final OutputStream toApp;
    private final int serverPort;
    private final BlockingQueue<byte[]> outgoing = new LinkedBlockingQueue<>();
    private final Map<Integer, Socket> links = new ConcurrentHashMap<>();
    /** The latest sequence number the app sent on each connection. */
    public final Map<Integer, Integer> sequences = new ConcurrentHashMap<>();

    public BluetoothPeer(InputStream fromApp, OutputStream toApp, int serverPort) {
        this.fromApp = fromApp;
        this.toApp = toApp;
        this.serverPort = serverPort;
    }

    // One long-lived thread reads the app's commands, another writes every answer: a pipe's reader
    // fails once the thread that last wrote to it has ended.
    public void start() {
        daemon(this::readCommands);
        daemon(() -> {
            try {
                while (true) {
                    toApp.write(outgoing.take());
                    toApp.flush();
                }
            } catch (Exception e) {
                // the app closed the socket
            }
        });
    }

    /** Queues one packet for the app, as the device would send it. */
    public void send(char command, int connId, int seq, byte[] data, int length) {
        byte[] packet = new byte[22 + length];
        String header = String.format("%c %04d %04d %04d 0000 ", command, connId, length, seq);
        System.arraycopy(header.getBytes(StandardCharsets.US_ASCII), 0, packet, 0, 22);
        System.arraycopy(data, 0, packet, 22, length);
        outgoing.add(packet);
    }

    private void readCommands() {
        try {
            byte[] header = new byte[22];
            while (readFully(header, 22)) {
                char command = (char) header[0];
                int connId = Integer.parseInt(new String(header, 2, 4, StandardCharsets.US_ASCII));
                byte[] payload = new byte[Integer.parseInt(new String(header, 7, 4, StandardCharsets.US_ASCII))];
                sequences.put(connId, Integer.parseInt(new String(header, 12, 4, StandardCharsets.US_ASCII)));
                if (!readFully(payload, payload.length))
                    return;
                if (command == 'C') {
                    Socket link = new Socket("127.0.0.1", serverPort);
                    links.put(connId, link);
                    daemon(() -> relay(connId, link));
                } else if (command == 'S' && links.containsKey(connId)) {
                    links.get(connId).getOutputStream().write(payload);
                }
            }
        } catch (IOException e) {
            // the app closed the socket
        }
    }

    private void relay(int connId, Socket link) {
        byte[] buffer = new byte[4096];
        try (Socket s = link) {
            for (int n = s.getInputStream().read(buffer); n > 0; n = s.getInputStream().read(buffer))
                send('R', connId, sequences.get(connId), buffer, n);
        } catch (IOException e) {
            // the device server closed the connection
        }
        links.remove(connId);
        send('K', connId, sequences.get(connId), buffer, 0);
    }

    private boolean readFully(byte[] buffer, int size) throws IOException {
        for (int done = 0; done < size; ) {
            int n = fromApp.read(buffer, done, size - done);
            if (n < 0)
                return false;
            done += n;
        }
        return true;
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }
}
