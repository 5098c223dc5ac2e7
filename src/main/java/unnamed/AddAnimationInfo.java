/*
 * Holds one RecyclerView view holder for the ViewHolderTracker contract, so callers can read it
 * back and clear it once it is released.
 */
package unnamed;

import androidx.recyclerview.widget.RecyclerView;

public class AddAnimationInfo extends ViewHolderTracker {
    public RecyclerView.ViewHolder holder;


    /**
     * getTrackedHolder returns the holder set here. releaseHolder(holder) stops tracking it.
     */
    public AddAnimationInfo(RecyclerView.ViewHolder newHolder) {
        holder = newHolder;
    }

    @Override
    public void releaseHolder(RecyclerView.ViewHolder holder) {
        // Compares by identity, so passing a different holder leaves the stored one in place.
        if (this.holder == holder)
            this.holder = null;
    }

    @Override
    public RecyclerView.ViewHolder getTrackedHolder() {
        return holder;
    }

    @Override
    public String toString() {
        return "AddAnimationInfo{" +
                "holder=" + holder +
                '}';
    }
}
