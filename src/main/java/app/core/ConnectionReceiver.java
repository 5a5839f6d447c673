/*
 * Receives system broadcasts and routes each by its action string to a handler that mostly updates
 * the MainActivity given at construction. Connectivity changes set or clear device status bits on
 * the activity and track the current Wi-Fi SSID in its pendingTitle field. A newly bonded
 * Bluetooth device is passed to the activity, and a finished discovery restarts the scanner. Boot
 * and download broadcasts are only logged.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import net.garrarix.app.MainActivity;

public class ConnectionReceiver extends BroadcastReceiver
{
  private MainActivity mainActivity;

  public ConnectionReceiver(MainActivity activity)
  {
    mainActivity = activity;
  }

  // ACTION_BOOT_COMPLETED
  private void onBootCompleted(Context context, Intent intent)
  {
    DebugLog.debug("DDD", "Boot: completed");
  }

  @SuppressLint("MissingPermission")
  private void onBondStateChanged(Context context, Intent intent)
  {
    String connectStatus;
    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
    int state = device.getBondState();

    // The label is used only for the log line, e.g. BOND_BONDING gives "Pairing"; any state
    // outside the three constants logs as "Unknown".
    connectStatus = state == BluetoothDevice.BOND_NONE ? "None" : state == BluetoothDevice.BOND_BONDED ? "Paired" : state == BluetoothDevice.BOND_BONDING ? "Pairing" : "Unknown";
    DebugLog.debug("DDD", device.getName() + ": pair state - " + connectStatus);
    // Only a change to bonded reaches the activity; none and bonding are just logged.
    if (state == BluetoothDevice.BOND_BONDED) {
      mainActivity.onBluetoothBonded(device);
    }
  }

  private void onDiscoveryChanged(Context context, Intent intent)
  {
    String action = intent.getAction();
    DebugLog.debug("DDD", "BT discovery " + action);
    // Discovery started is only logged; a finished discovery is restarted at once, so scanning
    // keeps running.
    if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
      mainActivity.bluetoothScanner.restartDiscovery();
  }

  private void onDownloadEvent(Context context, Intent intent)
  {
    DebugLog.debug("DDD-WEB", "Download: action received for " + intent.getAction());
  }

  private void onConnectivityChanged(Context context, Intent intent)
  {
    ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

    NetworkInfo info = connManager.getActiveNetworkInfo();
    // With no network, pendingTitle is cleared so that the next connection to any SSID, even the
    // previous one, is not skipped by the equality check below; status bits 4, 8 and then 2 are
    // set and the saved list is reset.
    if (info == null || !info.isConnectedOrConnecting()) {
      mainActivity.pendingTitle = "";
      mainActivity.setAllDeviceStatus(4);
      mainActivity.setAllDeviceStatus(8);

      mainActivity.setAllDeviceStatus(2);
      mainActivity.resetSavedList(true);
      return;
    }
    // A network now exists, so bits 4 and 8 are cleared before the Wi-Fi case is examined.
    mainActivity.clearAllDeviceStatus(4);
    mainActivity.clearAllDeviceStatus(8);

    NetworkInfo wifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
    if (wifi.isConnected()) {
      WifiManager wifimgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
      WifiInfo winfo = wifimgr.getConnectionInfo();
      String s = winfo.getSSID();
      // The same SSID as last recorded returns early, so a repeated broadcast for an unchanged
      // Wi-Fi network neither reinitialises the hostname verifier nor sets bit 2 again.
      if (s.equals(mainActivity.pendingTitle))
        return;

      mainActivity.pendingTitle = s;
      mainActivity.initHostnameVerifier();
    } else {
      // A non-Wi-Fi connection clears the SSID and still falls through to set bit 2.
      mainActivity.pendingTitle = "";
    }

    DebugLog.debug("DDD", "network change, SSID = " + mainActivity.pendingTitle);
    mainActivity.setAllDeviceStatus(2);
  }

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Actions not matched by any branch are logged as unknown.
    if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
      onConnectivityChanged(context, intent);
    } else if (intent.getAction().equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
      onBondStateChanged(context, intent);
    } else if (intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED) ||
        intent.getAction().equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) { // bluetooth discovery
      onDiscoveryChanged(context, intent);
    } else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
      onBootCompleted(context, intent);
    } else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE) ||
        intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED) ||
        intent.getAction().equals(DownloadManager.ACTION_VIEW_DOWNLOADS)) { // download events
      onDownloadEvent(context, intent);
    } else {
      DebugLog.debug("DDD", intent.getAction() + ": unknown action received");
    }
  }
}
