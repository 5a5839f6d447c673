/*
 * Starts AlertService for any broadcast it receives, including the restart broadcast from
 * AlertService.onDestroy; on Android O and later it uses startForegroundService, matching the
 * startForeground call in AlertService.onCreate.
 */
package net.garrarix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class AutoBoot extends BroadcastReceiver {
  public AutoBoot() {
    // required null public ctor
  }
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d("DDD-ALERT", "AutoBoot started: " + intent.getAction());
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(new Intent(context, AlertService.class));
      } else {
        context.startService(new Intent(context, AlertService.class));
      }
    }
}
