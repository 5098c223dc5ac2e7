package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract tracker of a RecyclerView.ViewHolder.
 */
public abstract class ViewHolderTracker {
    /**
     * Sets the tracked view holder.
     *
     * @param viewHolder View holder to track.
     */
    public abstract void setTrackedHolder(RecyclerView.ViewHolder viewHolder);
    /**
     * Returns the tracked view holder.
     *
     * @return The tracked view holder.
     */
    public abstract RecyclerView.ViewHolder getTrackedHolder();
}
