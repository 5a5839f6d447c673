/*
 * Bridges TCP clients to a Bluetooth link. run() accepts one connection at a time on the
 * ServerSocket, announces it with a 'C' command, then forwards each chunk read from the socket as
 * an 'S' command through BluetoothThread. Data going the other way arrives through sendPacket,
 * which writes to the current socket's output stream. The SeqCounter ties the two directions
 * together: run() advances it before each accept, and callers pass the number they hold so that
 * sendPacket and closeIfCurrent drop requests meant for an earlier connection. close() sets the
 * stop flag and closes the streams, which ends the current read.
 */
package net.garrarix.app;

import android.app.Activity;

import app.core.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class InetWorker extends Thread{
        private Activity activity;
        private ServerSocket serverSocket;
        private BluetoothThread bluetoothThread;
        public int connectionId;
        /**
         * Read by other threads through sendPacket and closeIfCurrent, while run() advances it
         * once per accept attempt.
         */
        public SeqCounter seq = new SeqCounter();
        private InputStream inputStream = null;
        private OutputStream outputStream;
        /**
         * Checked only at the top of the accept loop, so it does not interrupt a blocked accept;
         * close() ends a running connection by closing its streams, after which the loop sees the
         * flag and exits.
         */
        private boolean stopped;

        /**
         * 22 bytes are left free ahead of the payload, plus the 4096-byte maximum read: 22 + 4096
         * = 4118, so a full read at offset 22 fills the array exactly. The same array is passed to
         * sendCommand for both 'C' and 'S'.
         */
        byte [] buffer = new byte[4118];

        public InetWorker(Activity activity, ServerSocket serverSocket, BluetoothThread bluetoothThread, int connectionId) {
            this.activity = activity;
            this.serverSocket = serverSocket;
            this.bluetoothThread = bluetoothThread;
            this.connectionId = connectionId;
        }

        /**
         * Static and synchronized, so across all InetWorker instances only one thread at a time is
         * inside accept. A failure returns null, and run() then loops and tries again under a new
         * sequence number.
         */
        private static synchronized Socket acceptSocket(int connectionId, ServerSocket serverSocket) {
            Socket result = null;
            try {
                result = serverSocket.accept();
            } catch (Exception e) {
                DebugLog.debug("DDD:" + connectionId, "accept failed " + e);
            }
            return result;
        }

        /**
         * Closes the streams only when closeSeqNum matches the current sequence number, so a close
         * issued for a connection that has since been replaced leaves the new one alone. For
         * example, a close tagged 4 that arrives after run() moved to 5 is only logged.
         */
        public void closeIfCurrent(final int closeSeqNum) {
            if (closeSeqNum == seq.current()) {
                try {
                    inputStream.close();
                    outputStream.close();
                } catch (IOException e) {
                    DebugLog.debug("DDD:" + this.connectionId, "Failed to close Inet conn");
                }
            } else {
                DebugLog.debug("DDD:" + this.connectionId, "stale close ignored - " + closeSeqNum + "(" + seq.current() + ")");
            }
        }

        /**
         * The stop flag is set first so that when the closed streams make the blocked read fail,
         * run() leaves its accept loop instead of accepting again. Any exception, including one
         * from streams not yet opened, is logged and swallowed.
         */
        public void close() {
            this.stopped = true;
            try {
                inputStream.close();
                outputStream.close();
            } catch(Exception e) {
                DebugLog.debug("DDD", "[" + connectionId +"] close failed - " + e);
            }
        }

        // writes the payload after the 22-byte header to the connected socket
        public void sendPacket(byte [] bytes, int len, int writeSeqNum) {
            // A zero length marks a ping, which has nothing to write, so it is dropped before the
            // sequence check.
            if (len == 0) {
                // ping
                if (AppUtils.isFlagSet(8)) {
                    DebugLog.debug("DDD:" + this.connectionId, "  I:ping packet ignored");
                }
                return;
            }
            // A writeSeqNum from an earlier connection means these bytes belong to a client that
            // has gone; writing them would send them to whoever is connected now.
            if (writeSeqNum != seq.current()) {
                if (AppUtils.isFlagSet(8)) {
                    DebugLog.debug("DDD:" + this.connectionId, "  I:" + len + " stale bytes ignored");
                }
                return;
            }

            AppUtils.logEscapedBytes(bytes, 22, len, this.connectionId);

            try {
                // The payload starts after the 22 header bytes. Write errors are only logged and
                // the connection is left open.
                outputStream.write(bytes, 22, len);
            } catch(Exception e) {
                if (AppUtils.isFlagSet(8)) {
                    DebugLog.debug("DDD:" + this.connectionId, "write error - " + e);
                }
            }
        }

        @Override
        public void run() {
            DebugLog.debug("DDD:" + this.connectionId, "InetWorker created");

            // each accepted connection advances the sequence number, so writes and
            // closes meant for an earlier connection are ignored as stale
            while (!stopped) {
                seq.next();
                final Socket socket = acceptSocket(connectionId, serverSocket);
                // A failed accept restarts the loop, which advances the sequence again.
                if (socket == null) continue;

                try {
                    inputStream = socket.getInputStream();
                    outputStream = socket.getOutputStream();
                } catch (Exception e) {
                    DebugLog.debug("DDD:" + connectionId, "input/output open failed " + e);
                    // If the streams cannot be obtained, no 'C' command is sent and the loop goes
                    // back to accept.
                    continue;
                }
                if (AppUtils.isFlagSet(8)) {
                    DebugLog.debug("DDD:" + connectionId, "InetWorker have conn");
                }
                // Tells the Bluetooth side that a client connected; a length of 0 sends the
                // command with no payload from buffer.
                bluetoothThread.sendCommand('C', connectionId, buffer, 0);

                for(;;) {
                    int readLen;
                    try {
                        // Reads at most 4096 bytes into buffer starting at offset 22. A return of
                        // -1 (end of stream) or 0 ends this connection.
                        readLen = inputStream.read(buffer, 22, 4096);
                        if (readLen <= 0) {
                            // EOF
                            if (AppUtils.isFlagSet(8)) {
                                DebugLog.debug("DDD:" + connectionId, "InetWorker read EOF " + readLen);
                            }
                            break;
                        }
                    } catch (Exception e) {
                        if (AppUtils.isFlagSet(8)) {
                            DebugLog.debug("DDD:" + connectionId, "InetWorker read error - " + e);
                        }
                        // A read failure closes both streams before the socket itself is closed
                        // below.
                        try {
                            inputStream.close();
                            outputStream.close();
                        } catch (Exception ce) {
                            DebugLog.debug("DDD:" + connectionId, "close error - " + ce);
                        }
                        break;
                    }
                    try {
                        // A return smaller than readLen counts as a failed forward and ends this
                        // client's connection, as does an exception.
                        if(bluetoothThread.sendCommand('S', connectionId, buffer, readLen) < readLen) {
                            DebugLog.debug("DDD:" + connectionId, "InetWorker BT write failed");
                            break;
                        }
                    } catch (Exception e) {
                        DebugLog.debug("DDD:" + connectionId, "InetWorker BT write fault - " + e);
                        break;
                    }
                }
                try {
                    // Every exit from the read loop, whether EOF, read error or Bluetooth failure,
                    // reaches this close before the next accept.
                    socket.close();
                } catch (IOException e) {
                    DebugLog.debug("DDD:" + connectionId, "close error - " + e);
                }
            }
            DebugLog.debug("DDD:" + connectionId, "InetWorker conn done");
        }
    }  // InetWorker
