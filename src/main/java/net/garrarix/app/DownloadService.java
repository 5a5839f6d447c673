package net.garrarix.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;

import app.core.DebugLog;

public class DownloadService extends Service {
  public DownloadService() {
    // required null public ctor
  }
  @Override
  public IBinder onBind(Intent intent) {
    DebugLog.debug("DDD-DL", "DownloadService - onBind()");
    return null;
  }

  @Override
  public void onCreate() {
    DebugLog.setEnabled(false);
    DebugLog.debug("DDD-DL", "DownloadService - onCreate()");
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    DebugLog.debug("DDD-DL", "DownloadService - onStartCommand()");
    String downloadName = "";
    String downloadMime = "";
    Context context = getApplicationContext();
    // Both extras are read only when the intent carries extras; without any, the name and MIME
    // type stay empty strings.
    Bundle extras = intent.getExtras();
    if (extras != null) {
      downloadName = extras.getString("name");
      downloadMime = extras.getString("mime");
    }
    String action = intent.getAction();
    if (action.equals("DOWNLOAD_WAITING")) {
      DebugLog.debug("DDD-DL", downloadName + " downloading");
    } else if (action.equals("DOWNLOAD_OPEN")) {
      // getUriForFile needs the authority of a declared FileProvider whose paths cover the
      // Downloads directory, or it throws IllegalArgumentException.
      Uri uri = FileProvider.getUriForFile(context,
          "net.garrarix.app.provider",
          new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
              + "/" + downloadName));
      context.grantUriPermission(context.getPackageName(), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
      DebugLog.debug("DDD-DL", downloadName + ":" + downloadMime + " - open");
      // normalizeMimeType lower-cases the type and drops parameters, e.g. "Application/PDF;
      // charset=x" becomes "application/pdf", so case doesn't stop intent filters from matching.
      if (openWithActivity(uri, Intent.normalizeMimeType(downloadMime))) {
        return START_NOT_STICKY;
      }

      // just in case no match on MimeType
      if (openWithActivity(uri, "*/*")) {
        return START_NOT_STICKY;
      }

      // give up
      String message = "No activity to handle " + downloadName + " of type " + downloadMime;
      DebugLog.debug("DDD-DL", message);
      Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    } else {
      // unknown action received??
      DebugLog.debug("DDD-DL", action + ": unknown action received");
    }
    stopSelf();
    return START_NOT_STICKY;
  }

  private boolean openWithActivity(Uri uri, String mimeType) {
    // check for an activity that can open the file
    DebugLog.debug("DDD-DL", mimeType + ":check for activity");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(uri, mimeType);
    intent.addFlags(
        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // resolveActivity returns null when no installed activity accepts the view intent, which lets
    // the caller retry with a broader type instead of startActivity throwing
    // ActivityNotFoundException.
    if (intent.resolveActivity(this.getPackageManager()) != null) {
      startActivity(intent);
      // Stopping here covers the success path, because the caller returns right after without
      // reaching its own stopSelf.
      stopSelf();
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void onDestroy() {
    DebugLog.debug("DDD-DL", "DownloadService - onDestroy()");
  }

  @Override
  public void onTaskRemoved(Intent rootIntent) {
    DebugLog.debug("DDD-DL", "AlertService - onTaskRemoved()");
  }
}
