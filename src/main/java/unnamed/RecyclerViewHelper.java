package unnamed;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Helpers for working with RecyclerView.
 */
public abstract class RecyclerViewHelper {
    /**
     * Return the view holder at the given coordinates within recycler view's
     * coordinate space. Return null if there is no view holder at the given
     * point.
     *
     * @param recyclerView Recycler view to operate on.
     * @param x            X coordinate within recycler view.
     * @param y            Y coordinate within recycler view.
     * @return Matching view holder, or null if no view holder is hit.
     */
    public static RecyclerView.ViewHolder findViewHolderUnder(
            RecyclerView recyclerView,
            float x,
            float y
    ) {
        // findChildViewUnder takes coordinates relative to the RecyclerView and returns null when
        // no child covers the point.
        final View child = recyclerView.findChildViewUnder(x, y);
        if (child != null) {
            return recyclerView.getChildViewHolder(child);
        }
        return null;
    }

    /**
     * Return the view holder's layout position if it equals its adapter
     * position, or -1 otherwise.
     *
     * @param viewHolder View holder to get the position of.
     * @return The layout position or -1.
     */
    public static int getStableLayoutPosition(RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getLayoutPosition();
        // Layout and adapter positions differ while adapter changes have not yet been laid out. In
        // that window the holder's position is not reliable, so NO_POSITION (-1) is returned.
        if (position != viewHolder.getAdapterPosition()) {
            return RecyclerView.NO_POSITION;
        } else {
            return position;
        }
    }
}
