/*
 * Rebuilds a device list from the JSON that Preferences.saveDevices stores. It reads the favorites
 * or recent entry, parses each device with the current proxy setting and adds it to the adapter,
 * pinning the devices when the adapter is in favorites mode.
 */
package app.core;

import android.content.Context;

import net.garrarix.app.AppUtils;
import net.garrarix.app.Device;
import net.garrarix.app.DeviceAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceLoader
{
  Context context;
  Preferences prefs;

  public DeviceLoader(Context context, Preferences prefs)
  {
    this.context = context;
    this.prefs = prefs;
  }

  public void loadDevices(int listType, DeviceAdapter adapter, String version)
  {
    String proxy = prefs.getProxy();
    // listType 0 reads FAVORITE_JSON, any other value RECENT_JSON, matching the names saveDevices
    // picks by adapter mode.
    String name = listType == 0 ? "FAVORITE_JSON" : "RECENT_JSON";
    String json = prefs.getString(name, "");
    JSONArray jdevs;
    DebugLog.debug("DDD", name + ":...");

    // A decoding failure is logged and leaves the adapter unchanged.
    try {
      JSONObject dev_json = AppUtils.parseJsonOrEmpty(json);
      jdevs = dev_json.getJSONArray("devices");
    } catch (Exception e) {
      DebugLog.debug("DDD", "JSON decode json_devs" + e);
      return;
    }

    // Walks from the last stored entry to the first, handing each one to addAtTop.
    for (int i = jdevs.length(); --i >= 0; ) {
      Device dev = AppUtils.parseDeviceAt(jdevs, i, proxy);
      DebugLog.debug("DDD", dev.getName() + "(" + dev.getDisplayName() + "), [" + AppUtils.serviceFlagsToString(dev.getType()) + "], " + dev.getUrl(8));
      // Mode 0 is the adapter mode that saveDevices stores as FAVORITE_JSON, so devices loaded
      // into it are pinned.
      if (adapter.getMode() == 0)
        dev.setPinned(true);
      adapter.addAtTop(dev);
    }
  }
}
