/*
 * Builds the app's modal dialogs on top of a MainActivity: about, alerts, raw config editing,
 * settings, connection choice, favorites and saved logins. Every dialog comes from createDialog,
 * which inflates a layout, shows it at once and clears openDialog when it is dismissed. Most show
 * methods copy values from the activity's Preferences, from AppPrefs or from a Device into the
 * views, and write them back only when OK or Connect is pressed, often followed by a list refresh
 * or an activity restart. Connection types are a bit mask (1 Bluetooth, 2 mDNS, 4 proxy, 8
 * internet) that connectionFlag, setConnectionOption and updateConnectionOptions share.
 * showConnectionsDialog records its dialog and device in openDialog and selectedConn so that later
 * refreshConnection calls can update its radio buttons, and handleMenuItem routes menu ids to the
 * dialogs.
 */
package net.garrarix.app;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import org.json.JSONObject;

import app.core.AppPrefs;
import app.core.Preferences;

@SuppressLint("Registered")
public class AppDialogs extends MainActivity {

    /**
     * Host activity that every dialog is built on and whose methods the buttons call; all work
     * goes through it rather than through this object's own activity state.
     */
    MainActivity activity;
    /**
     * Preferences of the host, captured once in the constructor and read and written by the
     * alerts, settings and connections dialogs.
     */
    Preferences activityPrefs;

    /**
     * Loads both label arrays up front because showFavoriteDialog fills its spinners from them.
     */
    public AppDialogs(MainActivity mainActivity) {
        activity = mainActivity;
        activityPrefs = mainActivity.prefs;
        deviceAlerts = activity.getResources().getStringArray(R.array.device_alerts);
        alertUnits = activity.getResources().getStringArray(R.array.alert_units);
    }

    /**
     * Notification labels for the favorites dialog; the spinner position is the device's notify
     * mode plus one, so mode -1 shows the first label.
     */
    private String[] deviceAlerts;
    /**
     * Unit labels for the alert ignore time; position 0 keeps the number as entered, 1 multiplies
     * it by 60 and 2 by 24*60 when saving.
     */
    private String[] alertUnits;

    /**
     * Only navigates: Log and Config each close this dialog first and then open their target, and
     * OK just closes it.
     */
    private void showAboutDialog() {
        final Dialog dialog = createDialog(R.layout.bar_about, activity.getString(R.string.action_about));
        Button button_log = dialog.findViewById(R.id.about_log);
        button_log.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                activity.showLogPage();
            }
        });
        Button button_config = dialog.findViewById(R.id.about_config);
        button_config.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                showConfigDialog();
            }
        });
        Button okButton = dialog.findViewById(R.id.opt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Edits three alert settings, defaulting to enabled, a period of 10 and cell unchecked when
     * nothing is saved yet.
     */
    private void showAlertsDialog() {
        final Dialog dialog = createDialog(R.layout.bar_alert_mgmt, activity.getString(R.string.action_alerts));
        final CheckBox enabledBox = dialog.findViewById(R.id.alert_mgmt_enabled);
        enabledBox.setChecked(activityPrefs.getBoolean("ALERTS_ENABLED", true));
        final EditText periodInput = dialog.findViewById(R.id.alert_mgmt_period);
        periodInput.setText(String.valueOf(activityPrefs.getInt("ALERTS_PERIOD", 10)));
        final CheckBox cellBox = dialog.findViewById(R.id.alert_mgmt_cell);
        cellBox.setChecked(activityPrefs.getBoolean("ALERTS_CELL", false));
        Button okButton = dialog.findViewById(R.id.opt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityPrefs.putBoolean("ALERTS_ENABLED", enabledBox.isChecked());
                activityPrefs.putBoolean("ALERTS_CELL", cellBox.isChecked());
                try {
                    // Base 10 is explicit; a value such as "abc" or "" throws and is handled
                    // below.
                    activityPrefs.putInt("ALERTS_PERIOD", Integer.parseInt(periodInput.getText().toString(), 10));
                } catch (NumberFormatException e) {
                    // an empty or unreadable period keeps the one saved before
                }
                // The service is started only after all three values are written, then the
                // activity restarts to pick up the changes.
                activity.startAlertService();
                dialog.dismiss();
                activity.restartActivity();
            }
        });
    }

    /**
     * Shows every preference as text from dumpPrefs(true), one name=value per line, and on OK
     * applies each line through applyConfigEntry. Clear only empties the text box; since empty
     * lines are skipped, OK after Clear removes no preference and just restarts the activity.
     */
    private void showConfigDialog() {
        final Dialog dialog = createDialog(R.layout.bar_config, activity.getString(R.string.about_config));
        final EditText configTable = dialog.findViewById(R.id.config_table);
        configTable.setText(activityPrefs.dumpPrefs(true));
        Button button_clear = dialog.findViewById(R.id.opt_clear);
        button_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                configTable.setText("");
            }
        });
        Button okButton = dialog.findViewById(R.id.opt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lines are split on newline only, so a value cannot span lines.
                String[] items = configTable.getText().toString().split("\n");
                for (int i = 0; i < items.length; i++) {
                    String line = items[i];
                    if (line.isEmpty())
                        continue;
                    // The split is at the first '=', so "URL=a=b" stores name "URL" with value
                    // "a=b"; a line starting with '=' gives an empty name.
                    int tpos = line.indexOf("=");
                    // Lines without '=' are ignored rather than rejected.
                    if (tpos < 0)
                        continue;
                    applyConfigEntry(line.substring(0, tpos), line.substring(1 + tpos));
                }
                dialog.dismiss();
                activity.restartActivity();
            }
        });
    }

    /**
     * Maps a radio button id to its connection bit; any other id, including -1 when no button is
     * checked, yields 0.
     */
    private int connectionFlag(int id) {
        int result = 0;
        switch (id) {
            case R.id.connections_bt:
                result = 1;
                break;
            case R.id.connections_inet:
                result = 8;
                break;
            case R.id.connections_mdns:
                result = 2;
                break;
            case R.id.connections_proxy:
                result = 4;
                break;
        }
        return result;
    }

    /**
     * Decides whether a config value is treated as an int by its first character alone; the sign
     * characters count, so "-5" parses but "-" falls into the parse-failure path.
     */
    private boolean isNumericChar(int ch) {
        switch (ch) {
            case '+':
            case '-':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * Updates the single device stored under "AUTO". With auto checked the name is stored. With
     * auto unchecked, the stored name is cleared to "" only when it is this device; otherwise it
     * is left alone. Example: AUTO is "Lamp" and "Fan" is saved with auto off, so the method
     * returns and "Lamp" stays.
     */
    private void saveAutoFavorite(String name, String prev_name, boolean auto) {
        if (!auto) {
            if (name.equals(prev_name))
                name = "";
            else
                return;
        }
        AppPrefs.putString("AUTO", name);
    }

    /**
     * The type is inferred from the value. A leading sign or digit means int, and a parse failure
     * such as "1.5" or "-" stores 0. Exactly "true" or "false" means boolean. A value in double
     * quotes, as dumpPrefs writes strings, is stored as the string inside them. Anything else,
     * including an empty value, is stored as a string.
     */
    private void applyConfigEntry(String name, String value) {
        if (!value.isEmpty() && isNumericChar(value.charAt(0))) {
            try {
                AppPrefs.putInt(name, Integer.parseInt(value, 10));
            } catch (Exception e) {
                AppPrefs.putInt(name, 0);
            }
        } else if (value.equals("false") || value.equals("true"))
            AppPrefs.putBoolean(name, value.equals("true"));
        else if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\""))
            AppPrefs.putString(name, value.substring(1, value.length() - 1));
        else
            AppPrefs.putString(name, value);
    }

    /**
     * Enables the radio button when its bit is set in flags and disables it otherwise. While
     * firstRadioCheck is true, the first enabled button in call order also becomes checked, and
     * the flag is lowered so later calls leave the choice alone. The caller must reset
     * firstRadioCheck before a fresh pass.
     */
    private void setConnectionOption(int flags, int value, Dialog dialog, int buttonId) {
        RadioButton button = dialog.findViewById(buttonId);
        if ((flags & value) != 0) {
            if (firstRadioCheck) {
                firstRadioCheck = false;
                ((RadioGroup) dialog.findViewById(R.id.connections_conns)).check(buttonId);
            }
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * Lets the user edit the theme, proxy, HTTPS and Bluetooth support, and optionally clear the
     * web cache or the recent list, all applied on OK followed by an activity restart.
     */
    private void showSettingsDialog() {
        // A holder object lets the anonymous spinner listener change a value that the final
        // reference in the OK handler can read.
        final class ThemeHolder {
            int index;
        }
        final ThemeHolder theme = new ThemeHolder();
        final Dialog dialog = createDialog(R.layout.bar_settings, activity.getString(R.string.action_settings));
        final Spinner spinner = dialog.findViewById(R.id.settings_theme);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                theme.index = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The saved index is stored in the holder in the same step as the selection, so OK saves
        // the old theme even if the listener never fires; the default is position 1.
        spinner.setSelection(theme.index = activityPrefs.getInt("THEME", 1));
        final CheckBox clearCacheBox = dialog.findViewById(R.id.settings_clear_cache);
        clearCacheBox.setChecked(false);
        final CheckBox clearRecentBox = dialog.findViewById(R.id.settings_clear_recent);
        clearRecentBox.setChecked(false);
        final CheckBox httpsBox = dialog.findViewById(R.id.settings_https);
        httpsBox.setChecked(activityPrefs.getBoolean("HTTPS_SUPPORT", false));
        final CheckBox btBox = dialog.findViewById(R.id.settings_BT);
        btBox.setChecked(activityPrefs.getBoolean("BT_SUPPORT", false));
        // Only warns when HTTPS is turned on; the value itself is saved on OK.
        httpsBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (httpsBox.isChecked()) {
                    Toast.makeText(activity, activity.getString(R.string.toast_sleep), Toast.LENGTH_LONG).show();
                }
            }
        });
        final String proxy = activityPrefs.getProxy();
        final EditText proxyInput = dialog.findViewById(R.id.settings_proxy);
        proxyInput.setText(proxy);
        Button okButton = dialog.findViewById(R.id.opt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityPrefs.putInt("THEME", theme.index);
                String newProxy = proxyInput.getText().toString();
                activityPrefs.setProxy(newProxy);
                activityPrefs.putBoolean("HTTPS_SUPPORT", httpsBox.isChecked());
                activityPrefs.putBoolean("BT_SUPPORT", btBox.isChecked());
                // The scanner instance follows the checkbox: created when Bluetooth is enabled and
                // dropped to null when it is not.
                activity.bluetoothScanner = btBox.isChecked() ? new BluetoothScanner(activity) : null;
                if (clearCacheBox.isChecked())
                    activity.clearWebViewCache();
                // The lists are refreshed right after clearing so the emptied recent list is
                // shown.
                if (clearRecentBox.isChecked()) {
                    activity.clearRecentList();
                    activity.refreshLists(true);
                }
                dialog.dismiss();
                activity.restartActivity();
            }
        });
    }

    /**
     * Undo works only while the activity holds a deleted device in undoDevice; otherwise a short
     * toast says there is nothing to undo.
     */
    private void undoLastAction() {
        if (activity.undoDevice != null) {
            activity.undoDelete();
        } else {
            Toast.makeText(activity, activity.getString(R.string.undo_none), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Reports a lost connection to lastDevice, naming the address of its primary type. New
     * connection clears that type's bit, except for type 4, and passes the device back to
     * handleDeviceType so it is handled again without the type that was just lost; the other
     * button only closes the dialog.
     */
    public void showConnectionLost(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.refreshUi();
            }
        });
        final Dialog dialog = createDialog(R.layout.bar_conn, message);
        // Read once, so both the message and the button act on the same type even if lastDevice
        // changes later.
        final int flags = activity.lastDevice.getPrimaryType();
        TextView textView = dialog.findViewById(R.id.conn_msg);
        textView.setText(activity.getString(R.string.conn_lost, activity.lastDevice.describeAddress(flags, activity)));
        Button button_new = dialog.findViewById(R.id.opt_conn_new);
        button_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (flags != 4) {
                    activity.lastDevice.clearFlags(flags);
                }
                activity.handleDeviceType(activity.lastDevice);
            }
        });
        Button button_ok = dialog.findViewById(R.id.opt_main);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Returns the dialog so the caller can close it when the connection ends; Stop cancels the
     * device's connect and asks the activity to dismiss the dialog for that device.
     */
    public Dialog showConnectInfoDialog(final Device device, int type) {
        final Dialog dialog = createDialog(R.layout.bar_connect, device.getDisplayName());
        TextView textView = dialog.findViewById(R.id.connect_via);
        textView.setText(activity.getString(R.string.connect_via, device.describeAddress(type, activity)));
        Button button = dialog.findViewById(R.id.opt_stop);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                device.cancelConnect();
                activity.dismissDialog(device);
            }
        });
        return dialog;
    }

    /**
     * Set only by showConnectionsDialog and cleared by any dialog's dismiss; refreshConnection
     * does nothing while it is null.
     */
    private Dialog openDialog = null;
    /**
     * True until the first enabled connection option has been checked in the current connections
     * dialog.
     */
    private boolean firstRadioCheck = true;
    /**
     * Device shown in the open connections dialog; refresh and connect act on it, and
     * refreshConnection matches incoming devices against its name.
     */
    private Device selectedConn;
    /**
     * True once a Bluetooth scan was started from the connections dialog; it blocks repeated scans
     * and tells Cancel to stop the scan.
     */
    private boolean refreshing = false;

    /**
     * Lets the user pick one of the device's available connection types, optionally rescan over
     * Bluetooth, and connect. The chosen type becomes the device's only flag bit.
     */
    public void showConnectionsDialog(final Device device, final DeviceAdapter adapter) {
        device.resetToType();
        selectedConn = device;
        final Dialog dialog = createDialog(R.layout.bar_connections, device.getName());
        openDialog = dialog;
        final View urlInput = dialog.findViewById(R.id.connections_url_input);
        final EditText urlField = dialog.findViewById(R.id.connections_url);
        // Type 8 is the internet connection; its URL, when one exists, pre-fills the field that is
        // shown only for that type.
        String url = device.getUrl(8);
        if (url != null)
            urlField.setText(url);
        final RadioGroup connGroup = dialog.findViewById(R.id.connections_conns);
        // Reset before the pass so the first available option gets checked; with flags 9 (1|8),
        // mDNS is disabled, Bluetooth is enabled and checked, proxy is disabled and internet is
        // enabled.
        firstRadioCheck = true;
        updateConnectionOptions(device.getFlags(), dialog);
        {
            // The listener is attached after the initial check, so the URL field's visibility has
            // to be set here once by hand.
            int flag = connectionFlag(connGroup.getCheckedRadioButtonId());
            urlInput.setVisibility(flag == 8 ? View.VISIBLE : View.GONE);
        }
        connGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int flag = connectionFlag(connGroup.getCheckedRadioButtonId());
                urlInput.setVisibility(flag == 8 ? View.VISIBLE : View.GONE);
            }
        });
        final ProgressBar bar = dialog.findViewById(R.id.connections_heli);
        bar.setVisibility(View.GONE);
        refreshing = false;
        Button button_refresh = dialog.findViewById(R.id.opt_refresh);
        // The refresh button exists only when Bluetooth support is on, since it starts a Bluetooth
        // scan.
        if (activityPrefs.getBoolean("BT_SUPPORT", false)) {
            button_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!refreshing) {
                        // The address is read before the Bluetooth bit is cleared;
                        // refreshConnection then disables the Bluetooth option until a device with
                        // that bit set is passed to refreshConnection again.
                        String address = selectedConn.getAddress();
                        selectedConn.clearFlags(1);
                        refreshConnection(selectedConn);
                        refreshing = true;
                        activity.setBtScan(true, address);
                        bar.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            button_refresh.setVisibility(View.GONE);
        }
        Button button_cancel = dialog.findViewById(R.id.opt_cancel);
        // Replaces the plain dismiss that createDialog bound, so cancelling also stops a scan
        // started here.
        if (button_cancel != null) {
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    if (refreshing)
                        activity.setBtScan(false, null);
                }
            });
        }
        Button button_connect = dialog.findViewById(R.id.opt_connect);
        button_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The radio group can still be read after dismiss because its views stay intact.
                int connectionType = connectionFlag(connGroup.getCheckedRadioButtonId());
                // For the internet type the typed URL is stored on the device and reported to the
                // activity as a type 8 device before the lists refresh.
                if (connectionType == 8) {
                    String url = urlField.getText().toString();
                    selectedConn.setCustomUrl(url);
                    activity.onMdnsDevice(selectedConn.getDisplayName(), url, 8);
                    activity.refreshLists(true);
                }
                // Flags become exactly the chosen bit; choosing Bluetooth on a device with flags 9
                // leaves flags 1. Any running scan is stopped after the connect starts.
                selectedConn.setFlagsRaw(connectionType);
                activity.connectWithType(selectedConn, connectionType);
                activity.setBtScan(false, null);
            }
        });
        // With no available type there is nothing to connect over, so Connect starts disabled
        // until refreshConnection finds one.
        button_connect.setEnabled(device.getFlags() != 0);
    }

    /**
     * Edits a device's nickname, favorite and auto state, and for pinned devices its notify mode,
     * silent flag and alert ignore time, all saved on OK.
     */
    public void showFavoriteDialog(final Device device, final DeviceAdapter adapter) {
        final Dialog dialog = createDialog(R.layout.bar_favorite, device.getName());
        final class NotifyHolder {
            int notify;
            int units;
        }
        final NotifyHolder nh = new NotifyHolder();
        final EditText nicNameInput = dialog.findViewById(R.id.favorite_nic_name);
        String nicName = device.getNic();
        if (nicName != null) {
            nicNameInput.setText(nicName);
        }
        final CheckBox favBox = dialog.findViewById(R.id.favorite_fav);
        final CheckBox autoBox = dialog.findViewById(R.id.favorite_auto);
        final CheckBox silentBox = dialog.findViewById(R.id.favorite_silent);
        final EditText ignoreInput = dialog.findViewById(R.id.favorite_ignore);
        favBox.setChecked(adapter.isFavoritesMode());
        // Keeps auto implying favorite: unchecking favorite clears auto, and checking auto below
        // checks favorite.
        favBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!favBox.isChecked())
                    autoBox.setChecked(false);
            }
        });
        // Auto is shown checked only when this device's name is the one stored under "AUTO".
        boolean sameName = device.getName().equals(AppPrefs.getString("AUTO", ""));
        autoBox.setChecked(sameName);
        autoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (autoBox.isChecked())
                    favBox.setChecked(true);
            }
        });
        final LinearLayout notifyLayout = dialog.findViewById(R.id.favorite_notification);
        // The notification section is filled only for pinned devices; otherwise the ignore field
        // is "0" and the holder keeps its zero defaults, so OK saves notify mode -1 and an ignore
        // time of 0.
        if (device.isPinned()) {
            notifyLayout.setVisibility(View.VISIBLE);
            Spinner notifySpinner = dialog.findViewById(R.id.favorite_notify);
            notifySpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, deviceAlerts));
            notifySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    nh.notify = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            // The +1 offset lets mode -1 map to position 0; it is undone when saving.
            nh.notify = 1 + device.getNotifyMode();
            notifySpinner.setSelection(nh.notify);
            Spinner unitsSpinner = dialog.findViewById(R.id.favorite_units);
            unitsSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, alertUnits));
            unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    nh.units = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            // Picks the largest unit the stored value reaches: 2880 shows as 2 in unit 2 and 90
            // shows as 1 in unit 1. Integer division drops the remainder, so pressing OK unchanged
            // on 90 saves 60.
            int ignore = device.getAlertIgnore();
            if (ignore >= (24 * 60)) {
                nh.units = 2;
                ignore /= (24 * 60);
            } else if (ignore >= 60) {
                nh.units = 1;
                ignore /= 60;
            } else {
                nh.units = 0;
            }
            unitsSpinner.setSelection(nh.units);
            ignoreInput.setText(String.valueOf(ignore));
            silentBox.setChecked(device.isSilent());
        } else {
            ignoreInput.setText("0");
            notifyLayout.setVisibility(View.GONE);
        }
        // The tip icon opens a separate alert with the tip text and a single OK button.
        ImageView imageView = dialog.findViewById(R.id.favorite_tip);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                builder.setMessage(activity.getString(R.string.alert_tip));
                builder.setPositiveButton(activity.getString(R.string.opt_ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        arg0.dismiss();
                    }
                });
                androidx.appcompat.app.AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        });
        Button okButton = dialog.findViewById(R.id.opt_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The previous "AUTO" name is read before saving so saveAutoFavorite can tell
                // whether this device is the one to clear.
                String last_name = AppPrefs.getString("AUTO", "");
                saveAutoFavorite(device.getName(), last_name, autoBox.isChecked());
                if (favBox.isChecked())
                    activity.setDeviceFavorite(device, true);
                else
                    activity.setDeviceFavorite(device, false);
                device.setNic(nicNameInput.getText().toString());
                device.setSilent(silentBox.isChecked());
                int ig;
                try {
                    ig = Integer.parseInt(ignoreInput.getText().toString(), 10);
                } catch (NumberFormatException e) {
                    ig = 0;     // an emptied field means no ignore time
                }
                // Converts the entered number back using the chosen unit; unit 0 keeps it as
                // entered.
                switch (nh.units) {
                    case 1:
                        ig *= 60;
                        break;
                    case 2:
                        ig *= (24 * 60);
                        break;
                    default:
                        break;
                }
                device.setAlertIgnore(ig);
                // Undoes the +1 spinner offset.
                device.setNotifyMode(nh.notify - 1);
                activity.refreshLists(true);
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Clears stored login data of a device: the last credentials, all credentials, or one named
     * credential chosen from a spinner. Clear all and clear one exclude each other, while clear
     * last is independent.
     */
    public void showLoginsDialog(final Device device) {
        final class LoginHolder {
            int index;
        }
        final LoginHolder nh = new LoginHolder();
        final Dialog dialog = createDialog(R.layout.bar_logins, device.getDisplayName());
        final CheckBox lastBox = dialog.findViewById(R.id.logins_clear_last);
        lastBox.setChecked(false);
        final CheckBox allBox = dialog.findViewById(R.id.logins_clear_all);
        allBox.setChecked(false);
        final CheckBox oneBox = dialog.findViewById(R.id.logins_clear_one);
        oneBox.setChecked(false);
        allBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (allBox.isChecked())
                    oneBox.setChecked(false);
            }
        });
        oneBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (oneBox.isChecked())
                    allBox.setChecked(false);
            }
        });
        final Spinner namesSpinner = dialog.findViewById(R.id.logins_names);
        // When there are no names, the single-entry option and spinner are hidden, so names.get
        // below is reached only for a non-empty list.
        final List<String> names = AppUtils.listCredentialNames(device);
        if (names.size() > 0) {
            namesSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names));
            namesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    nh.index = position;
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            nh.index = 0;
            namesSpinner.setSelection(0);
        } else {
            oneBox.setVisibility(View.GONE);
            namesSpinner.setVisibility(View.GONE);
        }
        Button button_ok = dialog.findViewById(R.id.opt_ok);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Clear all removes both keys, making the other boxes irrelevant.
                if (allBox.isChecked()) {
                    device.removeExtra("auth//credentials");
                    device.removeExtra("auth//lastCredentials");
                } else {
                    if (lastBox.isChecked())
                        device.removeExtra("auth//lastCredentials");
                    if (oneBox.isChecked()) {
                        // Parses the stored credentials object, removes the entry keyed by the
                        // chosen name and writes the object back as text.
                        JSONObject old_auth_obj = AppUtils.parseJsonOrEmpty(device.getExtra("auth//credentials"));
                        old_auth_obj.remove(names.get(nh.index));
                        device.putExtra("auth//credentials", old_auth_obj.toString());
                    }
                }
                activity.refreshLists(false);
            }
        });
    }

    /**
     * Returns true when the id opens one of these dialogs, runs undo or goes home, and false
     * otherwise so the caller can handle the item itself.
     */
    public boolean handleMenuItem(int id) {
        switch (id) {
            case R.id.action_alerts:
                showAlertsDialog();
                return true;
            case R.id.action_undo:
                undoLastAction();
                return true;
            case R.id.action_settings:
                showSettingsDialog();
                return true;
            case R.id.action_about:
                showAboutDialog();
                return true;
            case android.R.id.home:
                activity.main_garrarix(null);
                return true;
        }
        return false;
    }

    /**
     * The call order sets which available option is checked first: mDNS, then Bluetooth, proxy and
     * internet.
     */
    void updateConnectionOptions(int flags, Dialog dialog) {
        setConnectionOption(flags, 2, dialog, R.id.connections_mdns);
        setConnectionOption(flags, 1, dialog, R.id.connections_bt);
        setConnectionOption(flags, 4, dialog, R.id.connections_proxy);
        setConnectionOption(flags, 8, dialog, R.id.connections_inet);
    }

    /**
     * Creates and shows the dialog right away, so callers bind their buttons after it is visible.
     * Touches outside do not close it, the soft keyboard starts hidden, a layout with an
     * opt_cancel button gets a plain dismiss on it, and every dismiss clears openDialog.
     */
    public Dialog createDialog(final int layout, String title) {
        final Dialog dialog = new Dialog(activity, R.style.garraRix_dialog);
        dialog.setContentView(layout);
        dialog.setTitle(title);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface di) {
                openDialog = null;
            }
        });
        Button button_cancel = dialog.findViewById(R.id.opt_cancel);
        if (button_cancel != null) {
            button_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dialog.show();
        return dialog;
    }

    /**
     * Acts only while a dialog is open and the device has the same name as selectedConn; it copies
     * the device's flags and re-evaluates the options. firstRadioCheck is not reset, so a checked
     * option stays checked, but if none was enabled before, the first newly available one becomes
     * checked.
     */
    public void refreshConnection(Device device) {
        if (openDialog != null && TextUtils.equals(device.getName(), selectedConn.getName())) {
            selectedConn.setFlagsRaw(device.getFlags());
            updateConnectionOptions(selectedConn.getFlags(), openDialog);
            Button connBtn = openDialog.findViewById(R.id.opt_connect);
            // Connect is enabled again as soon as any connection type becomes available.
            connBtn.setEnabled(selectedConn.getFlags() != 0);
        }
    }
}
