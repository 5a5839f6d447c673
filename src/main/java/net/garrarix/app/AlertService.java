/*
 * Runs periodic device alert checks in a background thread kept alive by a sticky service that is
 * foreground on Android O and later. Each cycle loads the saved devices and restores per-device
 * AlertState from the ALERTS_TS preference. On Wi-Fi it also runs a 10-second mDNS scan to refresh
 * device addresses, then hands every device with a non-negative notify mode to AlertChecker and
 * writes the states back. The loop stops when ALERTS_ENABLED turns false or an exception escapes,
 * and onDestroy broadcasts to AutoBoot to restart the service while alerts remain enabled.
 */
package net.garrarix.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DebugLog;
import app.core.DeviceLoader;
import app.core.Preferences;

public class AlertService extends Service {
  Preferences prefs;
  MdnsDiscovery mdns;
  DeviceLoader deviceLoader;
  /**
   * Alert state keyed by device name; rebuilt from preferences at the start of each cycle and
   * saved back at its end, so entries for names no longer in the device list are carried forward
   * too.
   */
  HashMap<String, AlertState> deviceStates;
  DeviceAdapter deviceList;
  private static Thread thread;
  private static int startCount;
  static int heartbeatCount;

  @Override
  public IBinder onBind(Intent intent) {
    DebugLog.debug("DDD-ALERT", "AlertService - onBind()");
    return null;
  }

  @Override
  public void onCreate() {
    DebugLog.setEnabled(false);
    prefs = new Preferences(getSharedPreferences("garraRix", MODE_PRIVATE), false);

    // From Android O, AutoBoot starts this service with startForegroundService, which requires the
    // service to call startForeground with a visible notification; earlier versions run it as an
    // ordinary background service.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Context ctx = getApplicationContext();
      Intent notificationIntent = new Intent(ctx, WebViewActivity.class);
      PendingIntent pendingIntent = PendingIntent.getActivity(ctx,
          0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
      Notification notification = AppUtils.buildNotification(ctx, 3000, false,
          R.drawable.alert_service, pendingIntent, false, null,
          getString(R.string.alert_service), getString(R.string.alert_running), null);
      startForeground(3000, notification);
    }

    DebugLog.debug("DDD-ALERT", "AlertService - onCreate()");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DebugLog.debug("DDD-ALERT", "AlertService - onStartCommand()");
    // Only the first start command creates the polling thread; later ones just log. The counter
    // goes back to 0 when the loop ends, normally or by exception, so the next start command
    // launches a fresh thread.
    if (startCount++ == 0) {
      thread = new Thread(new Runnable(){
        @Override
        public void run() {
          runAlertLoop();
        }
      });
      thread.start();
    } else {
      DebugLog.debug("DDD-ALERT", "service already running");
    }
    return START_STICKY;
  }

  private void runAlertLoop() {
    DebugLog.debug("DDD-ALERT", "Alert service active, " + getPeriod() + " sec period");
    try {
      Looper.prepare();
      // The preference is read again before every cycle, so turning alerts off ends the loop once
      // the current sleep finishes.
      while (prefs.getBoolean("ALERTS_ENABLED", true)) {
        if (isAirplaneModeOn()) {
          // do nothing
        } else {
          checkAlerts();
        }
        // getPeriod is in seconds; with the default of 10 minutes this sleeps 600000 ms, even when
        // the cycle was skipped for airplane mode.
        sleepWithHeartbeat(getPeriod() * 1000);
      }
      DebugLog.debug("DDD-ALERT", "Alerts - quit");
      startCount = 0;
    } catch (Exception ex) {
      DebugLog.debug("DDD-ALERT", "alert loop exception - " + ex);
      startCount = 0;
    }
  }

  private boolean isAirplaneModeOn() {
    int airplaneMode =
        Settings.Global.getInt(getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
    if (airplaneMode != 0) {
      DebugLog.debug("DDD-ALERT", "Airplane mode on - no alert checking");
      return true;
    } else {
      return false;
    }
  }

  private void checkAlerts() {
    deviceLoader = new DeviceLoader(this, prefs);
    // ALERTS_CELL is passed to the network type lookup; startMdnsScan only acts when the result is
    // ConnectivityManager.TYPE_WIFI.
    int linkType = AppUtils.getNetworkType(this, prefs.getBoolean("ALERTS_CELL", false));
    int count = initDevices();
    if (count > 0) {
      mdns = startMdnsScan(linkType);
      // Runs while mdns is still scanning, so AlertChecker can use hosts resolved during and after
      // the 10-second wait; the scan is stopped only after every device is checked.
      checkDevices(true);
      if (mdns != null) {
        mdns.stopScan();
        mdns = null;
      }
      saveDeviceStates();
    } else {
      DebugLog.debug("DDD-ALERT", "no devices to check");
    }
  }

  private int initDevices() {
    deviceList = new DeviceAdapter(0, false, this, null, new BluetoothThread.ConnectionListener() {
      @Override
      public void onStarted(final Device device) {
        DebugLog.debug("DDD-ALERT", "Start BT connection - " + device.getUrl(1));
      }
      @Override
      public void onConnectionLost(String deviceName) {
        DebugLog.debug("DDD-ALERT", "BT connect failed - " + deviceName);
      }
    });
    deviceLoader.loadDevices(0, deviceList, "");

    // Filled from the JSON written by saveDeviceStates, shaped as
    // {"devices":[{"name","ts","fails"}]}; if the stored text is absent or malformed the exception
    // is logged and whatever was read before it is kept.
    deviceStates = new HashMap<>();
    try {
      String states = prefs.getString("ALERTS_TS", "");
      DebugLog.debug("DDD-ALERT", "ALERTS_TS:" + states);
      JSONArray state = new JSONObject(states).getJSONArray("devices");
      for (int i = 0; i < state.length(); i++) {
        JSONObject device = state.getJSONObject(i);
        AlertState alertState = new AlertState(device.optLong("ts"), device.optLong("fails"));
        deviceStates.put(device.optString("name"), alertState);
      }
    } catch (Exception e) {
      DebugLog.debug("DDD-ALERT", "alert_ts json object create error - " + e);
    }
    int deviceCount = 0;
    int count = deviceList.getItemCount();
    Device device;
    for (int i = 0; i < count; i++) {
      device = deviceList.getDeviceOrNull(i);
      // A negative notify mode excludes a device from alert checks; only the others are counted
      // and given a state, and a device seen for the first time starts with a zeroed one.
      if (device.getNotifyMode() >= 0) {
        deviceCount++;
        if (deviceStates.get(device.getName()) == null) {
          deviceStates.put(device.getName(), new AlertState(0, 0));
        }
      }
    }
    return deviceCount;
  }

  private MdnsDiscovery startMdnsScan(int linkType) {
    MdnsDiscovery mdns = null;
    // mDNS only runs on Wi-Fi; on other link types null is returned and the checks go ahead
    // without discovery.
    if (linkType == ConnectivityManager.TYPE_WIFI) {
      DebugLog.debug("DDD-ALERT", "MDNS scan - 10 sec");
      mdns = new MdnsDiscovery(this, new MdnsDiscovery.MdnsListener() {
        @Override
        public void onHostResolved(String hostName, String hostIp) {
          DebugLog.debug("DDD-ALERT", "MDNS: discovered " + hostName + " - " + hostIp);
          Device device = deviceList.findDevice(hostName);
          if (device != null) {
            device.copyFrom(device, 2);
            device.setAddress(hostIp, 2);
            device.resetToType();
          }
        }

        @Override
        public void onHostLost(String hostName) {
          DebugLog.debug("DDD-ALERT", "MDNS: lost: " + hostName);
        }
      });
      mdns.startScan();
      // give MDNS some time to find devices
      SystemClock.sleep(10 * 1000);
    } else {
      DebugLog.debug("DDD-ALERT", "MDNS scan disabled, no wifi");
    }
    return mdns;
  }

  private int getPeriod() {
    // The preference holds minutes; with the default 10 this returns 600 seconds.
    return prefs.getInt("ALERTS_PERIOD", 10) * 60;
  }

  private void saveDeviceStates() {
    try {
      JSONObject jsonInfo = new JSONObject();
      JSONArray deviceInfo = new JSONArray();
      for (Map.Entry<String, AlertState> entry : deviceStates.entrySet()) {
        JSONObject item = new JSONObject();
        item.put("name", entry.getKey());
        AlertState state = entry.getValue();
        item.put("ts", state.lastAlertTime);
        item.put("fails", state.lastCheckTime);
        deviceInfo.put(item);
      }
      jsonInfo.put("devices", deviceInfo);
      prefs.putString("ALERTS_TS", jsonInfo.toString());
      DebugLog.debug("DDD-ALERT", "check done - " + jsonInfo.toString());
    } catch (Exception e) {
      DebugLog.debug("DDD-ALERT", "save last JSON error - " + e);
    }
  }

  private void checkDevices(boolean deepCheck) {
    AlertChecker alertChecker = new AlertChecker(getApplicationContext(), mdns, deepCheck);
    int count = deviceList.getItemCount();
    for (int i = 0; i < count; i++) {
      Device device = deviceList.getDeviceOrNull(i);
      if (device.getNotifyMode() >= 0) { // enabled for checking?
        String deviceName = device.getName();
        AlertState state = deviceStates.get(deviceName);
        // The checker returns the state to keep, which replaces the stored entry; the list index i
        // is passed along with the device.
        state = alertChecker.checkAlerts(device, i, state);
        deviceStates.put(deviceName, state);
      }
    }
  }

  /**
   * Sleeps in slices of at most 10 seconds, logging a heartbeat for each full slice. Example:
   * 600000 ms gives 60 slices of 10000 ms and 60 heartbeats, while 4000 ms gives a single 4000 ms
   * slice with no heartbeat.
   */
  private void sleepWithHeartbeat(int sleepTime) throws InterruptedException {
    int count = sleepTime;
    sleepTime = Math.min(sleepTime, 10000);
    while (count > 0) {
      if (sleepTime == 10000) {
        DebugLog.debug("DDD-ALERT", "heart beat(" + ++heartbeatCount + ")...");
      }
      count -= sleepTime;
      Thread.sleep(sleepTime);
    }
  }

  @Override
  public void onDestroy() {
    DebugLog.debug("DDD-ALERT", "AlertService - onDestroy()");
    if (thread != null) {
      // Interrupting the worker wakes it from Thread.sleep in sleepWithHeartbeat; the
      // InterruptedException reaches the catch in runAlertLoop, which resets startCount.
      thread.interrupt();
    }
    // While alerts are still enabled, AutoBoot receives this broadcast and starts the service
    // again.
    if (prefs.getBoolean("ALERTS_ENABLED", true)) {
      // Broadcast to restart service
      sendBroadcast(new Intent(this, AutoBoot.class));
    }
    prefs = new Preferences(getSharedPreferences("garraRix", MODE_PRIVATE), false);
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    DebugLog.debug("DDD-ALERT", "AlertService - onTaskRemoved()");
  }
}
