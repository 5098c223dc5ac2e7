/*
 * Keeps one entry per group, holding its id, its child count and an expanded flag. From these
 * entries it maps between flat RecyclerView positions and packed group and child positions by
 * walking the groups in order. Every RecyclerView call is turned into a packed position and handed
 * to the wrapped adapter, and group view types carry a high bit so onCreateViewHolder can send
 * them to onCreateHeaderViewHolder. FilterSortListener's notify methods update the entries by hand
 * and send exact range events, while any change the wrapped adapter reports itself rebuilds every
 * entry and redraws every row.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Lays out the groups of a BaseSelectableAdapter flat for the RecyclerView: each group row, then
 * its children while the group is expanded. Creating and binding rows is handed to the wrapped
 * adapter by group and child position. Made by FilterSortListener.createWrappedAdapter.
 */
public class FilterSortWrapperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
        implements BackupListView, WeakAdapterObserver.AdapterListener {

    /** Set in the view types of group rows, so they don't mix with the child view types. */
    private static final int GROUP_VIEW_TYPE = 0x80000000;
    /** Flags stored in an IntHolder row: a group row, a child row, an expanded group. */
    static final int FLAG_GROUP = 1, FLAG_CHILD = 2, FLAG_EXPANDED = 4;

    /**
     * Null after release; the forwarding view callbacks check for that.
     */
    private BaseSelectableAdapter adapter;
    private FilterSortListener manager;
    /**
     * Registered on the wrapped adapter here with this wrapper as its listener, and unregistered
     * in release.
     */
    private WeakAdapterObserver observer;
    /** Per group: its id, its child count and whether it is expanded. */
    private final List<long[]> groups = new ArrayList<>();

    FilterSortWrapperAdapter(FilterSortListener manager, BaseSelectableAdapter adapter) {
        this.manager = manager;
        this.adapter = adapter;
        // Stable ids follow the wrapped adapter, because getItemId builds them from its group and
        // child ids.
        setHasStableIds(adapter.hasStableIds());
        observer = new WeakAdapterObserver(this, adapter, null);
        adapter.registerAdapterDataObserver(observer);
        // There are no entries yet to keep, so each group's state comes from newGroup.
        rebuild();
    }

    public RecyclerView.Adapter getWrappedAdapter() {
        return adapter;
    }

    /** Reads the groups again; a group keeps its expanded state under the same id. */
    private void rebuild() {
        // Expanded flags of the current entries are keyed by group id before the entries are
        // cleared. A group whose id moved from index 2 to index 0 stays expanded, and a new id
        // gets newGroup's default. When two groups share an id, the later entry's flag applies to
        // both.
        Map<Long, Long> expandedById = new HashMap<>();
        for (long[] group : groups) {
            expandedById.put(group[0], group[2]);
        }
        groups.clear();
        // Child counts and ids are always read again from the wrapped adapter; only the expanded
        // flag carries over.
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            long[] group = newGroup(g);
            Long expanded = expandedById.get(group[0]);
            if (expanded != null) group[2] = expanded;
        }
    }

    private long[] newGroup(int g) {
        // A group starts expanded when the listener expands all groups or when the wrapped adapter
        // says so for this index.
        boolean expanded = manager.isGroupsExpanded() || adapter.isGroupInitiallyExpanded(g);
        long[] group = {adapter.getGroupId(g), adapter.getChildCount(g), expanded ? 1 : 0};
        // The entry is inserted at index g, not appended, so notifyGroupInserted can place a group
        // in the middle. rebuild calls this with rising g, so there it appends.
        groups.add(g, group);
        return group;
    }

    private int visibleChildren(long[] group) {
        // A collapsed group shows only its row, so its children count as 0 toward flat positions.
        return group[2] != 0 ? (int) group[1] : 0;
    }

    boolean isExpanded(int group) {
        return groups.get(group)[2] != 0;
    }

    int getVisibleChildCount(int group) {
        return visibleChildren(groups.get(group));
    }

    /**
     * Adds 1 plus the visible children for each earlier group. Example: group 0 is expanded with 3
     * children and group 1 is collapsed with 2. Group 1's row is at 1 + 3 = 4, group 0's child 2
     * is at 0 + 1 + 2 = 3, and any child of group 1 gets NO_POSITION.
     */
    int getFlatPosition(long packedPosition) {
        int group = LongPacker.getLow(packedPosition);
        int child = LongPacker.getHigh(packedPosition);
        if (group < 0 || group >= groups.size()) return RecyclerView.NO_POSITION;
        int flat = 0;
        for (int g = 0; g < group; g++) {
            flat += 1 + visibleChildren(groups.get(g));
        }
        if (child == -1) return flat;
        return child >= 0 && child < visibleChildren(groups.get(group)) ? flat + 1 + child : RecyclerView.NO_POSITION;
    }

    /**
     * Walks the groups until flatPosition falls inside one group's span of row plus visible
     * children. With the example above, flat 4 is group 1's row and flat 2 is group 0's child 1. A
     * negative position, or one past the last row, gives -1L.
     */
    long getPackedPosition(int flatPosition) {
        int flat = 0;
        for (int g = 0; g < groups.size() && flatPosition >= flat; g++) {
            int size = 1 + visibleChildren(groups.get(g));
            if (flatPosition < flat + size) {
                return flatPosition == flat ? FilterSortListener.getPackedPositionForGroup(g)
                        : LongPacker.pack(g, flatPosition - flat - 1);
            }
            flat += size;
        }
        return -1L;
    }

    @Override
    public int getItemCount() {
        // Recounted on every call, so the count always matches the entries: one row per group plus
        // its visible children.
        int count = 0;
        for (long[] group : groups) {
            count += 1 + visibleChildren(group);
        }
        return count;
    }

    @Override
    public long getItemId(int position) {
        // Without stable ids, the wrapped adapter's ids are never asked for.
        if (!hasStableIds()) return RecyclerView.NO_ID;
        long packed = getPackedPosition(position);
        int group = LongPacker.getLow(packed), child = LongPacker.getHigh(packed);
        long groupId = adapter.getGroupId(group);
        // Ids are built with PackedIds from the wrapped adapter's group and child ids, not from
        // positions, so a row keeps its id while groups above it expand or collapse.
        return child == -1 ? PackedIds.packGroup(groupId) : PackedIds.packId(groupId, adapter.getChildId(group, child));
    }

    @Override
    public int getItemViewType(int position) {
        long packed = getPackedPosition(position);
        int group = LongPacker.getLow(packed), child = LongPacker.getHigh(packed);
        // The high bit marks a group view type. A group type 2 becomes 0x80000002, and
        // onCreateViewHolder strips it back to 2. Child view types must leave that bit clear, or
        // they would be sent to onCreateHeaderViewHolder.
        return child == -1 ? adapter.getGroupItemViewType(group) | GROUP_VIEW_TYPE : adapter.getChildItemViewType(group, child);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if ((viewType & GROUP_VIEW_TYPE) != 0) {
            return adapter.onCreateHeaderViewHolder(parent, viewType & ~GROUP_VIEW_TYPE);
        }
        return adapter.onCreateChildViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // With no payloads, this binds through the payload overload with an empty list.
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        long packed = getPackedPosition(position);
        int group = LongPacker.getLow(packed), child = LongPacker.getHigh(packed);
        // The wrapped adapter gets the holder's own view type without the group bit, the same
        // value it returned.
        int viewType = holder.getItemViewType() & ~GROUP_VIEW_TYPE;
        // An IntHolder gets 5 for an expanded group row, 1 for a collapsed one, and 6 for a child.
        // A visible child always gets 6, because children show only while their group is expanded.
        if (holder instanceof IntHolder) {
            ((IntHolder) holder).setValue((child == -1 ? FLAG_GROUP : FLAG_CHILD) | (isExpanded(group) ? FLAG_EXPANDED : 0));
        }
        if (child == -1) {
            adapter.onBindHeaderViewHolder(holder, group, viewType, payloads);
        } else {
            adapter.onBindItemViewHolder(holder, group, child, viewType, payloads);
        }
    }

    /**
     * A tap at (x, y) inside a group row: toggles the group when the wrapped adapter allows it.
     */
    boolean onTapItem(RecyclerView.ViewHolder holder, int x, int y) {
        int position = RecyclerViewHelper.getStableLayoutPosition(holder);
        if (position == RecyclerView.NO_POSITION) return false;
        long packed = getPackedPosition(position);
        int group = LongPacker.getLow(packed);
        // Taps on child rows, or on positions outside every group, do nothing.
        if (packed == -1L || LongPacker.getHigh(packed) != -1) return false;
        boolean expand = !isExpanded(group);
        // The wrapped adapter gets the tap point and the direction, and by returning false it
        // leaves the group as it is.
        if (!adapter.canToggleGroup(holder, group, x, y, expand)) return false;
        return expand ? expandGroup(group, true, null) : collapseGroup(group, true, null);
    }

    boolean expandGroup(int group, boolean fromUser, Object payload) {
        // An expanded group, or one the wrapped adapter refuses to expand, gives false with no
        // change.
        if (isExpanded(group) || !adapter.canExpandGroup(group, fromUser, payload)) return false;
        // The flag is set before positions are read, so getVisibleChildCount already counts the
        // children.
        groups.get(group)[2] = 1;
        int flat = getFlatPosition(FilterSortListener.getPackedPositionForGroup(group));
        // The children go right after the group row: with the row at 4 and 2 children, positions 5
        // and 6 are inserted.
        notifyItemRangeInserted(flat + 1, getVisibleChildCount(group));
        if (manager.isNotifyItemChangeEnabled()) notifyItemChanged(flat, payload);
        manager.onGroupExpanded(group, fromUser, payload);
        return true;
    }

    boolean collapseGroup(int group, boolean fromUser, Object payload) {
        if (!isExpanded(group) || !adapter.canCollapseGroup(group, fromUser, payload)) return false;
        // The count is taken while the group is still expanded; afterwards getVisibleChildCount
        // returns 0 and nothing would be removed.
        int count = getVisibleChildCount(group);
        groups.get(group)[2] = 0;
        int flat = getFlatPosition(FilterSortListener.getPackedPositionForGroup(group));
        notifyItemRangeRemoved(flat + 1, count);
        if (manager.isNotifyItemChangeEnabled()) notifyItemChanged(flat, payload);
        return true;
    }

    void notifyGroupInserted(int group) {
        // The wrapped adapter must already hold the new group, because newGroup reads its id,
        // child count and initial state. The row and any visible children are then inserted as one
        // range.
        newGroup(group);
        notifyItemRangeInserted(getFlatPosition(FilterSortListener.getPackedPositionForGroup(group)), 1 + getVisibleChildCount(group));
    }

    void notifyGroupRemoved(int group) {
        // Position and count are read before the entry is removed; afterwards they would describe
        // the next group.
        int flat = getFlatPosition(FilterSortListener.getPackedPositionForGroup(group));
        int count = 1 + getVisibleChildCount(group);
        groups.remove(group);
        notifyItemRangeRemoved(flat, count);
    }

    void notifyGroupChanged(int group) {
        notifyItemRangeChanged(getFlatPosition(FilterSortListener.getPackedPositionForGroup(group)), 1 + getVisibleChildCount(group));
    }

    void notifyChildrenInserted(int group, int start, int count) {
        // The count rises even in a collapsed group, so expanding it later shows the new children.
        // The position is read after the rise, so start may equal the old count, which is an
        // append.
        groups.get(group)[1] += count;
        if (isExpanded(group)) notifyItemRangeInserted(getFlatPosition(LongPacker.pack(group, start)), count);
    }

    void notifyChildrenRemoved(int group, int start, int count) {
        // The position is read before the count drops; afterwards start could lie past the last
        // child and give NO_POSITION.
        int flat = getFlatPosition(LongPacker.pack(group, start));
        groups.get(group)[1] -= count;
        if (isExpanded(group)) notifyItemRangeRemoved(flat, count);
    }

    /** Rows past the group's last child are left out. */
    void notifyChildrenChanged(int group, int start, int count) {
        // Example: with 5 visible children, start 3 and count 4, count becomes 2, so children 3
        // and 4 change. A collapsed group has 0 visible children, so it sends no event.
        count = Math.min(count, getVisibleChildCount(group) - start);
        if (count > 0) notifyItemRangeChanged(getFlatPosition(LongPacker.pack(group, start)), count);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        if (adapter != null) adapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        if (adapter != null) adapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        // Each one-argument callback passes the holder's view type, group bit included, to the
        // two-argument form.
        onViewRecycled(holder, holder.getItemViewType());
    }

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder) {
        return onFailedToRecycleView(holder, holder.getItemViewType());
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        onViewAttachedToWindow(holder, holder.getItemViewType());
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        onViewDetachedFromWindow(holder, holder.getItemViewType());
    }

    // ItemChangeListener: the same callbacks with the view type, handed on to the wrapped adapter.

    @Override
    public boolean onFailedToRecycleView(RecyclerView.ViewHolder holder, int viewType) {
        // A failed recycle counts as handled only when the wrapped adapter says so, and after
        // release it is false.
        return adapter != null && AdapterEventDispatcher.dispatchFailedToRecycle(adapter, holder, viewType);
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder, int viewType) {
        if (adapter != null) AdapterEventDispatcher.dispatchViewAttached(adapter, holder, viewType);
    }

    @Override
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder, int viewType) {
        if (adapter != null) AdapterEventDispatcher.dispatchViewDetached(adapter, holder, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder, int viewType) {
        if (adapter != null) AdapterEventDispatcher.dispatchViewRecycled(adapter, holder, viewType);
    }

    // BackupListView

    /** The wrapped adapter is the one that makes every row; position stays the flat one. */
    @Override
    public void bindItem(AdapterHolder holder, int position) {
        holder.adapter = adapter;
        holder.position = position;
    }

    @Override
    public void release() {
        // The observer is unregistered while the adapter is still known, since clearing it next
        // leaves nothing to unregister from.
        if (adapter != null) adapter.unregisterAdapterDataObserver(observer);
        adapter = null;
        manager = null;
        observer = null;
    }

    /** Adds the wrapped adapter to items. */
    @Override
    public void setItems(List items) {
        // After release, nothing is added.
        if (adapter != null) items.add(adapter);
    }

    // WeakAdapterObserver.AdapterListener: a change the wrapped adapter reports itself has no
    // flat position, so every row is read again.

    @Override
    public void onAdapterChanged(RecyclerView.Adapter source, Object payload) {
        // rebuild keeps the expanded flags by group id but takes every child count from the
        // wrapped adapter again, replacing the counts the notify methods kept by hand.
        rebuild();
        notifyDataSetChanged();
    }

    @Override
    public void onAdapterItemRangeChanged(RecyclerView.Adapter source, Object payload, int positionStart, int itemCount) {
        onAdapterChanged(source, payload);
    }

    @Override
    public void onAdapterItemRangeChanged(RecyclerView.Adapter source, Object payload, int positionStart, int itemCount, Object changePayload) {
        onAdapterChanged(source, payload);
    }

    @Override
    public void onAdapterItemRangeInserted(RecyclerView.Adapter source, Object payload, int positionStart, int itemCount) {
        onAdapterChanged(source, payload);
    }

    @Override
    public void onAdapterItemRangeMoved(RecyclerView.Adapter source, Object payload, int fromPosition, int toPosition, int itemCount) {
        onAdapterChanged(source, payload);
    }

    @Override
    public void onAdapterItemRangeRemoved(RecyclerView.Adapter source, Object payload, int positionStart, int itemCount) {
        onAdapterChanged(source, payload);
    }
}
