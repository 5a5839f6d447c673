/*
 * Keeps the last 128 log lines in memory, each stamped with the time of day, whether or not output
 * is enabled. The enabled flag only decides whether a line is also sent to the Android log. append
 * writes into a ring buffer, and size and getEntry read it back oldest first.
 */
package app.core;

import android.annotation.SuppressLint;
import android.util.Log;

import java.util.Calendar;

public class DebugLog
{
  /**
   * Fixed capacity; once it has filled, index points at the oldest entry and wrapped is true.
   */
  static String[] buffer = new String[128];
  static int index;
  static boolean wrapped;
  static boolean enabled;

  public static void setEnabled(boolean enabled)
  {
    DebugLog.enabled = enabled;
  }

  // clears all entries
  public static void reset()
  {
    // The strings stay in the array, but size() drops to 0 and later appends overwrite them from
    // slot 0.
    index = 0;
    wrapped = false;
  }

  /*
   * Debug log, plus log entry
   */
  public static void debug(String tag, String text)
  {
    append(tag, text);
    if (enabled)
      Log.d(tag, text);
  }

  public static void error(String tag, String text)
  {
    append(tag, text);
    if (enabled)
      Log.e(tag, text);
  }

  public static String getEntry(int idx)
  {
    if (wrapped) {
      // idx is a position counted from the oldest entry, e.g. with index 5, idx 0 reads slot 5 and
      // idx 125 reads slot 130 - 128 = 2.
      idx += index;
      if (idx >= buffer.length)
        idx -= buffer.length;
    }
    return buffer[idx];
  }

  @SuppressLint("DefaultLocale")
  private static String twoDigits(int x)
  {
    return String.format("%02d", x);
  }

  public static synchronized void append(String logtype, String text)
  {
    Calendar calendar = Calendar.getInstance();
    // The tag is not stored; an entry reads "HH:MM:SS text", e.g. "09:05:03 text".
    buffer[index++] = twoDigits(calendar.get(Calendar.HOUR_OF_DAY)) + ":" +
        twoDigits(calendar.get(Calendar.MINUTE)) + ":" +
        twoDigits(calendar.get(Calendar.SECOND)) + " " +
        text;
    if (index >= buffer.length) {
      index = 0;
      wrapped = true;
    }
  }

  public static int size()
  {
    return wrapped ? buffer.length : index;
  }

  public static void verbose(String tag, String text)
  {
    append(tag, text);
    if (enabled)
      Log.v(tag, text);
  }

  public static void warn(String tag, String text)
  {
    append(tag, text);
    if (enabled)
      Log.w(tag, text);
  }
}
