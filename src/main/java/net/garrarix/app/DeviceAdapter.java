package net.garrarix.app;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;

import app.core.AppPrefs;
import app.core.DebugLog;

/**
 * The adapter maps backing Devices to their views and
 * passes user actions on them to the listener.
 */

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> implements SwipeCallback.SwipeListener {

    /**
     * Backing list. The positions passed in by the list view and the touch helper index straight
     * into it, so its order is the on-screen order.
     */
    ArrayList<Device> devices = new ArrayList<>();
    boolean favoritesMode;
    String filterText = "";
    Context context;
    boolean sorted;
    boolean dragging;
    DeviceListener actions;
    int mode;
    public ItemTouchHelper touchHelper;

    BluetoothThread.ConnectionListener callback;

    public DeviceAdapter(int mode, boolean sorted,
                         Context context, DeviceListener actions,
                         BluetoothThread.ConnectionListener callback) {
        this.mode = mode;
        this.sorted = sorted;
        this.context = context;
        this.actions = actions;
        this.callback = callback;
        // Mode 0 is the favorites list. Mode 2 is checked elsewhere in this class: there the
        // overflow icon gets no touch handling and raw names are shown.
        favoritesMode = mode == 0;
        dragging = false;
    }

    public void setTouchHelper(ItemTouchHelper touchHelper) {
        this.touchHelper = touchHelper;
    }
    /**
     * onBindViewHolder reads this flag to choose between the drag icon and the overflow icon, and
     * the holder's touch listener reads it to decide between starting a drag and opening the menu.
     */
    public void toggleDragging() {
        dragging = !dragging;
        notifyDataSetChanged();
    }

    @Override
    public boolean isSwipeEnabled() {
        return true;
    }
    /**
     * Called while dragging, and a true result makes SwipeCallback skip the base drag handling. It
     * returns true only when the first item is pulled up by more than 10 px or the last item is
     * pulled down by more than 10 px; middle items always get false. In a one-item list, position
     * 0 takes the first branch.
     */
    @Override
    public boolean isDraggedPastEnd(RecyclerView.ViewHolder holder, float dY) {
        int pos = ((DeviceViewHolder) holder).position;
        if (pos == 0)
            return (dY < -10.f);
        if (pos < devices.size() - 1)
            return false;
        return (dY > 10.f);
    }
    /**
     * Deletes the swiped device. A position that is no longer in the list is only logged. The
     * listener sees the device through onDeviceEdit while it is still listed. The list is saved
     * right after removal so the stored order matches, and only then are preferences prefixed with
     * the device name dropped.
     */
    @Override
    public void onSwiped(int pos, int dir) {

        Device d = getDeviceOrNull(pos);
        if (d == null) {
            DebugLog.debug("DDD", "swipe:pos " + pos + " missing");
            return;
        }

        actions.onDeviceEdit(d);

        // remove from device list and data set

        devices.remove(pos);
        AppPrefs.saveDevices(this);
        notifyItemRemoved(pos);

        AppPrefs.removeWithPrefix(d.getName());

        // refresh list

        actions.onRefresh();

        actions.onActionConfirmed(d.getDisplayName(), AppUtils.PendingAction.DELETE);

        // hand over a copy that keeps the device's links

        if ((d.getFlags() & 3) != 0) {
            Device b = new Device(d.getName());
            if ((d.getFlags() & 2) != 0)
                b.copyFrom(d, 2);
            if ((d.getFlags() & 1) != 0)
                b.copyFrom(d, 1);
            actions.onDeviceConnect(b);
        }

    }

    /**
     * The holder's cached position must follow the move, because isDraggedPastEnd reads it. The
     * list is saved after every swap, so an interrupted drag still leaves a stored order.
     */
    @Override
    public void onMoved(RecyclerView.ViewHolder holder, int pos1, int pos2) {
        ((DeviceViewHolder) holder).position = pos2;

        Collections.swap(devices, pos1, pos2);
        AppPrefs.saveDevices(this);

        notifyItemMoved(pos1, pos2);
    }

    /**
     * Counts every entry: the filter text only underlines matches and never hides items.
     */
    @Override
    public int getItemCount() {
        return devices.size();
    }

     /**
      * The match is searched in the lower-cased name, so filterText must be lower case to be
      * found. Only the first occurrence is underlined.
      */
     private SpannableString underlineMatch(String input) {

        String l = input.toLowerCase();
        int pos = l.indexOf(filterText);

        SpannableString s = new SpannableString(input);
        s.setSpan(new UnderlineSpan(), pos, pos + filterText.length(), 0);

        return s;
    }

    /**
     * position holds the index from the last bind or move; isDraggedPastEnd relies on it.
     */
    public static class DeviceViewHolder extends RecyclerView.ViewHolder {

        private DeviceListener            listener;
        private DeviceAdapter             adapter;
        int                               position = 0;

        public ImageView                  favoriteView;
        public TextView                   nameView, realNameView;
        public ImageView                  moreView;

        /**
         * Constuctor creates a view for use as a RecyclerView item.
         *
         * @param v The item view being used
         * @param adapter The backing data model adapter
         * @param callbacks A bridge to the parent view.
         */
        @SuppressLint("ClickableViewAccessibility")
        public DeviceViewHolder(View v, DeviceAdapter adapter, DeviceListener callbacks) {
            super(v);
            final DeviceViewHolder     holder = this;
            final DeviceListener       listener = callbacks;
            // The helper is taken at construction, so setTouchHelper must run before the first
            // holder is created for drag starts to reach it.
            final ItemTouchHelper      helper = adapter.touchHelper;

            this.listener = listener;
            this.adapter  = adapter;

            favoriteView  = v.findViewById(R.id.device_favorite);
            nameView      = v.findViewById(R.id.device_lname);
            moreView      = v.findViewById(R.id.device_more);
            realNameView  = v.findViewById(R.id.device_real);

            nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener.isMultiSelect())
                        return;
                    // Every handler reads the device from nameView's tag, which onBindViewHolder
                    // sets; tapping either name row opens the same device.
                    Device device = ((Device) nameView.getTag());
                    listener.onDeviceOpen(device);
                }
            });

            realNameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener.isMultiSelect())
                        return;
                    Device device = ((Device) nameView.getTag());
                    listener.onDeviceOpen(device);
                }
            });
            nameView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (listener.isMultiSelect())
                        return true;
                    Device device = ((Device) nameView.getTag());
                    listener.onDeviceMenu(device, v);
                    return true;
                }
            });
            // INVISIBLE rather than GONE keeps the icon's space in the layout, so rows line up
            // across modes.
            if (this.adapter.getMode() == 2) {
                moreView.setVisibility(View.INVISIBLE);
            } else {
                moreView.setVisibility(View.VISIBLE);

                // Only ACTION_DOWN is consumed. It starts a drag in drag mode and otherwise opens
                // the menu. In multi-select the touch is still consumed, but no menu opens.
                moreView.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (adapter.dragging) {
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                helper.startDrag(holder);
                                return true;
                            }
                        } else {
                            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                                if (!listener.isMultiSelect())
                                    listener.onDeviceMenu((Device) nameView.getTag(), view);
                                return true;
                            }
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Extracts the device attached to this view.
         *
         * @return A pointer to the device.
         */
        public Device getDevice() {
            return (Device) nameView.getTag();
        }

        /**
         * Restores the normal highlight to the list item.
         */
        public void clearHighlight() {
            nameView.setBackgroundColor(Color.TRANSPARENT);
        }

        /**
         * Tints the list item with a grey tone so that the item being dragged
         * is visible.
         */
        public void highlight() {
            nameView.setBackgroundColor(Color.LTGRAY);
        }

    }

    /**
     * Inserts a device at the top of the list.
     * @param d The device to insert.
     * @return A pointer to the first item of the list.
     */
    public Device addAtTop(Device d) {
        // Ignores the sort order and does no duplicate check, unlike insertOrMerge.
        devices.add(0, d);
        notifyDataSetChanged();
        return devices.get(0);
    }

    /**
     * Creates a Device for a Bluetooth device and adds it to the list.
     * @param name The name of the device.
     * @param btDevice The Bluetooth device.
     * @return A pointer to the entry in the list.
     */
    public Device addBluetoothDevice(String name, BluetoothDevice btDevice){
        Device d = new Device(name, btDevice, callback);
        return insertOrMerge(d);
    }

    /**
     * Creates a Device from a name, address and flags and adds it to the list.
     * @param name The name of the device.
     * @param addr The address of the device.
     * @param flags The link flags of the device.
     * @return A pointer to the entry in the list.
     */
    public Device addDevice(String name, String addr, int flags) {
        Device d = new Device(name, addr, flags);
        return insertOrMerge(d);
    }

    /**
     * Merges the device into a matching entry or inserts it.
     * @param d The device to add.
     * @return A pointer to the entry in the list.
     */
    public Device insertOrMerge(Device d) {

        // An existing entry with compareTo == 0 absorbs the new data and stays in place, so
        // callers holding that object see the update. When sorted, the new device goes before the
        // first greater entry: adding B to A, C stops the scan at C and inserts at index 1. When
        // unsorted it is appended.
        int n = devices.size();

        int i;
        for (i = 0; i < n; i++) {          // find insertion point
            Device io = devices.get(i);
            int    e = io.compareTo(d);    // compare stored value with new value
            if (e == 0) {                  // entry found
                io.copyFrom(d, d.getFlags());
                devices.set(i, io);
                return io;
            }
            if (sorted && (e > 0))
                break;              // sorted and past insertion point
        }

        devices.add(i, d);
        notifyDataSetChanged(); // refresh view

        return d;
    }

    /**
     * Fetches a storage Entry by index in the storage array
     * @param i The (list) position of the entry.
     * @return A pointer to the specified Entry or NULL.
     */
    public Device getDeviceOrNull(int i) {
        // Any out-of-range index, negative or too large, yields null instead of an exception.
        try {
            return devices.get(i);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Looks up a device in the list by its name.
     * @param name The name of the device to locate.
     * @return A pointer to the device or null when it is not found.
     */
    public Device findDevice(String name) {

        // Exact, case-sensitive match on getName; name must be non-null.
        int n = devices.size();

        for (int i = 0; i < n; i++) {
            Device io = devices.get (i);
            if (name.equals(io.getName()))
                return io;
        }

        return null;
    }

    /**
     * Returns the device at the given list position.
     * @param pos The list position.
     * @return A pointer to the device.
     */
    public Device getDevice(int pos) {
        // Unlike getDeviceOrNull, this throws on an out-of-range position.
        return devices.get(pos);
    }

    public boolean isFavoritesMode() {
        return favoritesMode;
    }

    public int getMode() {
        return mode;
    }

    /**
     * Removes at most one entry, the oldest at index 0. For example, size 5 with n 5 leaves 4.
     */
    public void trimTo(int n) {
        if (devices.size() >= n) {
            devices.remove(0);
            notifyDataSetChanged();
        }
    }

    /**
     * Does no refresh and no save.
     */
    public void replaceAt(int i, Device io) {
        devices.set(i, io);
    }

    public void clearDevices() {
        devices.clear();
        notifyDataSetChanged();
    }

    public Device removeDevice(String name) {

        // The probe carries only the name, with an empty address and zero flags; matching goes
        // through compareTo. Only the first match is removed.
        Device o = new Device(name, "", 0);
        int n = devices.size();

        for (int i = 0; i < n; i++) {
            Device io = devices.get(i);

            int c = io.compareTo(o);
            if (c == 0) {
                devices.remove(i);
                notifyDataSetChanged();

                return io;
            }
        }

        return null;
    }

    /**
     * Creates a ViewHolder for a list item.
     * @param parent The parent view group.
     * @param type The view type.
     * @return The new ViewHolder.
     */
    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.device_list, parent, false);
        return new DeviceViewHolder(v, this, actions);
    }

    /**
     * Fills the item views with the data of the device at the given position.
     * @param holder The ViewHolder to fill.
     * @param position The list position.
     */
    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, int position) {

        Device device = getDevice(position);

        // Search mode shows the raw name and always hides the second name row.
        boolean search = (holder.adapter.getMode() == 2);
        String  name = (search ? device.getName() : device.getDisplayName());

        holder.nameView.setText(underlineMatch(name));
        holder.nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24.0f);
        holder.nameView.setTag(device);

        holder.realNameView.setTag(device);
        if (!search) {
            holder.realNameView.setVisibility(View.VISIBLE);
            if (device.getNic() != null)
                holder.realNameView.setText(device.getName());
            else
                holder.realNameView.setVisibility(View.GONE);
        }  else
            holder.realNameView.setVisibility(View.GONE);

        // devices without links are drawn faded

        holder.nameView.setAlpha((float) ((device.getFlags() == 0) ? 0.50 : 1.00));

        holder.favoriteView.setTag(device);

        int             fav;

        // The device named by the "AUTO" preference always gets the auto icon, whatever mode is
        // active.
        if (device.getName().equals(AppPrefs.getString("AUTO", "")))
            fav = R.attr.auto;
        else {
            if (favoritesMode)
                fav = R.attr.favorite;
            else
                fav = R.attr.blank;
        }
        holder.favoriteView.setImageResource(actions.getAttrResourceId(fav));

        // Stored for isDraggedPastEnd, which works from the holder rather than the adapter
        // position.
        holder.position = position;

        // Icon priority: drag mode first, then a blank icon during multi-select, then the overflow
        // icon.
        int    resourceId = dragging ? R.attr.drag : (actions.isMultiSelect() ? R.attr.blank : R.attr.overflow);
        holder.moreView.setImageResource(actions.getAttrResourceId(resourceId));

    }

}
