/*
 * Releases what a wrapping adapter holds before that adapter is discarded.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helpers for adapters that wrap another adapter.
 */
public abstract class AdapterUtils {
    /**
     * Lets a wrapping adapter drop its wrapped adapter and its observer; other adapters are left
     * alone.
     */
    public static void releaseAll(RecyclerView.Adapter adapter) {
        // Only a BackupListView has anything to release, so any other adapter passes through
        // untouched and any adapter may be passed.
        if (adapter instanceof BackupListView) {
            ((BackupListView) adapter).release();
        }
    }
}
