/*
 * Static facade that forwards each call to the one Preferences object held in instance, so code
 * without a reference to it can read and write settings.
 */
package app.core;

import net.garrarix.app.DeviceAdapter;

public class AppPrefs
{
  /**
   * Assigned by the Preferences constructor; each method here dereferences it, so a Preferences
   * must be constructed before any call.
   */
  public static Preferences instance;

  public static String getString(String key, String defval)
  {
    return instance.getString(key, defval);
  }

  public static boolean getBoolean(String key, boolean defval)
  {
    return instance.getBoolean(key, defval);
  }

  public static String getProxy()
  {
    return instance.getProxy();
  }

  public static void putInt(String key, int value)
  {
    instance.putInt(key, value);
  }

  public static void putString(String key, String value)
  {
    instance.putString(key, value);
  }

  public static void putBoolean(String key, boolean value)
  {
    instance.putBoolean(key, value);
  }

  public static void saveDevices(DeviceAdapter adapter)
  {
    instance.saveDevices(adapter);
  }

  public static void removeWithPrefix(String prefix)
  {
    instance.removeWithPrefix(prefix);
  }
}
