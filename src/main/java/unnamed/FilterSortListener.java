/*
 * Holds the expansion options, the tap tracking and the one FilterSortWrapperAdapter that does the
 * position arithmetic, and the notify methods forward straight to it. Call setGroupsExpanded and
 * setNotifyItemChangeEnabled before createWrappedAdapter, then attachRecyclerView. The notify
 * methods need a wrapper, so they belong between createWrappedAdapter and release, and each must
 * follow the matching change in the wrapped adapter's data.
 */
package unnamed;

import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Runs a grouped list: wraps a BaseSelectableAdapter for the RecyclerView
 * (createWrappedAdapter), expands and collapses a group when its row is tapped, and takes the
 * adapter's changes by group and child position (notify...). A packed position holds a group
 * and a child; a group row's packed position has child -1.
 */
public class FilterSortListener {

    /** Told when a group expands; fromUser is true when a tap expanded it. */
    public interface Callback {
        void onGroupExpand(int groupPosition, boolean fromUser, Object payload);
    }

    private FilterSortWrapperAdapter wrapper;
    private RecyclerView recyclerView;
    private Callback callback;
    /**
     * The wrapper reads this each time it makes a group entry. A later change therefore affects
     * only groups inserted afterwards or groups whose id it hasn't seen yet.
     */
    private boolean groupsExpanded;
    private boolean notifyItemChangeEnabled;
    /**
     * Row under the finger at ACTION_DOWN, with touchX and touchY; an up or a cancel clears it.
     */
    private RecyclerView.ViewHolder touchedHolder;
    private float touchX, touchY;

    private final RecyclerView.OnItemTouchListener touchListener = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Returning false never intercepts, so scrolling and the rows' own touch handling go
            // on unchanged; the gesture is only watched.
            onTouch(rv, e);
            return false;
        }
    };

    /**
     * savedState: a state saved by an earlier instance. Nothing saves one yet, so the groups start
     * as setGroupsExpanded and the adapter's isGroupInitiallyExpanded say.
     */
    public FilterSortListener(Parcelable savedState) {
    }

    /** Whether every group starts expanded; call it before createWrappedAdapter. */
    public void setGroupsExpanded(boolean expanded) {
        groupsExpanded = expanded;
    }

    boolean isGroupsExpanded() {
        return groupsExpanded;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** When true, a group row is redrawn after it expands or collapses. */
    public void setNotifyItemChangeEnabled(boolean enabled) {
        notifyItemChangeEnabled = enabled;
    }

    boolean isNotifyItemChangeEnabled() {
        return notifyItemChangeEnabled;
    }

    /** The adapter to set on the RecyclerView; it is a FilterSortWrapperAdapter. */
    public RecyclerView.Adapter createWrappedAdapter(BaseSelectableAdapter adapter) {
        if (wrapper != null) throw new IllegalStateException("already wraps an adapter");
        wrapper = new FilterSortWrapperAdapter(this, adapter);
        return wrapper;
    }

    /** Watches taps on the list's group rows. */
    public void attachRecyclerView(RecyclerView rv) {
        recyclerView = rv;
        rv.addOnItemTouchListener(touchListener);
    }

    public void release() {
        // After this, taps are ignored, getFlatPosition returns NO_POSITION and expansions reach
        // no callback.
        if (recyclerView != null) recyclerView.removeOnItemTouchListener(touchListener);
        recyclerView = null;
        callback = null;
        wrapper = null;
        touchedHolder = null;
    }

    /** A tap is a down and an up on the same row within the touch slop. */
    private void onTouch(RecyclerView rv, MotionEvent e) {
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchedHolder = RecyclerViewHelper.findViewHolderUnder(rv, e.getX(), e.getY());
                touchX = e.getX();
                touchY = e.getY();
                break;
            case MotionEvent.ACTION_UP:
                RecyclerView.ViewHolder holder = touchedHolder;
                // Cleared first, so a row from this gesture never carries over into the next one.
                touchedHolder = null;
                // The slop is in pixels. With a slop of 16, a finger that moved 20 in x or y
                // between down and up makes a drag, not a tap.
                int slop = ViewConfiguration.get(rv.getContext()).getScaledTouchSlop();
                // The finger must also still be over the holder found at down, so a gesture that
                // ends over another row toggles nothing.
                if (holder == null || wrapper == null || Math.abs(e.getX() - touchX) > slop || Math.abs(e.getY() - touchY) > slop
                        || RecyclerViewHelper.findViewHolderUnder(rv, e.getX(), e.getY()) != holder) {
                    break;
                }
                View view = holder.itemView;
                wrapper.onTapItem(holder, (int) (e.getX() - view.getLeft()), (int) (e.getY() - view.getTop()));
                break;
            case MotionEvent.ACTION_CANCEL:
                touchedHolder = null;
                break;
        }
    }

    void onGroupExpanded(int group, boolean fromUser, Object payload) {
        // Only expansions are reported, and only while a callback is set; the wrapper's
        // collapseGroup never calls back here.
        if (callback != null) callback.onGroupExpand(group, fromUser, payload);
    }

    public static long getPackedPositionForGroup(int group) {
        // The wrapper reads LongPacker.getLow of this value as the group and expects getHigh to be
        // -1, which marks a group row.
        return LongPacker.extendNegative(group);
    }

    /** The list position of a packed position, or RecyclerView.NO_POSITION when it isn't shown. */
    public int getFlatPosition(long packedPosition) {
        return wrapper == null ? RecyclerView.NO_POSITION : wrapper.getFlatPosition(packedPosition);
    }

    public void notifyGroupItemInserted(int group) {
        // The wrapped adapter must already hold the new group, because the wrapper reads its id
        // and child count at this point.
        wrapper.notifyGroupInserted(group);
    }

    public void notifyGroupItemRemoved(int group) {
        wrapper.notifyGroupRemoved(group);
    }

    /** Redraws the group row and its children. */
    public void notifyGroupChanged(int group) {
        wrapper.notifyGroupChanged(group);
    }

    public void notifyChildItemInserted(int group, int child) {
        // In a collapsed group, new children only raise the count, and their rows appear once the
        // group expands.
        wrapper.notifyChildrenInserted(group, child, 1);
    }

    public void notifyChildItemRangeInserted(int group, int start, int count) {
        wrapper.notifyChildrenInserted(group, start, count);
    }

    public void notifyChildItemRemoved(int group, int child) {
        wrapper.notifyChildrenRemoved(group, child, 1);
    }

    public void notifyChildItemRangeRemoved(int group, int start, int count) {
        wrapper.notifyChildrenRemoved(group, start, count);
    }

    public void notifyChildItemChanged(int group, int child) {
        // Changes past the group's visible children, or in a collapsed group, send no event.
        wrapper.notifyChildrenChanged(group, child, 1);
    }

    public void notifyChildItemRangeChanged(int group, int start, int count) {
        wrapper.notifyChildrenChanged(group, start, count);
    }

    /**
     * Scrolls the list so that the group's row and its children (childItemHeight each) show,
     * with topMargin above and bottomMargin below, as far as the row stays in view.
     */
    public void scrollToGroup(int group, int childItemHeight, int topMargin, int bottomMargin) {
        // Example: the row's top is 300 and its bottom 360, with 4 visible children of 48, margins
        // 0 and 16, and a list height of 500. The bottom is 360 + 192 + 16 = 568, so 68 more
        // pixels are needed, and dy = min(68, 300 - 0) = 68.
        int flat = getFlatPosition(getPackedPositionForGroup(group));
        if (recyclerView == null || flat == RecyclerView.NO_POSITION) return;
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForLayoutPosition(flat);
        // A row that isn't laid out has no bounds to measure, so the list jumps to it without
        // fitting its children.
        if (holder == null) {
            recyclerView.scrollToPosition(flat);
            return;
        }
        View view = holder.itemView;
        int bottom = view.getBottom() + wrapper.getVisibleChildCount(group) * childItemHeight + bottomMargin;
        // The second term caps the scroll, so the row's top never moves above topMargin. A result
        // of 0 or less means no scroll, so this never scrolls toward the start of the list.
        int dy = Math.min(bottom - recyclerView.getHeight(), view.getTop() - topMargin);
        if (dy > 0) recyclerView.smoothScrollBy(0, dy);
    }
}
