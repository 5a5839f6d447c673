/*
 * Polls a device over HTTP for alert entries newer than a saved time and turns them into
 * inbox-style notifications. checkAlerts tries the device's service flags one by one.
 * fetchAlertLog fetches the log first from the protected path, then from the plain one, and
 * parseAlerts filters and sorts the result for showAlerts and notifyUser. The caller's AlertState
 * is updated in place with the newest alert time seen, and with how long the device has gone
 * unanswered. notifyDelay is kept per instance and shifts notification ids between calls.
 */
package net.garrarix.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import app.core.DebugLog;
import app.core.Preferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Semaphore;

public class AlertChecker {
  private MdnsDiscovery discovery;
  private Context context;
  private Preferences prefs;
  private boolean fullScan;
  private String lastAlert;
  /**
   * Offset added to the id of a non-silent notification: 4000 for the first one this instance
   * posts and 5000 for every later one.
   */
  int notifyDelay;

  public AlertChecker(Context context, MdnsDiscovery discovery, boolean fullScan) {
    this.context = context;
    this.discovery = discovery;
    this.fullScan = fullScan;
    prefs = new Preferences(context.getSharedPreferences("garraRix", Context.MODE_PRIVATE),false);
    notifyDelay = 4000;
  }

  private String fetchAlertLog(Device dev, int flag, String url, long startTime) {
    //
    // hacky way to return a value from callback
    //
    final class Result { String value; }
    // Local holder lets the anonymous callback hand back a result, since it can only capture final
    // variables.
    final Result alert_data = new Result();
    // The permit is taken up front so the second acquire below blocks until onVerified releases
    // it, which turns the asynchronous verifier into a blocking call returning the body on errno
    // 0, else null.
    final Semaphore mutex = new Semaphore(1);
    String debugMsg = "can't get semaphore at startup";
    try { mutex.acquire(); }
    catch (Exception e) { 
      DebugLog.debug("DDD-ALERT", debugMsg); 
      return null;
    }

    // The paths passed in end in '?', so the start time becomes parameter w; e.g. startTime 1700
    // appends w=1700.
    url = url + "w=" + startTime;
    DebugLog.debug("DDD-ALERT", dev.getDisplayName() + ": trying " + url);
    new CredentialVerifier(dev, flag, prefs.getBoolean("HTTPS_SUPPORT", false), 
      url, "<" + "al" + "er" + "t_lo" + "g>", null, 
      new CredentialVerifier.VerifyCallback() {
        public void onVerified(int errno, String result) {
          alert_data.value = errno == 0? result : null;
          mutex.release();
      }
    });
    // The message is changed first so the log tells which of the two waits was interrupted.
    debugMsg = "get_alerts: can't acquire semaphore";
    try { mutex.acquire(); }
    catch (Exception e) {
      DebugLog.debug("DDD-ALERT", debugMsg);
      return null;
    }
    return alert_data.value;
  }

  /**
   * With no device the tap opens the main screen, otherwise the web view for that device, with the
   * address and the HTTPS choice (under alert_details) in the extras; notifyId as request code
   * with FLAG_UPDATE_CURRENT gives each id its own intent whose extras are replaced on reuse.
   */
  private PendingIntent createPendingIntent(int notifyId, Device dev, String addr, 
                                        boolean useHttps) {
    Intent resultIntent;
    if (dev == null)
      resultIntent = new Intent(context, MainActivity.class);
    else {
      resultIntent = new Intent(context, WebViewActivity.class);
      Bundle bundle = new Bundle();
      bundle.putString("device", dev.getName());
      bundle.putInt("list", 0);
      bundle.putString("alert_addr", addr);
      bundle.putBoolean("alert_details",useHttps);
      resultIntent.putExtras(bundle);
    }
    return PendingIntent.getActivity(
      context, notifyId, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
  }

  /**
   * Sets the device's last-seen time to startTime first and to the newest entry time at the end,
   * so a null or corrupted log leaves it at startTime. Returns kept alerts sorted by priority,
   * then recency.
   */
  private ArrayList<Alert> parseAlerts(String raw_log, Device dev, long startTime) {
    long time;
    int prio;
    ArrayList<Alert> myList;

    myList = new ArrayList<Alert>();
    dev.setLastSeen(startTime);
    if (raw_log == null) {
      DebugLog.debug("DDD-ALERT", dev.getName() + ":no alert log" );
      return myList;
    }

    // A log without the closing tag is treated as incomplete and yields no alerts.
    if (raw_log.indexOf("</" + "al" + "er" + "t_lo" + "g>") < 0) {
      DebugLog.debug("DDD-ALERT", dev.getName() + ":corrupted alert log");
      return myList;
    }

    long maxTime = startTime;
    int start = 0;
    int notifyMode = dev.getNotifyMode();
    // start moves one past each match, and every field is searched from the current <prio> onward.
    while ( (start = raw_log.indexOf("<prio>", start)) >= 0) {
      // A missing tag gives "" and parseInt then throws NumberFormatException, which is not caught
      // here.
      prio = Integer.parseInt(extractTag("prio", raw_log, start), 10);
      int occurrences = Integer.parseInt(extractTag("occurrances", raw_log, start), 10);
      // substring(2) drops a two-character prefix before hex parsing; e.g. "0x1a" gives 26.
      time = Long.parseLong(extractTag("last_time", raw_log, start).substring(2), 16);
      if (time <= startTime) {
        start ++;
        continue;
      }
      // The newest time advances even for entries dropped by priority below, so they are not
      // fetched again.
      maxTime = (time > maxTime)? time : maxTime;
      // With notify mode 3, prio 2 is dropped and prio 3 kept.
      if (prio < notifyMode) {
        start ++;
        continue;
      }
      String name = extractTag("name", raw_log, start);
      String detail = extractTag("detail", raw_log, start);
      // E.g. name "disk" with 3 occurrences becomes "disk(3)".
      if (occurrences > 1) {
         name += "(" + occurrences + ")";
      }
      Alert newAlert = new Alert(prio, occurrences, time, name, detail);
      myList.add(newAlert);
      start ++;
    }
    dev.setLastSeen(maxTime);
    Collections.sort(myList);
    return myList;
  }

  /**
   * Returns the text between the first <tag> at or after start and the next </tag>, or "" if
   * either is missing; e.g. "prio" on "<prio>5</prio>" gives "5".
   */
  private String extractTag(String tag, String raw_log, int start) {
    String openTag = "<" + tag + ">";
    String closeTag = "</" + tag + ">";
    int pos; 

    if ((pos = raw_log.indexOf(openTag, start)) >= 0) {
      int end = raw_log.indexOf(closeTag, pos + openTag.length());
      if (end < 0) {
        return "";
      }
      return raw_log.substring(pos + openTag.length(), end);
    } else 
      return "";
  }

  /**
   * One line per alert, with the detail after a colon when non-empty; the title is the first
   * alert's name, the highest-priority newest one after sorting. An empty list posts nothing.
   */
  private void showAlerts(ArrayList<Alert> alerts, Device dev, int notifyId,
                          boolean useHttps, String localAddr) {
    NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
    String summary;

    if (alerts.size() > 0) {
      for (Alert alert: alerts) {
        DebugLog.debug("DDD-ALERT", dev.getDisplayName() + " => " + alert.priority + ", " + alert.lastTime
          + " - " + alert.name + "(" + alert.detail + ")");
        String desc = "  " + alert.name;
        if (!alert.detail.isEmpty())
          desc = desc + ": " + alert.detail;
        inboxStyle.addLine(desc);
      }
      summary = alerts.get(0).name;
      notifyUser(notifyId, dev, useHttps, localAddr, summary, inboxStyle);
    }
  }

  /**
   * The intent keeps the unshifted notifyId; e.g. notifyId 10 posts at 5010 for a silent device,
   * and at 4010 then 5010 for others.
   */
  private void notifyUser(int notifyId, Device dev, boolean useHttps, String localAddr, 
                          String title, NotificationCompat.InboxStyle inboxStyle) {
    PendingIntent pIntent = createPendingIntent(notifyId, dev, localAddr, useHttps);
    if (dev.isSilent())
      notifyId += 5000;
    else {
      notifyId += notifyDelay;
      notifyDelay = 5000;
    }
    AppUtils.buildNotification(context, notifyId, true,
      R.drawable.notify, pIntent, useHttps, localAddr, dev.getDisplayName(),
      title, inboxStyle);
  }

  /**
   * Stops at the first flag whose URL answers on either path, shows its alerts and stores the
   * newest time seen. If none answers, the alert period is added to lastCheckTime.
   */
  public AlertState checkAlerts(Device dev, int notifyId, AlertState alertState ) {
    String connectErr = null;

    String myName = dev.getName();

    long startTime = alertState.lastAlertTime;
    String localAddr;
    // The loop clears each flag it tries, so the flag state is reset first.
    dev.resetToType();

    DebugLog.debug("DDD-ALERT", dev.getDisplayName() + ": get alerts from " + 
      startTime + "[" + AppUtils.serviceFlagsToString(dev.getFlags()) + "]");
    // Without a full scan the bits in 14 (2, 4 and 8) are never tried.
    if (!fullScan)
      dev.clearFlags(14);
    while (dev.getPrimaryType() != 0) {
      int flag = dev.getPrimaryType();
      dev.clearFlags(flag);
      localAddr = dev.getUrl(flag);
      if (localAddr != null) {
        lastAlert = null;
        String alert_src;
        // The protected path is shown with useHttps true; the plain path is tried only when it
        // gives null.
        if ( (alert_src = fetchAlertLog(dev, flag, "/" + "c" + "gi-bin/" + 
                                        "protec" + "ted/al" + "ert?", 
                                        startTime)) != null) { //alerts found
          showAlerts(parseAlerts(alert_src, dev, startTime), dev, notifyId, true, localAddr);
        } else if ( (alert_src = 
              fetchAlertLog(dev, flag, "/" + "cg" + "i-bin/al" + "ert?", startTime)) != null) {
          showAlerts(parseAlerts(alert_src, dev, startTime), dev, notifyId, false, localAddr);
        } else {
          connectErr = dev.getName() + "[" + AppUtils.serviceFlagsToString(flag) +"]: can't connect";
          DebugLog.debug("DDD-ALERT", connectErr);
          continue;
        }
        // The next call then asks only for alerts after this time.
        alertState.lastAlertTime = dev.getLastSeen();
        return alertState;
      }
      DebugLog.debug("DDD-ALERT", myName + "[" + AppUtils.serviceFlagsToString(flag) + "]: no connectivity, no alerts");
    }
    // E.g. with period 10 and an ignore limit of 30, the third unanswered call shows the alert and
    // restarts the count at 0.
    alertState.lastCheckTime += prefs.getInt("ALERTS_PERIOD", 10);
    if (alertState.lastCheckTime >= dev.getAlertIgnore()) {
      ArrayList<Alert> alerts = new ArrayList<Alert>();
      String message = context.getString(R.string.alert_connect);
      alerts.add(new Alert(7, 1, 0, message, message));
      showAlerts(alerts, dev, notifyId, false, "");
      alertState.lastCheckTime = 0;
    }
    return alertState;    
  }
   /**
    * Natural order puts higher priority first and, within a priority, newer lastTime first; e.g.
    * times 200 and 100 at prio 5 sort 200 first.
    */
   private class Alert implements Comparable<Alert> {
    int priority;
    int occurrences;
    long lastTime;
    String name;
    String detail;

    public Alert(int priority, int occurrences, long lastTime, String name,
                 String detail) {
      this.priority = priority;
      this.occurrences = occurrences;
      this.lastTime = lastTime;
      this.name = name;
      this.detail = detail;
    }

    @Override
    public int compareTo(Alert compareTo) {
      if (priority == compareTo.priority)
        return (int)(compareTo.lastTime - lastTime);
      else
        return compareTo.priority - priority;      
    }
  }
}
