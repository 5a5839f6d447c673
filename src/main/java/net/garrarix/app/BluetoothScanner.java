/*
 * Finds Bluetooth devices for the activity. Enabling a scan first drops bonds to devices in the
 * activity's recent and favorite lists, then starts classic discovery and a BLE scan. Each BLE
 * result goes to onDeviceFound, which tracks devices by address and parses the advertisement into
 * AdRecords. It then reports on the UI thread only devices with a type-7 record equal to
 * FILTER_KEY. ensureBluetoothReady gates each entry point on the BT_SUPPORT preference and an
 * enabled adapter.
 */
package net.garrarix.app;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.core.DebugLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothScanner {
  private MainActivity activity;
  private BluetoothAdapter adapter;
  private BluetoothThread connectThread = null;
  /**
   * Below 0 means undecided, so ensureBluetoothReady checks the adapter; 0 means not ready and any
   * other value ready. This class only reads it.
   */
  public int btState = -1;
  private boolean scanning = false;
  public static final UUID SERVICE_UUID = UUID.fromString("fa87c0d0-ddd0-11de-8a39-000000000000");
  /**
   * Sixteen bytes compared byte for byte with the data of type-7 advertisement records; built by
   * hexToBytes when the class initialises.
   */
  public static final byte[] FILTER_KEY = hexToBytes("a17ee2b28a39f1edddd011defa87c0d0");
  /**
   * Replaced by a new list each time scanning is enabled and null before that, so onDeviceFound
   * relies on setScanEnabled(true) having run.
   */
  ArrayList<DeviceEntry> foundDevices;

  private BluetoothAdapter.LeScanCallback scanCallback = 
    new BluetoothAdapter.LeScanCallback() {
     @Override
      public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
      onDeviceFound(device, scanRecord);
    }
  };

  /**
   * equals and compare look only at the address, which lets indexOf find an earlier entry for the
   * same device under a new name.
   */
  private class DeviceEntry implements Comparator<DeviceEntry> {
    String name;
    String address;

    public DeviceEntry(String name, String address) {
      this.name = name;
      this.address = address;
    }
    @Override
    public int compare(DeviceEntry a, DeviceEntry b) {
      return a.address.compareTo(b.address);
    }
    @Override
    public boolean equals(Object other) {
      DeviceEntry that = (DeviceEntry)other;
      return address.equals(that.address);
    }
  }

  public BluetoothScanner(MainActivity activity) {
    this.activity = activity;
  }

  /**
   * Recent devices come first; an address in both lists is added twice, which the contains check
   * that uses it ignores.
   */
  private ArrayList<String> collectKnownAddresses() {
    ArrayList<String> knownAddrList = new ArrayList<String>();
 
    for (int i = 0, device_cnt = activity.recentList.size(); i < device_cnt; i++) {
      Device device = activity.recentList.get(i);
      String addr = device.getAddress();
      DebugLog.debug("DDD", "bt_list recent: " + addr);
      if (!addr.equals(""))
        knownAddrList.add(addr);
    }
    for (int i = 0, favorite_cnt = activity.favoriteList.size(); i < favorite_cnt; i++) {
      Device device = activity.favoriteList.get(i);
      String addr = device.getAddress();
      DebugLog.debug("DDD", "bt_list favorite: " + addr);
      if (!addr.equals(""))
        knownAddrList.add(addr);  
    }
    return knownAddrList;
  }

  /**
   * Drops the bond of every paired device also in the recent or favorite lists, or only the one
   * matching deviceAddr when given. removeBond is reached by reflection; a failure is logged and
   * leaves that bond in place.
   */
  private void unpairDevices(String deviceAddr) {
    ArrayList<String> knownAddrList = collectKnownAddresses();

    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
    Iterator<BluetoothDevice> pit = pairedDevices.iterator();
    while (pit.hasNext()) {
      BluetoothDevice remote = pit.next();
      String remoteAddr = remote.getAddress();
      if (knownAddrList.contains(remoteAddr) && 
            (deviceAddr == null || remote.getAddress().equals(deviceAddr))) {
        try {
          DebugLog.debug("DDD", remote.getName() + " - BT unpair");
          Method m = remote.getClass().getMethod("removeBond", (Class[])null);
          m.invoke(remote, (Object[])null);
        } catch (Exception e) {
          DebugLog.debug("DDD", "unparing failed - " + e);
        }
      }
    }
  }

  /**
   * True as soon as any record has type 7 and data equal to FILTER_KEY.
   */
  private boolean hasTargetService(BluetoothDevice device, List<AdRecord> records) {

    boolean found = false;
    for (int i = 0; i < records.size(); i++) {
      AdRecord record = records.get(i);
      int type = record.getType();
      if (type == 7 && matchesServiceUuid(record.getData())) {
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * A record whose data is not exactly 16 bytes never matches.
   */
  private boolean matchesServiceUuid(byte[] array) {
    if (array.length != FILTER_KEY.length)
      return false;
    boolean matches = true;
    for (int i = 0; i < FILTER_KEY.length; i++)
      if (FILTER_KEY[i] != array[i]) {
        matches = false;
        break;
      }
    return matches;
  }

  /**
   * Each pair of hex digits becomes one byte, high digit first; e.g. "3f" gives 63. Expects an
   * even number of hex digits.
   */
  public static byte[] hexToBytes(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
      data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                            + Character.digit(s.charAt(i+1), 16));
    }
    return data;
}

  /**
   * Stops both scans startScan may have started; does nothing until initAdapter has found an
   * adapter.
   */
  private void stopScan() {
    DebugLog.debug("DDD", "BT LE stop discovery");
    if (adapter != null) {
      adapter.stopLeScan(scanCallback);
      adapter.cancelDiscovery();
    }
  }

  //
  // scanRecord is a TLV (first byte length of record, second type of data,
  // rest of record data): we look for a record of type 7 whose data
  // matches FILTER_KEY
  //
  private boolean onDeviceFound(final BluetoothDevice device, byte[] scanRecord) {
    final String name = device.getName();
    // Nameless devices are skipped before any bookkeeping.
    if (name == null)
      return false;
    DeviceEntry newEntry = new DeviceEntry(name, device.getAddress());
    // A known address with the same name is a repeat and is dropped. With a new name the activity
    // gets status 1 and the entry is replaced. The entry is added before the service check, so
    // non-matching devices are remembered too.
    int entryIdx = foundDevices.indexOf(newEntry);
    if (entryIdx >= 0) {
      DeviceEntry oldEntry = foundDevices.get(entryIdx);
      if (newEntry.name.equals(oldEntry.name))
        return false;
      activity.updateDeviceStatus(name, 1);
      foundDevices.remove(entryIdx);
    }
    foundDevices.add(new DeviceEntry(name, device.getAddress()));

    List<AdRecord> records = AdRecord.parseAdStructures(scanRecord);
    if (!hasTargetService(device, records))
      return false;
    DebugLog.debug("DDD", "BT: " + device.getName() + "(" + device.getAddress() +  ")");
    // The true flag marks a scan result; showPairedDevices passes false for bonded ones.
    activity.runOnUiThread(new Runnable() {
      public void run() {
         activity.onBluetoothDeviceFound(name, device, true);
      }
    });
    return true;
  }
  
  /**
   * 2001 is the request code used if the user must enable Bluetooth; when not ready nothing
   * changes, scanning flag included.
   */
  public void setScanEnabled(boolean enable, String deviceAddr) {
    DebugLog.debug("DDD", "bt_devices(" + enable + ")");
    if (!ensureBluetoothReady(2001))
      return;

    scanning = enable;
    if (enable) {
      unpairDevices(deviceAddr);
      foundDevices = new ArrayList<DeviceEntry>();
      startScan();

    } else {
      stopScan();
    }
  }

  /**
   * Only while a scan is enabled, so startScan called with scanning off starts the BLE scan alone.
   */
  public void restartDiscovery() {
    if (scanning && adapter != null)
      adapter.startDiscovery();
  }

  //
  // revisit the enabled/disabled state of bluetooth adapter.
  //
  public boolean ensureBluetoothReady(int startCmd) {

    // A decided btState skips the adapter check. Otherwise a missing adapter shows a toast, and a
    // disabled one starts the system enable request with startCmd and returns false, so the
    // current operation is not done.
    if (!activity.prefs.getBoolean("BT_SUPPORT", false))
      return false;
    if (btState >= 0) {
      return btState != 0;
    }

    initAdapter();
    if (adapter == null) {
      Toast.makeText(activity, activity.getString(R.string.toast_bt),
                     Toast.LENGTH_LONG).show();
      return false;
    }
    if (!adapter.isEnabled()) {
      Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
      activity.startActivityForResult(enableIntent, startCmd);
      return false;
    }
    return true;
  }

  /**
   * Needs the adapter already set by initAdapter or ensureBluetoothReady; returns the first bonded
   * device with that exact name, or null.
   */
  public BluetoothDevice findBondedDevice(String requestedName) {
    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
    Iterator<BluetoothDevice> pit = pairedDevices.iterator();
    while (pit.hasNext()) {
      BluetoothDevice pairedDevice = pit.next();
      if (requestedName.equals(pairedDevice.getName())) {
        return pairedDevice;
      }
    }
    return null;
  }

  public void showPairedDevices() {
    if (!ensureBluetoothReady(2001))
      return;
    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
    Iterator<BluetoothDevice> pit = pairedDevices.iterator();
    while (pit.hasNext()) {
      final BluetoothDevice device = pit.next();
      final String name = device.getName();
      DebugLog.debug("DDD", "BT: " + name + " - paired");
      activity.runOnUiThread(new Runnable() {
        public void run() {
           activity.onBluetoothDeviceFound(name, device, false);
        }
      });
    }
  }

  /**
   * Without the permission it is only requested, so scanning begins on a later call.
   */
  public void startScan() {
    if (!checkScanPermission())
      return;
    DebugLog.debug("DDD", "BT LE start discovery");

    if (adapter != null) {

      restartDiscovery();
      adapter.startLeScan(scanCallback);
    }
  }

  /**
   * Requests ACCESS_COARSE_LOCATION with request code 1002 when missing; the grant reaches the
   * activity's permission callback.
   */
  public boolean checkScanPermission() {
    DebugLog.debug("DDD", "scan_allowed: started");
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
        != PackageManager.PERMISSION_GRANTED) {
        DebugLog.debug("DDD", "scan_allowed: request BT permission");
        ActivityCompat.requestPermissions(activity,
            new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
            1002);
       return false;
    } else
      return true;
  }

  public void initAdapter() {
    adapter = BluetoothAdapter.getDefaultAdapter();
  }

  public static class AdRecord {

    int length;
    int type;
    byte[] data;

    public AdRecord(int length, int type, byte[] data) {
      // The stored length leaves out the type byte, matching data, which holds the bytes after the
      // type.
      this.length = length - 1;
      this.type = type;
      this.data = data;
    }

    public byte[] getData() {
      return data;
    }

    public int getType() {
      return type;
    }

    // Parse each advertisement structure in the byte array.
    // The LE scan record byte[] is formatted as sequential advertisement structures.
    public static List<AdRecord> parseAdStructures(byte[] array) {

      List<AdRecord> records = new ArrayList<AdRecord>();
      int index = 0;

      while (index < array.length) {

        // The unsigned length byte counts the type byte plus data; e.g. 03 07 AA BB gives type 7,
        // data AA BB, and index moves past BB.
        int length = array[index++] & 0xFF;

        // A zero length ends the record list; a length past the array end stops parsing before
        // copyOfRange could read beyond it.
        if (length == 0 || index + length > array.length)
          break;

        int type = array[index];

        if (type == 0)
          break;

        byte[] data = Arrays.copyOfRange(array, index + 1, index + length);

        records.add(new BluetoothScanner.AdRecord(length, type, data));

        index += length;
      }
      return records;
    }
  }
}
