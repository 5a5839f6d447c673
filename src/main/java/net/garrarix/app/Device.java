/*
 * Represents one device reachable over up to four transports, holding one address per transport
 * plus naming, alert settings, credentials and a free-form JSON extras map. type records which
 * transports the device is known by. connectionFlags is a separate bit set that getPrimaryType
 * reads and setFlagsRaw, resetToType and clearFlags adjust. copyFrom and mergeFrom fold a sibling
 * record for the same device into this one by OR-ing bits, and clearSource removes a bit again.
 * toJson writes the record AppUtils.parseDevice reads back. connect either starts a
 * BluetoothThread when the device is already bonded or starts bonding first.
 */
package net.garrarix.app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.ParcelUuid;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.DebugLog;

// type and connection flag bits: 1 bluetooth, 2 LAN, 4 cloud, 8 custom URL
public class Device implements Comparable<Device>
{
    /**
     * Public, and replaced wholesale by setExtras. Values are strings such as "auth//credentials",
     * whose content is itself JSON text that AppUtils reads.
     */
    public JSONObject extras = new JSONObject();
    private String name;
    private String nic;
    private int type;
    private int connectionFlags = 0;
    private String username;
    private String password;
    private boolean passwordSaved;
    private boolean pinned = false;
    private boolean silent = AppUtils.DEFAULT_SILENT;
    private int notifyMode = 1;
    private int alertIgnore = 0;
    private boolean busy = false;

    private long lastSeen = 0L;
    private String lanUrl = null;
    private String cloudUrl = null;
    private String customUrl = null;
    private BluetoothDevice bluetoothDevice = null; // used only for bluetooth connection
    private BluetoothThread.ConnectionListener pairListener = null;
    /**
     * Non-null from the moment connect starts a BluetoothThread until cancelConnect runs.
     */
    private BluetoothThread connectTask = null;



    /**
     * Type 0 means no transport is known yet.
     */
    public Device(String name)
    {
        this.name = name;
        this.type = 0;
    }

    public Device(String name, BluetoothDevice dev, BluetoothThread.ConnectionListener lsn)      // Bluetooth device
    {
        this.name = name;
        this.type = 1;
        this.pairListener = lsn;
        this.bluetoothDevice = dev;
        this.nic = null;
    }

    /**
     * Stores url as given; setCustomUrl, by contrast, adds a scheme when one is missing.
     */
    public Device(String name, String url, int type)
    {
        this.name = name;
        this.type = type;
        this.customUrl = url;
    }

    /**
     * The cloud URL is built from name and domain by AppUtils.getHttpUrl.
     */
    public Device(String name, String label, String domain, int type)
    {
        this.name = name;
        this.type = type;
        this.cloudUrl = AppUtils.getHttpUrl(name, domain);
    }

    public void setAddress(String url, int type)
    {
        switch(type) {
            case 4:
                cloudUrl = url;
                break;
            case 2:
                lanUrl = "http://" + url;
                break;
            case 8:
                customUrl = url;
                break;
        }
    }
    /**
     * Restores connectionFlags to the known transports, minus Bluetooth when no BluetoothDevice is
     * held.
     */
    public void resetToType()
    {
        setFlagsRaw(type);
    }

    /**
     * E.g. flags 3 with no BluetoothDevice held leaves 2.
     */
    public void setFlagsRaw(int flags)
    {
        connectionFlags = flags;
        if (bluetoothDevice==null) {
            connectionFlags &= ~1;       // can't ever set the bluetooth flag without bluetooth defined
        }
    }

    public void clearFlags(int flags)
    {
        connectionFlags &= ~flags;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * An empty nic becomes null, so getDisplayName falls back to name and toJson writes an empty
     * string. nic must not be null here.
     */
    public void setNic(String nic)
    {
        this.nic = nic.isEmpty() ? null : nic;
    }

    /**
     * putOpt does nothing when name or value is null, so a null value leaves any earlier entry in
     * place instead of removing it.
     */
    public void putExtra(String name, String value)
    {
        try {
            extras.putOpt(name, value);
        } catch (Exception e) {
            DebugLog.debug("DDD", this.name+": putOpt("+name+","+value+") - "+e);
        }
    }

    public void removeExtra(String name)
    {
        extras.remove(name);
    }

    public void setExtras(JSONObject extras)
    {
        this.extras = extras;
    }

    /**
     * Rewrites only the scheme of the cloud (4) or LAN (2) address and ignores other types. The
     * address for the chosen type must already be set.
     */
    public void toggleHttps(int type, boolean https)
    {
        switch(type) {
            case 4:
                if (https) {
                    cloudUrl = cloudUrl.replace("http://", "https://");
                } else {
                    cloudUrl = cloudUrl.replace("https://", "http://");
                }
                break;
            case 2:
                if (https) {
                    lanUrl = lanUrl.replace("http://", "https://");
                } else {
                    lanUrl = lanUrl.replace("https://", "http://");
                }
                break;
        }
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setCredentials(String username, String password, boolean persist)
    {
        this.username = username;
        this.password = password;
        this.passwordSaved = persist;
    }

    /**
     * Negative values are clamped to 0.
     */
    public void setAlertIgnore(int alertIgnore)
    {
        this.alertIgnore = alertIgnore<0 ? 0 : alertIgnore;
    }

    public void setLastSeen(long lastSeen)
    {
        this.lastSeen = lastSeen;
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice)
    {
        this.bluetoothDevice = bluetoothDevice;
    }

    public void setCustomUrl(String url)
    {
        if (url.indexOf("://")<0)
            url = "http://"+url;
        customUrl = url;
    }

    public void setNotifyMode(int mode)
    {
        notifyMode = mode;
    }

    public void setPinned(boolean b)
    {
        pinned = b;
    }

    public void setSilent(boolean silent)
    {
        this.silent = silent;
    }

    /**
     * Writes the fields AppUtils.parseDevice reads, with null nic and url written as empty strings
     * and extras serialized into the "persist" string. The username and password fields are not
     * written. forExport takes a copy of extras without the stored credential entries. An encoding
     * error is logged and the partly filled entry is returned.
     */
    public JSONObject toJson(boolean forExport)
    {
        JSONObject entry = new JSONObject();
        try {
            String customUrl = getUrl(8);
            JSONObject persist = forExport ? stripSecrets() : extras;
            entry.put("name", name);
            entry.put("nic", nic==null ? "" : nic);
            entry.put("type", type);
            entry.put("url", customUrl==null ? "" : customUrl);
            entry.put("silent", silent);
            entry.put("notify", notifyMode);
            entry.put("alert_ignore", alertIgnore);
            entry.put("persist", persist.toString());
        } catch (Exception e) {
            DebugLog.debug("DDD", "JSON encode error "+e);
        }
        return entry;
    }

    /**
     * The toString round trip makes an independent copy, so the removals leave extras untouched.
     */
    private JSONObject stripSecrets() throws JSONException
    {
        JSONObject found = new JSONObject(extras.toString());
        found.remove("auth//credentials");
        found.remove("auth//lastCredentials");
        return found;
    }

    /**
     * Takes one transport's address from sibling (srctype is a single bit) and marks that bit in
     * both type and connectionFlags. Unlike setFlagsRaw, this sets bit 1 even when the copied
     * BluetoothDevice is null.
     */
    public void copyFrom(Device sibling, int srctype)
    {
        switch (srctype) {
            case 1:
                this.bluetoothDevice = sibling.bluetoothDevice;
                break;
            case 2:
                this.lanUrl = sibling.lanUrl;
                break;
            case 4:
                this.cloudUrl = sibling.cloudUrl;
                break;
            case 8:
                this.customUrl = sibling.customUrl;
                break;
        }
        this.type |= srctype;
        this.connectionFlags |= srctype;
    }

    /**
     * Shuts down any running BluetoothThread and drops it, so a later connect starts a new one.
     */
    public void cancelConnect()
    {
        if (connectTask!=null) {
            connectTask.shutdown();
            connectTask = null;
        }
    }

    /**
     * When the device is not bonded, only createBond is called and no thread starts, so connect
     * has to be called again after bonding completes. The listener is stored in both cases.
     */
    public void connect(Context ctx, BluetoothThread.ConnectionListener lsn)
    {
        if (bluetoothDevice!=null) {
            pairListener = lsn;
            DebugLog.debug("DDD", "connect " + name + "(" + isBonded() + ") - " + bluetoothDevice.getAddress());
            logBluetoothUuids();
            if (isBonded()) {
                connectTask = new BluetoothThread(bluetoothDevice, ctx, this, pairListener);
                connectTask.start();
            } else {
                bluetoothDevice.createBond();
            }
        } else {
            DebugLog.debug("DDD", "connect "+name+": no BT structure");
        }
    }

    /**
     * Orders by name, ignoring case. nic plays no part, so a sorted list follows name even where
     * getDisplayName shows nic.
     */
    @Override
    public int compareTo(Device dev)
    {
        return name.compareToIgnoreCase(dev.name);
    }

    /**
     * Bluetooth (1) gives the fixed loopback URL on port 4444 rather than a stored address; any
     * other unlisted value gives null.
     */
    public String getUrl(int type)
    {
        String url = null;

        switch(type) {
            case 4:
                url = cloudUrl;
                break;
            case 2:
                url = lanUrl;
                break;
            case 8:
                url = customUrl;
                break;
            case 1:
                url = "http://127.0.0.1:4444";
                break;
        }
        return url;
    }

    public String getAddress()
    {
        return bluetoothDevice==null ? "" : bluetoothDevice.getAddress();
    }

    public int getFlags()
    {
        return connectionFlags;
    }

    /**
     * The priority is LAN, Bluetooth, cloud, custom: e.g. flags 13 (8|4|1) gives 1. The result is
     * 0 when no bit is set.
     */
    public int getPrimaryType()
    {
        if ((connectionFlags&2)!=0)
            return 2;
        if ((connectionFlags&1)!=0)
            return 1;
        if ((connectionFlags&4)!=0)
            return 4;
        if ((connectionFlags&8)!=0)
            return 8;
        return 0;
    }

    /**
     * type must be a single bit or 0; a combined value such as 12 falls through to "UNKNOW".
     */
    public String describeAddress(int type, Context ctx)
    {
        switch (type) {
            case 1:
                return ctx.getString(R.string.bluetooth_addr);
            case 4:
                return ctx.getString(R.string.cloud_addr, cloudUrl);
            case 8:
                return ctx.getString(R.string.custom_addr, customUrl);
            case 2:
                return ctx.getString(R.string.lan_addr, lanUrl==null ? "" : lanUrl);
            case 0:
                return "none";
        }
        return "UNKNOW";
    }

    /**
     * nic, when set, is shown in place of name.
     */
    public String getDisplayName()
    {
        return nic==null ? name : nic;
    }

    public String getNic()
    {
        return nic;
    }

    public boolean isBonded()
    {
        if (bluetoothDevice==null)
            return false;

        return bluetoothDevice.getBondState()==BluetoothDevice.BOND_BONDED;
    }

    public String getPassword()
    {
        return password;
    }

    /**
     * Returns an empty string for a missing key, and a non-string value in its string form.
     */
    public String getExtra(String name)
    {
        return extras.optString(name);
    }

    public boolean isPasswordSaved()
    {
        return passwordSaved;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public String getUsername()
    {
        return username;
    }

    public int getAlertIgnore()
    {
        return alertIgnore;
    }

    public long getLastSeen()
    {
        return lastSeen;
    }

    public int getNotifyMode()
    {
        return notifyMode;
    }

    public boolean isPinned()
    {
        return pinned;
    }

    public boolean isSilent()
    {
        return silent;
    }

    /**
     * Copies every transport the sibling is known by, each through copyFrom. The order does not
     * matter, because each step touches its own address field.
     */
    public void mergeFrom(Device sibling)
    {
        DebugLog.debug("DDD", "merge: "+name+" - "+type+":"+sibling.getType());
        int sibType = sibling.getType();
        if ((sibType&1)!=0)
            copyFrom(sibling, 1);
        if ((sibType&2)!=0)
            copyFrom(sibling, 2);
        if ((sibType&8)!=0)
            copyFrom(sibling, 8);
        if ((sibType&4)!=0)
            copyFrom(sibling, 4);
    }

    /**
     * Reverses copyFrom for one transport bit: nulls its address and clears the bit from both type
     * and connectionFlags.
     */
    public void clearSource(int type)
    {
        switch (type) {
            case 1:
                this.bluetoothDevice = null;
                break;
            case 2:
                this.lanUrl = null;
                break;
            case 4:
                this.cloudUrl = null;
                break;
            case 8:
                this.customUrl = null;
                break;
        }
        this.type &= ~type;
        this.connectionFlags &= ~type;
    }

    /**
     * Debug output only; getUuids can return null, which is logged as no ids.
     */
    private void logBluetoothUuids()
    {
        ParcelUuid[] uuids = bluetoothDevice.getUuids();
        if (uuids!=null) {
            for (ParcelUuid id : uuids) {
                DebugLog.debug("DDD", "UUID: " + id.getUuid().toString());
            }
        } else {
            DebugLog.debug("DDD", "UUID: no ids");
        }
    }
}
