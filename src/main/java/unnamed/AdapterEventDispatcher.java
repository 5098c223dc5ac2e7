/*
 * Each static method forwards one RecyclerView holder callback. When the adapter implements the
 * interface tested in that method, it receives the call together with the view type. Otherwise the
 * standard adapter method runs with the holder alone. Recycling is routed on BackupListView, while
 * failed recycling, attach and detach are routed on ItemChangeListener.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Passes RecyclerView callbacks with a view type to adapters that implement the app's own
 * interfaces. Other adapters get the standard callback without the view type.
 */
public abstract class AdapterEventDispatcher {

    public static void dispatchViewRecycled(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int viewType) {
        if (adapter instanceof BackupListView) {
            ((BackupListView) adapter).onViewRecycled(holder, viewType);
        } else {
            adapter.onViewRecycled(holder);
        }
    }

    /**
     * Returns the chosen callback's answer unchanged; in RecyclerView's contract, true lets a
     * holder that failed to recycle be recycled anyway.
     */
    public static boolean dispatchFailedToRecycle(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int viewType) {
        if (adapter instanceof ItemChangeListener) {
            return ((ItemChangeListener)adapter).onFailedToRecycleView(holder, viewType);
        } else {
            return adapter.onFailedToRecycleView(holder);
        }
    }

    public static void dispatchViewAttached(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int viewType) {
        if (adapter instanceof ItemChangeListener) {
            ((ItemChangeListener)adapter).onViewAttachedToWindow(holder, viewType);
        } else {
            adapter.onViewAttachedToWindow(holder);
        }
    }

    public static void dispatchViewDetached(RecyclerView.Adapter adapter, RecyclerView.ViewHolder holder, int viewType) {
        if (adapter instanceof ItemChangeListener) {
            ((ItemChangeListener)adapter).onViewDetachedFromWindow(holder, viewType);
        } else {
            adapter.onViewDetachedFromWindow(holder);
        }
    }
}
