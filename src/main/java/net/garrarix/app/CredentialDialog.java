/*
 * Builds and shows a modal credential prompt for a device and reports the result through a
 * callback. createDialog inflates a layout into a styled dialog and shows it straight away.
 * showAuthDialog then fills in title, realm, stored username and password, and offers known user
 * names in a dropdown. Picking a name fills in its stored password. Text watchers keep the field
 * labels marked with "! " in the alert colour while a field is empty. Cancel and OK dismiss the
 * dialog and call the listener once. OK refuses to close while either field is empty and shows the
 * missing-fields notice instead.
 */
package net.garrarix.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class CredentialDialog {
    /**
     * Cast to Activity whenever theme colours are resolved, so it must be an Activity.
     */
    Context context;

    public interface CredentialsListener {
        /**
         * Cancel reports null login and password with cancelled true and save false; a successful
         * OK reports the entered values, cancelled false and the checkbox state.
         */
        void onCredentials(String login, String password, boolean cancelled, boolean save);
    }

    public CredentialDialog(Context context) {
        this.context = context;
    }

    /**
     * With count 0 the label gets a "! " prefix and the alert colour, otherwise plain text in the
     * forealert colour; for example, an empty password field shows "! " plus the password label.
     */
    private void setAlertText(TextView alertField, int count, String text) {
        if (count == 0) {
            alertField.setText("! " + text);
            alertField.setTextColor(AppUtils.resolveThemeAttr(R.attr.alert, (Activity) context));
        } else {
            alertField.setText(text);
            alertField.setTextColor(AppUtils.resolveThemeAttr(R.attr.forealert, (Activity) context));
        }
    }

    public void showAuthDialog(Device account, String realm, CredentialsListener listener) {
        // The dialog is already on screen when the fields below are filled in.
        final Dialog dialog = createDialog(R.layout.auth, "");
        // Hidden until OK is pressed with an empty field.
        dialog.findViewById(R.id.auth_missing).setVisibility(View.GONE);

        TextView titleField = dialog.findViewById(R.id.auth_title);
        titleField.setText(context.getString(R.string.auth_request, account.getDisplayName()));

        TextView realmField = dialog.findViewById(R.id.auth_realm);
        realmField.setText(context.getString(R.string.auth_site, realm));

        final TextView pwdLabel = dialog.findViewById(R.id.auth_pwd);
        pwdLabel.setText(context.getString(R.string.auth_pwd));

        final EditText pwdField = dialog.findViewById(R.id.auth_pass);
        pwdField.setText(account.getPassword() != null ? account.getPassword() : "");
        setAlertText(pwdLabel, pwdField.getText().length(), context.getString(R.string.auth_pwd));

        ImageView showPasswordBtn = dialog.findViewById(R.id.auth_show);
        showPasswordBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // XOR flips the visible-password variation and text class bits on each tap, so a
                // second tap restores the original input type.
                pwdField.setInputType(pwdField.getInputType() ^
                        (InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT));
            }
        });
        pwdField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                setAlertText(pwdLabel, s.length(), context.getString(R.string.auth_pwd));
            }
        });

        final TextView userLabel = dialog.findViewById(R.id.auth_user);
        userLabel.setText(context.getString(R.string.auth_user));

        final AutoCompleteTextView nameField = dialog.findViewById(R.id.auth_name);
        // Stored credential names for this device, offered as autocomplete suggestions.
        final List<String> names = AppUtils.listCredentialNames(account);
        nameField.setText(account.getUsername() != null ? account.getUsername() : "");
        setAlertText(userLabel, nameField.getText().length(), context.getString(R.string.auth_user));

        nameField.setAdapter(new ArrayAdapter<>(context,
                android.R.layout.simple_dropdown_item_1line, names));
        nameField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Opens the suggestion list on any touch; returning false lets the field still
                // take focus and place the cursor.
                nameField.showDropDown();
                return false;
            }
        });
        nameField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Choosing a suggested name replaces the password field with the password stored
                // for that name.
                pwdField.setText(AppUtils.getPassword(account, (String) adapterView.getItemAtPosition(i)));
            }
        });
        nameField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                setAlertText(userLabel, s.length(), context.getString(R.string.auth_user));
            }
        });

        final CheckBox saveCheckBox = dialog.findViewById(R.id.auth_save);
        // Saving is offered as the default.
        saveCheckBox.setChecked(true);

        Button cancel = dialog.findViewById(R.id.opt_no);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the listener runs, so the listener may open
                // another dialog.
                dialog.dismiss();
                listener.onCredentials(null, null, true, false);
            }
        });
        Button ok = dialog.findViewById(R.id.opt_ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = nameField.getText().toString();
                String password = pwdField.getText().toString();
                // The dialog stays open; each empty field's label is flagged, and typing later
                // resets it through the text watchers.
                if (username.isEmpty() || password.isEmpty()) {
                    if (username.isEmpty()) {
                        // The hint turns red and is not reset by the text watcher.
                        nameField.setHintTextColor(Color.RED);
                        userLabel.setText("! " + context.getString(R.string.auth_user));
                        userLabel.setTextColor(AppUtils.resolveThemeAttr(R.attr.alert, (Activity) context));
                    }
                    if (password.isEmpty()) {
                        pwdLabel.setText("! " + context.getString(R.string.auth_pwd));
                        pwdLabel.setTextColor(AppUtils.resolveThemeAttr(R.attr.alert, (Activity) context));
                    }
                    dialog.findViewById(R.id.auth_missing).setVisibility(View.VISIBLE);
                } else {
                    dialog.dismiss();
                    // Credentials are reported only once both fields hold text.
                    listener.onCredentials(username, password, false, saveCheckBox.isChecked());
                }
            }
        });
    }

    /**
     * Shows the dialog before returning it, so callers populate an already visible dialog. It
     * cannot be dismissed by touching outside it.
     */
    public Dialog createDialog(int layout, String title) {
        final Dialog dlg = new Dialog(context, R.style.garraRix_dialog);
        dlg.setContentView(layout);
        dlg.setTitle(title);
        dlg.setCanceledOnTouchOutside(false);

        // Layouts without an opt_cancel button are allowed; the lookup then returns null and no
        // handler is wired.
        Button cancel = dlg.findViewById(R.id.opt_cancel);
        if (cancel != null) {
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        }
        // Keeps the soft keyboard hidden when the dialog first appears.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        dlg.show();
        return dlg;
    }
}
