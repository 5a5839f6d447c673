package net.garrarix.app;

import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.content.ContextCompat;
import app.core.DebugLog;

/**
 * Touch helper callback: allows vertical drags and rightward swipes only, and forwards the results
 * to a SwipeListener.
 */
public class SwipeCallback extends ItemTouchHelper.Callback {
    private SwipeListener     adapter;
    MainActivity        activity;

    /**
     * Interface sets up the callback from the touch helper
     * to the adapter.
     */
    public interface SwipeListener {
        public boolean isSwipeEnabled();
        public boolean isDraggedPastEnd(RecyclerView.ViewHolder holder, float dY);
        public void    onSwiped(int pos, int direction);
        public void    onMoved(RecyclerView.ViewHolder holder, int from, int to);
        
    }

    /**
     * Constructor
     * @param adapter The listener receiving drag and swipe events.
     * @param activity The activity providing resources.
     */
    public SwipeCallback(SwipeListener adapter, MainActivity activity) {
        super();
        
        this.adapter = adapter;
        this.activity = activity;
    }

    /**
     * Highlights the item once a drag or swipe starts.
     * @param viewHolder The selected item.
     * @param actionState The current action state.
     */
    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // Highlights only device holders, and only when a drag or swipe starts; the idle state
        // passes straight to the base class.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            if (viewHolder instanceof DeviceAdapter.DeviceViewHolder) {
                DeviceAdapter.DeviceViewHolder holder = (DeviceAdapter.DeviceViewHolder) viewHolder;

                holder.highlight();
            }
        }

        super.onSelectedChanged(viewHolder, actionState);
    }
    
    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        
        // Passes the holder's position and the direction on; DeviceAdapter.onSwiped itself handles
        // a position that is no longer in the list.
        adapter.onSwiped(viewHolder.getAdapterPosition(), direction);

    }

    /**
     * Removes the highlight once the interaction ends.
     * @param recyclerView The list view.
     * @param viewHolder The released item.
     */
    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Base handling runs first, then the highlight set in onSelectedChanged() is cleared.
        super.clearView(recyclerView, viewHolder);

        // drop the highlight set while dragging

        if (viewHolder instanceof DeviceAdapter.DeviceViewHolder) {
            DeviceAdapter.DeviceViewHolder holder = (DeviceAdapter.DeviceViewHolder) viewHolder;

            holder.clearHighlight();
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Up/down drags and rightward swipes only.
        int dragFlags = (ItemTouchHelper.UP | ItemTouchHelper.DOWN);
        int swipeFlags = ItemTouchHelper.RIGHT;

        return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    /**
     * Follows the listener, which DeviceAdapter always answers with true.
     */
    @Override
    public boolean isItemViewSwipeEnabled() {
        return adapter.isSwipeEnabled();
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    /**
     * Draws the swipe background and icon; while dragging, stops the first
     * and last items from moving past the list ends.
     * @param c
     * @param recyclerView
     * @param viewHolder
     * @param dX
     * @param dY
     * @param actionState
     * @param isCurrentlyActive
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                            RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {

        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

            // Fades linearly with swipe distance; for example, dX 270 on a 1080 px wide list gives
            // alpha 0.75.
            float alpha = 1.0f - Math.abs(dX) / recyclerView.getWidth();

            View itemView = viewHolder.itemView;

            itemView.setAlpha(alpha);

            DeviceAdapter.DeviceViewHolder theHolder =(DeviceAdapter.DeviceViewHolder) viewHolder;
            Device device = theHolder.getDevice();

            ColorDrawable background;
            Drawable iconDrawable;

            // The cast truncates, so a swipe of less than 1 px right takes the other branch.
            if ((int) dX > 0) {
                background = new ColorDrawable(activity.getResources().getColor(R.color.swipe_left));
                background.setBounds(0, itemView.getTop(), itemView.getLeft() + (int) dX, itemView.getBottom());

                iconDrawable = ContextCompat.getDrawable(activity, R.drawable.trash_black);

                // A 72 px square icon, 20 px from the left edge and 40 px above the item bottom.
                iconDrawable.setBounds(20, itemView.getBottom()-72-40, 92, itemView.getBottom() - 40);

            } else {
                background = new ColorDrawable(activity.getResources().getColor(R.color.swipe_right));
                background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());

                // Shows the icon for the opposite pin state: pinned devices get the unfavorite
                // icon.
                iconDrawable = ContextCompat.getDrawable(activity, device.isPinned() ? R.drawable.unfavorite_black : R.drawable.favorite_black);

                iconDrawable.setBounds(itemView.getRight()-72-50, itemView.getBottom()-72-40,
                                       itemView.getRight()-50, itemView.getBottom() - 40);

            }

            background.draw(c);
            iconDrawable.draw(c);
        } else if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            // Skipping the base call leaves the item untranslated for this frame, which holds the
            // first and last items at the list ends.
            if (adapter.isDraggedPastEnd(viewHolder, dY))
                return;                               // return without calling parent function
        }
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }

    /**
     * Passes the move of an item to the adapter.
     *
     * @param recyclerView
     * @param viewHolder
     * @param target
     * @return
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        DebugLog.debug("DDD", "onMove()");

        // The adapter swaps the entries; always returns true, so every move is accepted.
        adapter.onMoved(viewHolder, viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }
}
