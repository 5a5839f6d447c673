package net.garrarix.app;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.core.DebugLog;
import app.core.FileListAdapter;
import app.core.Preferences;

public class FileChooser extends AppCompatActivity {
  Preferences prefs;

  File currentDir;
  String rootPath;
  /**
   * Filter from the "mime_types" extra; null means no filter.
   */
  String[] mimeTypes = null;

  void showDirectory(final File dir) {
    currentDir = dir;
    String path = dir.getPath();
    // Only the part below the root is shown, e.g. root /storage/emulated/0 and dir
    // /storage/emulated/0/Download show "Internal storage/Download"; dir must lie under rootPath.
    path = path.substring(rootPath.length());
    TextView pathDisplay = findViewById(R.id.chooser_dir);
    pathDisplay.setText(getString(R.string.chooser_dir, "Internal storage" + path));
    File[] files = dir.listFiles();
    // listFiles returns null when the directory can't be read, for example without storage
    // permission; the previous listing then stays on screen though currentDir has changed.
    if (files == null) {
      DebugLog.debug("DDD", "no files");
    } else {
      final FileListAdapter adapter = new FileListAdapter(this, mimeTypes);
      for (File file : files) {
        adapter.add(file);
      }
      ListView lvFiles = findViewById(R.id.chooser_list);
      lvFiles.setAdapter(adapter);
      lvFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          File file = adapter.getItem(position);
          if (file.isDirectory()) {
            // browse deeper
            showDirectory(file);
          } else {
            // select file
            Uri uri = Uri.fromFile(file);
            // The extension and MIME type are only logged; the result carries just the URI.
            String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            DebugLog.debug("DDD-FIE", "Extension,MimeType: " + extension + "," + mimeType);

            Intent i = new Intent();
            // pass the path back
            i.setData(uri);
            setResult(RESULT_OK, i);
            finish();
          }
        }
      });
    }
  }

  public void cancel(View view) {
    setResult(RESULT_CANCELED, null);
    finish();
  }

  @Override
  public void onBackPressed() {
    DebugLog.debug("DDD", "onBack Pressed");
    String path = currentDir.getPath();
    // At the root, back ends the chooser with RESULT_CANCELED.
    if (rootPath.equals(path)) {
      cancel(null);
    } else {
      // Going up drops the last path segment, e.g. /storage/emulated/0/Download/x becomes
      // /storage/emulated/0/Download.
      int index = path.lastIndexOf("/");
      if (index < 0) {
        super.onBackPressed();
      }
      path = path.substring(0, index);
      DebugLog.debug("DDD-FILE", "back dir - " + path);
      showDirectory(new File(path));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    prefs = new Preferences(getSharedPreferences("garraRix", MODE_PRIVATE), true);
    AppUtils.applyTheme(this, prefs.getInt("THEME", 1), R.layout.activity_chooser);

    AppUtils.initFileTypeIcons(this);
    AppUtils.requestPermissionIfNeeded(this, Manifest.permission.READ_EXTERNAL_STORAGE);
    AppUtils.requestPermissionIfNeeded(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    Bundle startParms = getIntent().getExtras();
    if (startParms != null) {
      mimeTypes = startParms.getStringArray("mime_types");
      DebugLog.debug("DDD-FILE", mimeTypes.length + " mime types");
      for(String name : mimeTypes) {
        DebugLog.debug("DDD-FILE", "mime - " + name);
      }
      // A single empty string is treated as no filter.
      if (mimeTypes.length == 1 && mimeTypes[0].isEmpty()) {
        mimeTypes = null;
      }
    }

    // get path to external storage directory
    rootPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    // create a File object of the path
    currentDir = new File(rootPath);
    DebugLog.debug("DDD", "root - " + rootPath);
    showDirectory(currentDir);
  }
}
