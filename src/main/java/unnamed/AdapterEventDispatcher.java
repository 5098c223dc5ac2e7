package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes RecyclerView callbacks with a position to adapters that implement the app's own
 * interfaces. Other adapters get the standard callback without the position.
 */
public abstract class AdapterEventDispatcher {

    public static void dispatchViewRecycled(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        if (adapter instanceof BackupListView) {
            ((BackupListView) adapter).onItemRemoved(holder, position);
        } else {
            adapter.onViewRecycled(holder);
        }
    }

    /**
     * The result is returned unchanged to the caller that asked whether to recycle the holder.
     */
    public static boolean dispatchFailedToRecycle(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        if (adapter instanceof ItemChangeListener) {
            return ((ItemChangeListener)adapter).canAnimateChange(holder, position);
        } else {
            return adapter.onFailedToRecycleView(holder);
        }
    }

    public static void dispatchViewAttached(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        if (adapter instanceof ItemChangeListener) {
            ((ItemChangeListener)adapter).onItemMoved(holder, position);
        } else {
            adapter.onViewAttachedToWindow(holder);
        }
    }

    public static void dispatchViewDetached(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int position) {
        if (adapter instanceof ItemChangeListener) {
            ((ItemChangeListener)adapter).onItemInserted(holder, position);
        } else {
            adapter.onViewDetachedFromWindow(holder);
        }
    }
}
