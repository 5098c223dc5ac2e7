/*
 * Records the old and new view holders of an item change together with its start and end
 * coordinates. Holders are released one at a time until the record is empty.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/** info about item changes */
public class ChangeInfo extends ViewHolderTracker {
    public RecyclerView.ViewHolder oldHolder;
    public RecyclerView.ViewHolder newHolder;
    public int fromX, fromY, toX, toY;

    public ChangeInfo(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
                               int fromX, int fromY, int toX, int toY) {
        this.oldHolder = oldHolder;
        this.newHolder = newHolder;
        this.fromX = fromX;
        this.fromY = fromY;
        this.toX = toX;
        this.toY = toY;
    }

    @Override
    public void releaseHolder(RecyclerView.ViewHolder vh) {
        // Drops whichever holder matches vh. Once neither holder remains, the coordinates are
        // zeroed.
        if (this.oldHolder == vh) {
            this.oldHolder = null;
        }
        if (this.newHolder == vh) {
            this.newHolder = null;
        }
        if (this.oldHolder == null && this.newHolder == null) {
            fromX = fromY = toX = toY = 0;
        }
    }

    /**
     * Prefers the old holder and falls back to the new one, which is null once both are released.
     */
    public RecyclerView.ViewHolder getTrackedHolder() {
        if (oldHolder != null)
            return oldHolder;
        return newHolder;
    }

    @Override
    public String toString() {
        return "ChangeInfo{"
                + ", oldHolder=" + oldHolder +
                ", newHolder=" + newHolder +
                ", fromX=" + fromX +
                ", fromY=" + fromY +
                ", toX=" + toX +
                ", toY=" + toY +
                '}';
    }
}
