/*
 * Static helpers shared by the app's screens and services: theme and attribute lookup, file-type
 * icons, notification building, network detection, credential lookup and JSON decoding of saved
 * devices. Saved devices come back through parseDeviceAt and parseDevice, which unpack the nested
 * "persist" string into the device's extras. The credential helpers then read the
 * "auth//credentials" extra back out as JSON. fileTypeIcons is static state that initFileTypeIcons
 * must fill before getFileIconId runs, and featureFlags gates logEscapedBytes through isFlagSet.
 * Attribute lookups resolve against the passed Activity's current theme, so their results depend
 * on the theme set at that time, for example by applyTheme.
 */
package net.garrarix.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DebugLog;

public class AppUtils
{
    /**
     * Handed to DeviceListener.onActionConfirmed to say what a confirmed action should do.
     */
    static public enum PendingAction { NONE, DELETE };
    public static final Boolean DEFAULT_SILENT = false;
    /**
     * Bit set read by isFlagSet; bit 8 switches on the byte logging in logEscapedBytes.
     */
    public static int featureFlags = 0;
    public static int maxConnections = 10;
    public static int DOWNLOAD_NOTIFY_ID = 3001;
    /**
     * Maps an extension, dot included, to a theme-resolved drawable id. The "..folder" key can
     * never come from an extension, because an extracted extension starts at the last dot and so
     * holds only one dot. The map stays null until initFileTypeIcons runs.
     */
    static public HashMap<String, Integer> fileTypeIcons;
    /**
     * Must run before getFileIconId, which unboxes the "..folder" and ".bin" entries and so needs
     * both present. Ids resolve against me's current theme.
     */
    public static void initFileTypeIcons(Activity me)
    {
        fileTypeIcons = new HashMap<>();
        fileTypeIcons.put("..folder", getAttrResourceId(R.attr.folder, me));
        fileTypeIcons.put(".bin", getAttrResourceId(R.attr.binary, me));
        fileTypeIcons.put(".csv", getAttrResourceId(R.attr.csv, me));
        fileTypeIcons.put(".lua", getAttrResourceId(R.attr.lua, me));
        fileTypeIcons.put(".txt", getAttrResourceId(R.attr.text, me));
    }

    // flag bits: 1 bluetooth, 2 mDNS, 4 cloud proxy, 8 internet
    public static String serviceFlagsToString(int flags)
    {
        String delim = "";
        String str = "";
        // Each pass names and clears one set bit, checking in the order mdns, bt, proxy, inet, so
        // the output order is fixed whatever the bit order; e.g. flags 11 (8|2|1) gives
        // "mdns,bt,inet". The delimiter becomes a comma after the first pass.
        while(flags!=0) {
            if ((flags&2)!=0) {
                str += delim + "mdns";
                flags &= ~2;
            } else if ((flags&1)!=0) {
                str += delim + "bt";
                flags &= ~1;
            } else if ((flags&4)!=0) {
                str += delim + "proxy";
                flags &= ~4;
            } else if ((flags&8)!=0) {
                str += delim + "inet";
                flags &= ~8;
            }
            delim = ",";
        }
        return str;
    }

    public static String extractHost(String url)
    {
        int pos = url.indexOf("://");
        if (pos<0) {
            pos = 0;
        } else {
            pos += 3;
        }
        int end = url.indexOf(".");
        if (end>=0) {
            url = url.substring(pos, end);
        } else {
            url = url.substring(pos);
        }
        return url;
    }

    /**
     * True only when every bit of flag is set in featureFlags; a zero flag always yields true.
     */
    public static boolean isFlagSet(int flag)
    {
        return (featureFlags&flag)==flag;
    }
    /**
     * resolveBarAttr picks slots 1 to 4 for flag bits 1, 2, 4 and 8 in that priority, and slot 5
     * when none of them is set.
     */
    private static int[] barAttrIds = {R.attr.bt_paired_bar, R.attr.bt_found_bar,
            R.attr.wifi_bar, R.attr.cloud_bar, R.attr.inet_bar, R.attr.help_bar};
    public static int getBarStyleId(int flags, MainActivity me)
    {
        return resolveBarAttr(flags, barAttrIds, me);
    }

    /**
     * The lowest of bits 1, 2, 4 and 8 wins; e.g. flags 6 (2|4) picks attrs[2], and flags 16 falls
     * back to attrs[5]. The chosen attribute is then resolved to a resource id under me's theme.
     */
    private static int resolveBarAttr(int flags, int[] attrs, MainActivity me)
    {
        int id = 0;
        if ((flags&1)!=0) {
            id = attrs[1];
        } else if ((flags&2)!=0) {
            id = attrs[2];
        } else if ((flags&4)!=0) {
            id = attrs[3];
        } else if ((flags&8)!=0) {
            id = attrs[4];
        } else {
            id = attrs[5];
        }
        return getAttrResourceId(id, me);
    }
    // notification ids within 4000-4999 and 5000-5999 share one channel each
    private static int normalizeChannelId(int id)
    {
        // Ids outside both ranges pass through unchanged, e.g. 3001 stays 3001 while 4123 becomes
        // 4000.
        int base = id;
        if (base>=4000 && base<5000) {
            base = 4000;
        } else if (base>=5000 && base<6000) {
            base = 5000;
        }
        return base;
    }
    /**
     * Events 1 and 3 each have their own text; any other value, 0 or 2 for instance, gets the
     * connect message.
     */
    public static int getToastMessageId(int event)
    {
        switch(event) {
            case 1:
                return R.string.toast_bad;
            case 3:
                return R.string.toast_wrong;
            default:
                return R.string.toast_connect;
        }
    }
    /**
     * Logs bytes off to off+len-1 as text under a tag carrying conn, and only when feature bit 8
     * is set. Newline and CR become two-character escapes, and any other byte below 32 ends the
     * output with "..."; e.g. 'a', '\n', 0x01, 'b' logs as a\n... . Java bytes are signed, so any
     * byte of 0x80 or above also counts as below 32 and ends the output.
     */
    public static void logEscapedBytes(byte[] bytes, int off, int len, int conn)
    {
        if (!isFlagSet(8))
            return;
        // Sized for the worst case: every byte escaped to two characters plus the three-dot
        // ending.
        byte[] out = new byte[len*2+3];
        int pos = 0;
        for(int i=off; i<off+len; ++i) {
            if (bytes[i]=='\n') {
                out[pos++] = '\\';
                out[pos++] = 'n';
            } else if (bytes[i]=='\r') {
                out[pos++] = '\\';
                out[pos++] = 'r';
            } else if (bytes[i]<32) {
                out[pos++] = '.';
                out[pos++] = '.';
                out[pos++] = '.';
                break;
            } else {
                out[pos++] = bytes[i];
            }
        }
        String sout = new String(out, 0, pos);
        DebugLog.debug("DDD:"+conn, "  B:"+sout);
    }
    public static long nowMillis()
    {
        return System.currentTimeMillis();
    }
    /**
     * The "persist" member holds JSON encoded as a string (see Device.toJson), so it is parsed a
     * second time here. A missing member reads as an empty string, which fails to parse; like any
     * bad content, it is logged under nic and yields an empty object.
     */
    private static JSONObject parsePersistJson(String nic, JSONObject json)
    {
        String s = "";
        try {
            s = json.optString("persist");
            return new JSONObject(s);
        } catch(Exception e) {
            DebugLog.debug("DDD", nic+": json parse errror("+s+") - "+e);
        }
        return new JSONObject();
    }
    /**
     * Directories use the "..folder" icon. Files are keyed by the text from the last dot on, so
     * data.tar.csv maps by ".csv". Names without a dot or with an unmapped extension fall back to
     * ".bin". Matching is case-sensitive, so ".CSV" also falls back.
     */
    public static int getFileIconId(File file)
    {
        String name = file.getName();
        int icon;
        if (file.isDirectory()) {
            icon = fileTypeIcons.get("..folder");
        } else {
            int extPos = name.lastIndexOf(".");
            String ext = extPos>=0 ? name.substring(extPos) : "";
            Integer iid = fileTypeIcons.get(ext);
            if (iid!=null) {
                icon = iid.intValue();
            } else {
                icon = fileTypeIcons.get(".bin");
            }
        }
        return icon;
    }
    /**
     * Reads the device's "auth//credentials" extra as a JSON object keyed by url and returns that
     * entry's "pw". An absent extra, url entry or pw gives an empty string.
     */
    public static String getPassword(Device device, String url)
    {
        JSONObject sub = parseJsonOrEmpty(device.getExtra("auth//credentials")).optJSONObject(url);
        String pass = "";
        if (sub!=null) {
            pass = sub.optString("pw");
        }
        return pass;
    }
    /**
     * Returns the keys of the same credentials object, in the JSON object's iteration order; a
     * null device or an absent extra gives an empty list.
     */
    public static List<String> listCredentialNames(Device device)
    {
        List<String> names = new ArrayList<>();
        if (device!=null) {
            JSONObject extras = parseJsonOrEmpty(device.getExtra("auth//credentials"));
            Iterator<String> iter = extras.keys();
            while(iter.hasNext()) {
                String name = iter.next();
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Returns the raw data word of the attribute, e.g. a color value, with references followed
     * because resolveRefs is true. Use getAttrResourceId instead when a resource id is needed.
     */
    public static int resolveThemeAttr(int id, Activity me)
    {
        TypedValue value = new TypedValue();
        me.getTheme().resolveAttribute(id, value, true);
        return value.data;
    }

    /**
     * Returns the resource id the theme attribute points to, or 0 when the theme lacks it. The
     * TypedArray is recycled because these arrays are pooled.
     */
    public static int getAttrResourceId(int id, Activity me)
    {
        TypedArray styled = me.getTheme().obtainStyledAttributes(new int[] {id});      // locate styled attribute
        int resourceId = styled.getResourceId(0, 0);
        styled.recycle();
        return resourceId;
    }
    /**
     * Unlike getPassword, this takes the credentials JSON text directly and looks the entry up by
     * nic. It returns null rather than an empty string when nic is null or the entry or its "pw"
     * is missing, because getJSONObject and getString throw and the exception is swallowed.
     */
    public static String findPassword(String nic, String credentials)
    {
        String cred = null;
        if (nic!=null) {
            try {
                JSONObject json = parseJsonOrEmpty(credentials);
                JSONObject pd = json.getJSONObject(nic);
                cred = pd.getString("pw");
            } catch(Exception e) { }
        }
        return cred;
    }
    /**
     * Runtime permission requests exist only from API 23 on; below that nothing is asked. Any
     * answer arrives in the activity's onRequestPermissionsResult with request code 1001.
     */
    public static void requestPermissionIfNeeded(Activity me, String perm)
    {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (me.checkSelfPermission(perm)!=PackageManager.PERMISSION_GRANTED) {
                me.requestPermissions(new String[] {perm}, 1001);
            }
        }
    }

    /**
     * Reads the top-level "usr" member; a missing key or bad JSON gives null, as in findPassword.
     */
    public static String getUserName(String credentials)
    {
        String cred = null;
        try {
            JSONObject user = parseJsonOrEmpty(credentials);
            cred = user.getString("usr");
        } catch(Exception e) { }
        return cred;
    }

    /**
     * Reads in chunks of up to 4096 bytes until read returns 0 or -1, closes the stream and
     * decodes everything as UTF-8. Any I/O error ends reading silently and returns what was
     * gathered so far, so a partial result looks the same as a complete one.
     */
    public static String readStream(InputStream in)
    {
        byte[] buff = new byte[4097];
        ByteArrayOutputStream contents = new ByteArrayOutputStream();
        try {
            while (true) {             // read up to 4096 bytes from the input stream
                int rc = in.read(buff, 0, 4096);
                if (rc<=0) {
                    break;
                }
                contents.write(buff, 0, rc);
            }
            in.close();
        } catch(Exception e) { }
        return new String(contents.toByteArray(), StandardCharsets.UTF_8);
    }


    /**
     * Reverses Device.toJson. "url", "name", "notify" and "nic" are required, and a missing one
     * makes the method log and return null; type defaults to 4 (cloud). The four-argument Device
     * constructor builds the cloud URL from name and domain.
     */
    public static Device parseDevice(JSONObject json, String domain)
    {
        try {
            String url = json.getString("url");
            String name = json.getString("name");
            int type = json.optInt("type",4);
            Device device = new Device(name, name, domain, type);
            // Only requires that "notify" exists; the optInt call below sets the value that is
            // kept.
            device.setNotifyMode(json.getInt("notify"));
            // A non-empty custom URL forces type 12 (8|4) in place of the stored type, so the
            // device keeps both its cloud and custom addresses.
            if (!url.isEmpty()) {
                device.setCustomUrl(url);
                device.setType(12);     // custom URL and cloud
            }
            String nic = json.getString("nic");
            if (!nic.isEmpty()) {
                device.setNic(nic);
            }
            JSONObject extras = parsePersistJson(name, json);
            device.setExtras(extras);
            device.setSilent(json.optBoolean("silent"));
            device.setNotifyMode(json.optInt("notify", 1));
            device.setAlertIgnore(json.optInt("alert_ignore", 0));
            return device;
        } catch(Exception e) {
            DebugLog.debug("DDD", "JSON decode json_dev - "+e);
        }
        return null;
    }
    /**
     * Returns null when ix is out of range, when the entry is not an object, or when parseDevice
     * fails, so callers see null for any bad entry.
     */
    public static Device parseDeviceAt(JSONArray jsonArray, int ix, String portal)
    {
        Device dev = null;
        try {
            JSONObject json = jsonArray.getJSONObject(ix);
            dev = parseDevice(json, portal);
        } catch(Exception e) {
            DebugLog.debug("DDD", "JSON decode json_entry - "+e);
        }
        return dev;
    }

    /**
     * Builds a PendingIntent that starts DownloadService with the file name under "name" and ext
     * under "mime". The request code is the name's hash, so different files normally get separate
     * PendingIntents; FLAG_ONE_SHOT lets each fire once. String.valueOf turns a null file into
     * "null" instead of throwing.
     */
    public static PendingIntent buildDownloadIntent(Context ctx, String action, String file, String ext)
    {
        DebugLog.debug("DDD-DL", action+" intent for "+file);
        Intent intent = new Intent(ctx, DownloadService.class);
        intent.setAction(action);
        Bundle bundle = new Bundle();
        bundle.putString("name", file);
        bundle.putString("mime", ext);
        intent.putExtras(bundle);
        return PendingIntent.getService(ctx, String.valueOf(file).hashCode(), intent, PendingIntent.FLAG_ONE_SHOT);
    }
    // posts the notification when action is set, otherwise returns it to the caller
    public static Notification buildNotification(Context ctx, int id, boolean autoCancel, int icon, PendingIntent intent, boolean dashMode, String action,
                                          String title, String text, NotificationCompat.InboxStyle style)
    {
        DebugLog.debug("DDD-ALERT", "mk_note("+id+"): title - "+title+", text - "+text+", cancel - "+autoCancel);
        // The channel id passed here is replaced by setChannelId below on API 26 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, "notify-"+id);
        builder.setSmallIcon(icon);
        builder.setPriority(Notification.PRIORITY_MIN);
        builder.setContentIntent(intent);
        // With an inbox style, the collapsed title carries both title and text, because the
        // style's expanded lines take the place of the content text.
        if (style!=null) {
            style.setBigContentTitle(title);
            builder.setStyle(style);
            builder.setContentTitle(title+": "+text);
        } else {
            builder.setContentTitle(title);
            builder.setContentText(text);
        }
        builder.setAutoCancel(autoCancel);
        NotificationManagerCompat nm = NotificationManagerCompat.from(ctx);
        // From API 26 on, a notification needs a channel, and creating one that already exists
        // does not add a second, so it is done on every call. Ids 4000 to 4999 share channel 4000
        // at default importance. Every other id, e.g. 5000 to 5999 folded to 5000, or 3001 kept as
        // is, gets low importance.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            int nid = normalizeChannelId(id);
            String channelId = "garraRix-"+nid;
            NotificationChannel channel = new NotificationChannel(channelId, channelName(nid),
                    nid==4000 ? NotificationManager.IMPORTANCE_DEFAULT : NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(channel);
            builder.setChannelId(channelId);
        }
        Notification notification = builder.build();
        // Only a call with a null action gets the built Notification back.
        if (action!=null) {
            nm.notify(id, notification);
            notification = null;
        }
        return notification;
    }
    /**
     * Names the channel shown in system settings; 4000 and any id without its own case get "Device
     * alert".
     */
    private static String channelName(int id)
    {
        switch (id) {
            case 3000:
                return "Alert service";
            case 3001:
                return "Download";
            case 5000:
                return "Device alert (silent)";
            default:
                return "Device alert";
        }
    }
    // returns 1 for wifi or VPN, 2 for mobile data, 0 otherwise
    public static int getNetworkType(Context ctx, boolean gsm)
    {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm!=null) {
            // API 23 added getActiveNetwork; older releases fall back to NetworkInfo types. Wifi
            // and VPN are checked before cellular, so a VPN running over mobile data reports 1.
            // Cellular reports 2 only when gsm is true, and 0 otherwise.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final NetworkCapabilities nc = cm.getNetworkCapabilities(cm.getActiveNetwork());
                if (nc != null) {
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
                        return 1;
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                        return 1;
                    if (nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) && gsm)
                        return 2;
                }
            } else {
                NetworkInfo info = cm.getActiveNetworkInfo();
                if (info!=null) {
                    if (info.getType()==ConnectivityManager.TYPE_WIFI || info.getType()==ConnectivityManager.TYPE_VPN)
                        return 1;
                    if (info.getType()==ConnectivityManager.TYPE_MOBILE && gsm)
                        return 2;
                }
            }
        }
        return 0;
    }

    /**
     * Joins name and domain with a dot under plain http; Device.toggleHttps can switch the scheme
     * later.
     */
    public static String getHttpUrl(String name, String domain)
    {
        return "http://"+name+"."+domain;
    }

    /**
     * Returns an empty object in place of throwing, so callers can chain opt calls on the result.
     * Only non-empty bad text is logged, because an absent value arrives as an empty string.
     */
    public static JSONObject parseJsonOrEmpty(String str)
    {
        try {
            return new JSONObject(str);
        } catch(Exception e) {
            if (!str.isEmpty()) {
                DebugLog.debug("DDD", "JSON error("+str+") => "+e);
            }
            try {
                return new JSONObject("{}");
            } catch(Exception e1) {
                return null;
            }
        }
    }

    // theme 0 follows the system night mode, 1 is light, 2 is dark
    public static int applyTheme(Activity me, int theme, int layout)
    {
        if (theme==0) {
            // With theme 0 and a night mode that is neither yes nor no, no theme is set, and the
            // same holds for theme values above 2. The theme is set before setContentView so that
            // the inflated layout uses it; layout is returned unchanged.
            int night = me.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if (night==Configuration.UI_MODE_NIGHT_NO) {
                me.setTheme(R.style.garraRix_white);
            } else if (night==Configuration.UI_MODE_NIGHT_YES) {
                me.setTheme(R.style.garraRix_dark);
            }
        } else if (theme==1) {
            me.setTheme(R.style.garraRix_white);
        } else if (theme==2) {
            me.setTheme(R.style.garraRix_dark);
        }
        me.setContentView(layout);
        return layout;
    }
}
