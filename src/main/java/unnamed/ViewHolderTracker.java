package unnamed;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Abstract tracker of a RecyclerView.ViewHolder.
 */
public abstract class ViewHolderTracker {
    /**
     * Stops tracking the view holder if it is the tracked one.
     *
     * @param viewHolder View holder to let go of.
     */
    public abstract void releaseHolder(RecyclerView.ViewHolder viewHolder);
    /**
     * Returns the tracked view holder.
     *
     * @return The tracked view holder.
     */
    public abstract RecyclerView.ViewHolder getTrackedHolder();
}
