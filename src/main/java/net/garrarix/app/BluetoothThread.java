package net.garrarix.app;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;

import app.core.DebugLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.UUID;

public class BluetoothThread extends  Thread {
  ConnectionListener listener;
  private BluetoothDevice device;
  public  BluetoothSocket socket;
  private ServerSocket   serverSocket;
  private int maxConnections = 8;
  private InetWorker[] channels;
  InputStream input = null;
  OutputStream output = null;
  /**
   * connectSocket loops while ++tries is below this, so 5 allows 4 attempts; shutdown sets 0 to
   * stop retries.
   */
  int connectAttempts = 5;
  Context context;
  Device connection;
  /**
   * Makes listener.onStarted fire only for the first successful connect.
   */
  int notified = 0;
  /**
   * Stays 0 until connect has built the workers, so handleMessage ignores every message before
   * that.
   */
  int activeConnections = 0;
  boolean running = true;

  private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

  public interface ConnectionListener {
    void onStarted(Device dev);
    void onConnectionLost(String deviceName);
  }

  public BluetoothThread(BluetoothDevice device, Context context, Device connection, 
                         ConnectionListener listener) {
    DebugLog.debug("DDD", "BT_Connect thread started");
    this.device = device;
    this.context = context;
    this.connection = connection;
    this.listener = listener;
    // AppUtils flag 32 limits the bridge to one channel.
    if (AppUtils.isFlagSet(32))
      maxConnections = 1;
    channels = new InetWorker[maxConnections];
  }

  /**
   * Returns fewer bytes than asked on a stream end or a zero read, and -1 on an exception, so
   * callers compare with size.
   */
  private int readFully(byte[] data, int offset, int size) {
    int nr_read;
    int total = 0;
    
    while (size > 0) {
      try {
        nr_read = input.read(data, offset, size);
      } catch (Exception e) {
        DebugLog.debug("DDD", "bt_read failed - " + e);
        return -1;
      }

      if (nr_read <= 0)
        return total;
      size -= nr_read;
      offset += nr_read;
      total += nr_read;
    }
    return total;
  }


  /**
   * E.g. 600 bytes go out as 256, 256 and 88; any write failure returns -1.
   */
  private int writeChunked(byte[] data, int offset, int size, int connId) {
    int write_size = 0;

    while (size > 0) {
      write_size = size <= 256? size : 256;
      try {
        output.write(data, offset, write_size);
      } catch (Exception e) {
        DebugLog.debug("DDD:" + connId, "BT write failure: " + e);
        return -1;
      }
      size -= write_size;
      offset += write_size;
    }
    return offset + write_size;
  }

  private void writeCommandChar(byte command, byte[] cmd, int index) {
    cmd[index] = command;
    cmd[index + 1] = ' ';
  }
	
  /**
   * Returns false only for an out-of-range length or a short payload, which ends readLoop; bad
   * connection ids and stale sequence numbers are dropped with the link kept up.
   */
  private boolean handleMessage(byte[] cmd) {
    char command = (char)cmd[0];
    int connId = parseDecimal(cmd, 2, 4);
    int length = parseDecimal(cmd, 7, 4);
    int seqNo = parseDecimal(cmd, 12, 4);

    if (AppUtils.isFlagSet(8))
      DebugLog.debug("DDD:" + connId, "got cmd:" + command + ", " + length + ", " + seqNo);

    // cmd holds 4118 bytes, so payloads above 4096 close the link instead of overflowing the
    // buffer.
    if (length < 0 || length > cmd.length - 22) {
      DebugLog.debug("DDD:" + connId, "invalid length " + length);
      return false;
    }

    if (readFully(cmd, 22, length) != length)
       return false;

    if (connId < 0 || connId >= activeConnections) {
      DebugLog.debug("DDD:" + connId, "ignoring invalid conn_id");
      return true;
    }
    if (channels[connId].seq.isBefore(seqNo)) {
      DebugLog.debug("DDD:" + connId, "ignoring command with old seqno " + seqNo);
      return true;
    }
    InetWorker worker = channels[connId];
    switch (command) {
      case 'K':
        worker.closeIfCurrent(seqNo);
        break;
      case 'C':
        DebugLog.debug("DDD:" + connId, "Unexpected connect request");
        break;
      case 'R':
        worker.sendPacket(cmd, length, seqNo);
        break;
    }
    return true;
  }

  /**
   * Pauses one second after each failed connect attempt.
   */
  private boolean connectSocket() {
    int tries = 0;

    while (++tries < connectAttempts) {
      try {
        socket.connect();
        return true;
      } catch (IOException e) {
        DebugLog.debug("DDD", "BT_Connect socket connect attempt " + tries + " failed - " + e);
        SystemClock.sleep(1000);
      }
    }
    return false;
  }

  /**
   * E.g. "0042" gives 42; only ASCII digits are expected.
   */
  private int parseDecimal(byte[] ary, int offset, int size) {
    int result = 0;
    for (int i = 0; i < size; i ++) {
      result = result * 10 + (ary[offset + i] - '0');
    }
    return result;
  }

  /**
   * E.g. 42 with size 4 writes "0042 "; higher digits are dropped, so 12345 becomes "2345".
   */
  private void writeDecimal(int value, byte[] ary, int offset, int size) {
    ary[offset + size] = ' ';
    for (int i = size - 1 ; i >= 0; i--) {
      ary[offset + i] = (byte)((value % 10) + '0');
      value /= 10;
    }
  }

  private void readLoop() {
    // Room for the 22-byte header plus up to 4096 payload bytes.
    byte[] cmd = new byte[4118];

    DebugLog.debug("DDD", "rd_loop running");
    while (true) {
      int nr_read = readFully(cmd, 0, 22);
      // A short header read, including one caused by the socket closing, ends the loop.
      if (nr_read != 22 || !handleMessage(cmd) )
        break;
    }
  }

  /**
   * Early failures return running, so the result is true unless shutdown was called, and run then
   * reports a lost connection.
   */
  public boolean connect() {
    boolean success = true;
    DebugLog.debug("DDD", "BT connection started");
    running = true;
    input = null;
    output = null;

    try {
      socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
    } catch (IOException e) {
      DebugLog.debug("DDD", "BT socket create failed - " + e);
      return running;
    }
    success = connectSocket();
    if (!success)
      return running;
    try {
      input  = socket.getInputStream();
      output = socket.getOutputStream();
    } catch (Exception e) {
      DebugLog.debug("DDD", "BT_Connect stream socket failure " + e);
      return running;
    }

    try {
      serverSocket = new ServerSocket(4444, 50, InetAddress.getByName("127.0.0.1"));
    } catch (Exception e) {
      DebugLog.debug("DDD", "Server connect failed - " + e);
      return running;
    }
    // Set only once the server exists, so the close loops touch only created workers.
    activeConnections = maxConnections;
    for (int i = 0; i < activeConnections; i++) {
      channels[i] = new InetWorker((Activity)context, serverSocket, this, i);
      channels[i].start();
    }

    if (notified == 0) {
      notified = 1;
      listener.onStarted(connection);
    }
    readLoop();

    DebugLog.debug("DDD", "rd_loop returned");

    for (int i = 0; i < activeConnections; i++)
      channels[i].close();
    try {
      input.close();
      output.close();
      serverSocket.close();
    } catch (Exception e) {
      DebugLog.debug("DDD", "sockets close failed - " + e);
    }
    return running;
  }

  /**
   * Callers put size payload bytes at offset 22; the header is written in front with the channel's
   * next sequence number. synchronized keeps messages from different workers from interleaving.
   */
  public synchronized int sendCommand(char command, int connId, byte[] buffer, int size) {
    int count;

    if (connId < 0) {
      DebugLog.debug("DDD", "bt_write conn closed: " + command + ", " + size);
      return -1;
    }

    writeCommandChar((byte)command, buffer, 0);
    writeDecimal(connId, buffer, 2, 4);
    writeDecimal(size, buffer, 7, 4);
    writeDecimal(channels[connId].seq.next(), buffer, 12, 4);
    writeDecimal(0, buffer, 17, 4);
    if (AppUtils.isFlagSet(8))
      DebugLog.debug("DDD:" + connId, "sent cmd(" + command + "," + connId + "," + size + 
               "," + channels[connId].seq.next() + ",0): " + new String(buffer, 0, 22));
    count = writeChunked(buffer, 0, size + 22, connId);
    if (command == 'S')
      AppUtils.logEscapedBytes(buffer, 22, size, connId);
    return count;
  }

  /**
   * running false makes connect return false, so run skips onConnectionLost.
   */
  public void shutdown() {
    DebugLog.debug("DDD", "BT_Connect thread going down");
    running = false;
    connectAttempts = 0;
    try {
      socket.close();
    } catch (Exception e) {
      DebugLog.debug("DDD", "close BT socket failed - " + e);
    }
  }

  @Override
  public void run() {
    activeConnections = 0;
    boolean success = connect();
    if (success)
      listener.onConnectionLost(connection.getDisplayName());
    for (int i = 0; i < activeConnections; i ++)
      channels[i].close();
    DebugLog.debug("DDD", "BT connection closed - " + success);
  }
}
