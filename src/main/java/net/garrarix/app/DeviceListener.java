/*
 * Callbacks a UI host implements to handle per-device actions, list refreshes and confirmed
 * pending actions, and to resolve theme attributes.
 */
package net.garrarix.app;

import android.view.View;

public interface DeviceListener
{
    void onDeviceMenu(Device device, View anchor);

    boolean isMultiSelect();

    void onDeviceEdit(Device device);

    void onDeviceOpen(Device device);

    void onDeviceConnect(Device device);

    void onRefresh();

    void onActionConfirmed(String label, AppUtils.PendingAction action);

    int getAttrResourceId(int attr);
}
