/*
 * Describes a grouped list to a wrapping adapter. The wrapper asks how many groups there are and
 * how many children each one has, along with their ids and view types. It then calls back to
 * create and bind holders by group and child index rather than by flat position. The expand and
 * collapse questions let the implementer choose each group's starting state and refuse a toggle,
 * whether it comes from a tap or from code.
 */
package unnamed;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * What FilterSortWrapperAdapter asks of a grouped adapter: groups, each with its children, created
 * and bound by group and child position. The wrapper lays them out flat for the RecyclerView.
 */
public interface AdapterCallbacks {
    int getGroupCount();

    int getChildCount(int group);

    long getGroupId(int group);

    long getChildId(int group, int child);

    /** The view type of a group row. */
    int getGroupItemViewType(int group);

    /** The view type of a child row. */
    int getChildItemViewType(int group, int child);

    /**
     * Header holders are the group rows: onBindHeaderViewHolder takes only a group index, while
     * the item binds take a group and a child.
     */
    RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int group, int viewType);

    void onBindItemViewHolder(RecyclerView.ViewHolder holder, int group, int child, int viewType);

    void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int group, int viewType, List payloads);

    void onBindItemViewHolder(RecyclerView.ViewHolder holder, int group, int child, int viewType, List payloads);

    /**
     * Whether a tap at (x, y) inside the group row toggles the group; expand tells which way.
     */
    boolean canToggleGroup(RecyclerView.ViewHolder holder, int group, int x, int y, boolean expand);

    /** Whether the group starts expanded. */
    boolean isGroupInitiallyExpanded(int group);

    /** Asked before the group expands; false keeps it collapsed. */
    boolean canExpandGroup(int group, boolean fromUser, Object payload);

    /** Asked before the group collapses; false keeps it expanded. */
    boolean canCollapseGroup(int group, boolean fromUser, Object payload);
}
