/*
 * Wraps a SharedPreferences store and registers itself as the instance behind the AppPrefs facade.
 * Each put opens its own editor and applies one value. saveDevices writes an adapter's devices as
 * JSON under FAVORITE_JSON or RECENT_JSON together with VERSION, which DeviceLoader reads back.
 * dumpPrefs and logPrefs produce sorted key=value text, and in repeatable mode they strip stored
 * credentials from the device lists.
 */
package app.core;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.garrarix.app.AppUtils;
import net.garrarix.app.Device;
import net.garrarix.app.DeviceAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class Preferences
{
  private final String prefsName = "garraRix_Preferences";

  public Preferences(SharedPreferences prefs, boolean create)
  {
    this.prefs = prefs;
    // The most recently constructed object is the one every AppPrefs call uses.
    AppPrefs.instance = this;
  }

  /**
   * Rebuilds each device with parseDeviceAt and the current proxy, removes the two credential
   * extras and writes it back at the same index, so order is kept; any failure returns the text ''
   * in place of the list.
   */
  private String sanitizeJson(String in)
  {
    JSONObject jobp;
    try {
      JSONObject top = AppUtils.parseJsonOrEmpty(in);
      jobp = top;
      JSONArray jdevs = top.getJSONArray("devices");
      for (int i = jdevs.length(); --i >= 0; ) {
        Device dev = AppUtils.parseDeviceAt(jdevs, i, getProxy());

        dev.removeExtra("auth//lastCredentials");
        dev.removeExtra("auth//credentials");
        jdevs.put(i, dev.toJson(false));
      }
      top.put("devices", jdevs);
    } catch (Exception e) {
      DebugLog.debug("DDD", "JSON error - " + e);
      return "''";
    }
    return jobp.toString();
  }

  private String formatValue(Object val)
  {
    // Strings are quoted and other values use toString, e.g. abc gives "abc" while 5 and true stay
    // bare.
    return val.getClass().equals(String.class) ? "\"" + val.toString() + "\"" : val.toString();
  }

  public SharedPreferences prefs;

  public int getInt(String name, int defval)
  {
    return prefs.getInt(name, defval);
  }

  public String getString(String key, String defval)
  {
    return prefs.getString(key, defval);
  }

  public boolean getBoolean(String key, boolean defval)
  {
    return prefs.getBoolean(key, defval);
  }

  public String dumpPrefs(boolean repeatable)
  {
    Map<String, ?> map = prefs.getAll();
    // Sorting the keys makes the dump order alphabetical and the same on every call.
    SortedSet<String> keys = new TreeSet<>(map.keySet());
    Iterator<String> ki = keys.iterator();
    String dump = "";

    while (ki.hasNext()) {
      String key = ki.next();
      // In repeatable mode both device lists pass through sanitizeJson; otherwise they are written
      // raw as quoted strings.
      if (repeatable && key.equals("FAVORITE_JSON"))
        dump += key + "=" + sanitizeJson((String) map.get(key)) + "\n";
      else if (repeatable && key.equals("RECENT_JSON"))
        dump += key + "=" + sanitizeJson((String) map.get(key)) + "\n";
      else
        dump += key + "=" + formatValue(map.get(key)) + "\n";
    }
    return dump;
  }

  public String getProxy()
  {
    // Returned when no PROXY value has been stored.
    return prefs.getString("PROXY", "proxy.example");
  }

  public void logPrefs(boolean repeatable)
  {
    String dump = dumpPrefs(repeatable);
    // One log entry per line, so a value containing newlines spans several entries.
    String dumplines[] = dump.split("\n");

    for (int i = 0; i < dumplines.length; i++)
      DebugLog.debug("DDD", dumplines[i]);
  }

  public void putInt(String name, int value)
  {
    // apply writes asynchronously, and each put is a separate commit.
    SharedPreferences.Editor editor = prefs.edit();

    editor.putInt(name, value);
    editor.apply();
  }

  public void putString(String key, String value)
  {
    SharedPreferences.Editor editor = prefs.edit();

    editor.putString(key, value);
    editor.apply();
  }

  public void putBoolean(String key, boolean value)
  {
    SharedPreferences.Editor editor = prefs.edit();

    editor.putBoolean(key, value);
    editor.apply();
  }

  // update the preferences based on a device adapter
  public void saveDevices(DeviceAdapter adapter)
  {
    JSONArray jdevs = new JSONArray();
    JSONObject jobp = new JSONObject();
    // Mode 0 maps to favorites, the same choice loadDevices makes for listType 0.
    String listname = adapter.getMode() == 0 ? "FAVORITE_JSON" : "RECENT_JSON";
    int count = adapter.getItemCount();
    for (int i = 0; i < count; i++) {
      Device dev = adapter.getDevice(i);
      try {
        // A device that fails to encode is logged and skipped, and the rest are still saved.
        jdevs.put(dev.toJson(false));
      } catch (Exception e) {
        DebugLog.debug("DDD", "JSON encode error " + e);
      }
    }
    try {
      jobp.put("devices", jdevs);
    } catch (Exception e) {
      DebugLog.debug("DDD", "JSON put prefs error " + e);
    }

    SharedPreferences.Editor editor = prefs.edit();
    // The whole list entry is replaced, and VERSION is written with every list save.
    editor.putString(listname, jobp.toString());
    editor.putInt("VERSION", 5);
    editor.apply();
  }

  public void setProxy(String proxy)
  {
    // Removes every trailing slash, e.g. "host/path//" is stored as "host/path".
    while (proxy.endsWith("/"))
      proxy = proxy.substring(0, proxy.length() - 1);
    putString("PROXY", proxy);
  }

  public void removeWithPrefix(String prefix)
  {
    Map<String, ?> map = prefs.getAll();
    SortedSet<String> keys = new TreeSet<>(map.keySet());
    // Removals are gathered in one editor and applied together.
    SharedPreferences.Editor editor = prefs.edit();
    for (String key: keys)
      if (key.startsWith(prefix))
        editor.remove(key);
    editor.apply();
  }
}
