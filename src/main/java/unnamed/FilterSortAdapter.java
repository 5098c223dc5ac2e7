/*
 * Drives a two-group expandable list for choosing filters and a sort order, where each group shows
 * either a collapsed summary or every option. The constructor loads the stored filter mask and
 * sort flags from AppPreferences into the FilterManager and SortSettings instances, then fills the
 * two SparseArrays from them. A tap on a header, or on a row in a collapsed group, goes to
 * toggleSection. toggleSection rebuilds that group's array, reports the removed and inserted rows
 * through the FilterSortListener callback, and asks the callback to scroll. A tap on a row in an
 * expanded group changes the filter selection or the sort, and that change is saved back to
 * AppPreferences. No tap does anything until interactive is true.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.aldedor.android.R;

/**
 * Group 0 ("filtering_title") lists entries from filterState (a FilterManager), and group 1
 * ("sorting_title") lists entries from sortState (a SortSettings). Each SparseArray maps a row's
 * key, which is also its stable id, to the label text.
 */
public class FilterSortAdapter extends BaseSelectableAdapter {

    /**
     * Public switch that every click handler checks first; while it is false, taps on headers and
     * rows do nothing.
     */
    public boolean interactive = false;
    /**
     * These two flags decide what populateFilterItems and populateSortItems put in the arrays and
     * which look bind gives each row.
     */
    private boolean filterExpanded = false;
    private boolean sortExpanded = false;
    private AppPreferences appSettings;
    private Context context;
    private FilterSortListener callback;
    /**
     * When expanded, the keys are filter indices 0 to n-1. When collapsed, the array holds either
     * the single selected filter under its own key or the summary label under key 100.
     */
    private SparseArray filterItems;
    private SparseArray sortItems;
    private FilterManager filterState;
    private SortSettings sortState;
    /**
     * Stays null until onAttachedToRecyclerView runs; toggleSection reads it when no arrow view is
     * passed in.
     */
    private RecyclerView recyclerView;

    public FilterSortAdapter(FilterSortListener cb, Context c) {
        callback    = cb;
        context     = c;
        appSettings = AppPreferences.getInstance(c);
        filterState = FilterManager.getInstance(c);
        // The mask must be applied before populateFilterItems reads the selected filters below.
        filterState.setSelectionMask(appSettings.getFilterType());
        sortState   = SortSettings.getInstance(c);
        // Likewise, the sort flags must be set before populateSortItems reads the current sort
        // field.
        sortState.setFlags(appSettings.getSortType());
        filterItems = new SparseArray();
        sortItems   = new SparseArray();
        // Stable ids come from getChildId, which returns the SparseArray keys, so a row keeps its
        // id while the arrays are rebuilt.
        setHasStableIds(true);
        populateFilterItems();
        populateSortItems();
    }

    private void scrollToSection(final int section) {
        int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.sorting_and_filtering_list_item_height);
        // 30dp in pixels, so a density of 2.0 gives 60. The same value is passed for both of the
        // last two arguments.
        int arrowHeight = (int) (30 * context.getResources().getDisplayMetrics().density);
        callback.scrollToGroup(section, itemHeight, arrowHeight, arrowHeight);
    }

    class HeaderHolder extends PositionedViewHolder
    {
        ImageView   indicator;
        CardView    titleCard;
        TextView    nameText;

        HeaderHolder(View i)
        {
            super(i);
            indicator   = (ImageView) i.findViewById(R.id.ivArrowIndicator);
            titleCard   = (CardView) i.findViewById(R.id.cvFilterTitle);
            nameText    = (TextView) i.findViewById(R.id.item_filter_header_name);
            titleCard.setBackgroundResource(R.drawable.sort_and_filt_header);
        }

        private void onArrowClick(int section, View v)
        {
            if (!FilterSortAdapter.this.interactive) return;
            FilterSortAdapter.this.toggleSection(indicator, section);
        }

        void bindClick(final int section)
        {
            titleCard.setOnClickListener(v -> {
                onArrowClick(section, v);
            });
        }
    }

    private class FilterItemHolder extends PositionedViewHolder
    {
        TextView    nameText;
        CardView    card;

        FilterItemHolder(View i)
        {
            super(i);
            nameText    = (TextView) i.findViewById(R.id.item_filter_name);
            card        = (CardView) i.findViewById(R.id.cvFilterItem);
        }

        private void onItemClick(int section, int position, View v)
        {
            if (!FilterSortAdapter.this.interactive) return;
            // In a collapsed group, a tap on the summary row opens the group instead of changing
            // the selection.
            if (!FilterSortAdapter.this.filterExpanded)
            {
                FilterSortAdapter.this.toggleSection(null, section);
                return;
            }

            // A missing entry at this position means the filter is not selected. If selectFilter
            // or deselectFilter returns false, the method returns early and nothing is saved or
            // refreshed.
            if (FilterSortAdapter.this.filterState.getSelectedFilters().get(position) == null)
            {
                /** Selecting the first entry clears the current selection. */
                if (position == 0) FilterSortAdapter.this.filterState.getSelectedFilters().clear();
                if (!FilterSortAdapter.this.filterState.selectFilter(position)) return;
            }
            else if (!FilterSortAdapter.this.filterState.deselectFilter(position)) { return; }

            // Saves the new mask and refreshes the whole group, so every row's highlight is
            // redrawn.
            FilterSortAdapter.this.onFilterSelected(FilterSortAdapter.this.filterState, section);
        }

        void bind(final int section, final int position)
        {
            nameText.setText(getItemText(section, position));
            int resource;
            // Three looks: selected and unselected rows in an expanded group, and the header-style
            // background for the collapsed summary row.
            if (filterExpanded)
            {
                if (FilterSortAdapter.this.filterState.isSelected(position))
                {
                    resource = R.drawable.bg_sort_and_filt_selected;
                    nameText.setTextColor(FormatUtils.getColor(R.color.nav_drawer_selected_filter_item));
                }
                else
                {
                    resource = R.drawable.sort_and_filt_normal;
                    nameText.setTextColor(FormatUtils.getColor(R.color.nav_drawer_filter_item));
                }
            }
            else
            {
                resource = R.drawable.sort_and_filt_header;
                nameText.setTextColor(FormatUtils.getColor(R.color.nav_drawer_filter_item));
            }
            card.setBackgroundResource(resource);
            // The listener is set again on every bind, so the captured position always matches the
            // row being bound.
            card.setOnClickListener(v -> {
                onItemClick(section, position, v);
            });
        }
    }

    private class SortItemHolder extends RecyclerView.ViewHolder
    {
        TextView    nameText;
        CardView    card;
        ImageView   arrow;

        SortItemHolder(View i)
        {
            super(i);
            nameText    = (TextView) i.findViewById(R.id.item_filter_name);
            card        = (CardView) i.findViewById(R.id.cvFilterItem);
            arrow       = (ImageView) i.findViewById(R.id.ivArrowIndicator);
        }

        private void onItemClick(int section, int position, View v)
        {
            if (!FilterSortAdapter.this.interactive) return;
            if (!FilterSortAdapter.this.sortExpanded)
            {
                FilterSortAdapter.this.toggleSection(null, section);
                return;
            }

            // A tap on the row of the current sort field flips the direction and rotates this
            // row's arrow to match. A tap on any other row makes it the sort field and sets the
            // direction to not reversed.
            if (FilterSortAdapter.this.sortState.matchesSortField(FilterSortAdapter.this.sortState.getOptions().keyAt(position)))
            {
                // The arrow is animated based on the direction before it is flipped on the next
                // line.
                if (FilterSortAdapter.this.sortState.isReversed()) FilterSortAdapter.this.resetArrow(arrow);
                else FilterSortAdapter.this.turnArrow(arrow);
                FilterSortAdapter.this.sortState.setReversed(!FilterSortAdapter.this.sortState.isReversed());
            }
            else
            {
                // The old field's row is refreshed before setSortField, and the new field's row
                // after it, so both rows repaint their highlight.
                FilterSortAdapter.this.callback.notifyChildItemChanged(section, FilterSortAdapter.this.sortState.getSortField());
                FilterSortAdapter.this.sortState.setSortField(FilterSortAdapter.this.sortState.getOptions().keyAt(position));
                FilterSortAdapter.this.sortState.setReversed(false);
                FilterSortAdapter.this.callback.notifyChildItemChanged(section, FilterSortAdapter.this.sortState.getSortField());
            }
            // The sort is saved in both branches.
            FilterSortAdapter.this.saveSort(FilterSortAdapter.this.sortState);
        }

        void bind(final int section, final int position)
        {
            int resource;
            // In a collapsed group, the single row uses the header look, whatever field it shows.
            if (FilterSortAdapter.this.sortExpanded)
            {
                if (FilterSortAdapter.this.sortState.matchesSortField(position))
                {
                    resource = R.drawable.bg_sort_and_filt_selected;
                    nameText.setTextColor(FormatUtils.getColor(R.color.nav_drawer_selected_filter_item));
                }
                else
                {
                    resource = R.drawable.sort_and_filt_normal;
                    nameText.setTextColor(FormatUtils.getColor(R.color.nav_drawer_filter_item));
                }
            }
            else
            {
                resource = R.drawable.sort_and_filt_header;
                nameText.setTextColor(FormatUtils.getColor(R.color.nav_drawer_filter_item));
            }
            card.setBackgroundResource(resource);
            // valueAt takes the row index in key order; when expanded the keys are 0 to n-1, so
            // the index and the key are the same.
            nameText.setText((String) sortItems.valueAt(position));
            // The direction arrow shows only on the current field's row, and only while the group
            // is expanded.
            if (FilterSortAdapter.this.sortExpanded && FilterSortAdapter.this.sortState.matchesSortField(FilterSortAdapter.this.sortState.getOptions().keyAt(position)))
            {
                arrow.setVisibility(View.VISIBLE);
                // -180 is the same rotation turnArrow animates to, so a bound row matches a
                // row that was animated.
                arrow.setRotation(sortState.isReversed() ? -180 : 0);
            }
            else arrow.setVisibility(View.INVISIBLE);
            card.setOnClickListener(v -> {
                onItemClick(section, position, v);
            });
        }
    }

    private void resetArrow(View v)
    {
        if (v == null) return;
        // Turns the arrow back to 0 degrees over 350 ms; a null view is ignored.
        v.animate().setDuration(350).rotation(0f);
    }

    private class MultipleSelectionHolder extends FilterItemHolder
    {
        MultipleSelectionHolder(View i)
        {
            super(i);
        }

        @Override
        void bind(int section, int position)
        {
            // Shows the label stored under key 100, whatever position it is given.
            nameText.setText((String) filterItems.get(100));
        }
    }

    private void collapseFilterList()
    {
        filterExpanded = false;
        // The count is taken before clear so that the removal covers every row that was shown.
        int amount = filterItems.size();
        filterItems.clear();
        callback.notifyChildItemRangeRemoved(0, 0, amount);
        // With more than one filter selected, the collapsed group shows the summary row; otherwise
        // it shows the one selected filter under its own key.
        if (filterState.getSelectedFilters().size() > 1) addMultipleSelectionHeader();
        else {
            int position = filterState.getSelectedFilters().keyAt(0);
            filterItems.put(position, filterState.getSelectedFilters().valueAt(0));
        }
        // Either branch leaves a single row, so one insertion at row 0 is reported.
        callback.notifyChildItemInserted(0, 0);
    }

    private void collapseSortList()
    {
        sortExpanded = false;
        int amount = sortItems.size();
        sortItems.clear();
        callback.notifyChildItemRangeRemoved(1, 0, amount);
        // The collapsed sort group holds one row, keyed by the current sort field.
        sortItems.put(sortState.getSortField(), sortState.getOptions().get(sortState.getSortField()));
        callback.notifyChildItemInserted(1, 0);
    }

    private void expandFilterList()
    {
        // The flag must be set before populateFilterItems, which lists every filter name only when
        // expanded.
        filterExpanded = true;
        filterItems.clear();
        // Removes the single collapsed row before every option is listed.
        callback.notifyChildItemRemoved(0, 0);
        populateFilterItems();
        // For example, with 5 filter names, 5 rows are reported as inserted starting at row 0.
        callback.notifyChildItemRangeInserted(0, 0, filterItems.size());
    }

    private void expandSortList()
    {
        // Same order as expandFilterList, for group 1.
        sortExpanded = true;
        sortItems.clear();
        callback.notifyChildItemRemoved(1, 0);
        populateSortItems();
        callback.notifyChildItemRangeInserted(1, 0, sortItems.size());
    }

    private void turnArrow(View v)
    {
        if (v == null) return;
        // The -180 degree turn marks an expanded group, and also a reversed sort on a sort row.
        v.animate().setDuration(350).rotation(-180f);
    }

    private void toggleFilter(final View v)
    {
        // The arrow turns back and the group collapses if it is open; otherwise the arrow turns
        // and the group expands.
        if (filterExpanded)
        {
            resetArrow(v);
            collapseFilterList();
        }
        else
        {
            turnArrow(v);
            expandFilterList();
        }
    }

    private void toggleSort(View v)
    {
        if (sortExpanded)
        {
            resetArrow(v);
            collapseSortList();
        }
        else
        {
            turnArrow(v);
            expandSortList();
        }
    }

    /**
     * GROUP
     *   0 Filter
     *   1 Sort
     */
    private void toggleSection(View v, int group)
    {
        // With no arrow view given, it is looked up in the group's header row. This requires the
        // adapter to be attached; a header that is not laid out has no arrow to turn.
        if (v == null)
        {
            // The group's packed position is converted to a flat adapter position so that the
            // header's holder can be found.
            int position = callback.getFlatPosition(FilterSortListener.getPackedPositionForGroup(group));
            RecyclerView.ViewHolder header = recyclerView.findViewHolderForAdapterPosition(position);
            if (header != null) v = header.itemView.findViewById(R.id.ivArrowIndicator);
        }

        // A group other than 0 or 1 changes nothing, but the code still scrolls to it below.
        switch (group)
        {
            case 0:
                toggleFilter(v);
                break;
            case 1:
                toggleSort(v);
                break;
        }

        // The scroll comes after the rows are rebuilt, so it works from the new layout.
        scrollToSection(group);
    }

    private void addMultipleSelectionHeader()
    {
        // Key 100 marks the summary row; getChildItemViewType and MultipleSelectionHolder look it
        // up by this key.
        filterItems.put(100, context.getString(R.string.filtering_multiple_selection));
    }

    private void populateFilterItems()
    {
        if (filterExpanded)
        {
            // Filter indices are used as keys, so a row's position is also the filter index that
            // FilterItemHolder passes to selectFilter and isSelected.
            for (int i = 0; i < filterState.getFilterNames().size(); i++) filterItems.put(i, filterState.getFilterNames().get(i));
        }
        else
        {
            // In a collapsed group with nothing selected, the group has no rows.
            if (filterState.getSelectedFilters().size() > 1) addMultipleSelectionHeader();
            else for (int i = 0; i < filterState.getSelectedFilters().size(); i++)
            {
                filterItems.put(filterState.getSelectedFilters().keyAt(i), filterState.getSelectedFilters().valueAt(i));
            }
        }
    }

    private void onFilterSelected(FilterManager filters, int group)
    {
        // Only the mask is persisted.
        appSettings.setFilterType(filters.getSelectionMask());
        // A whole-group refresh, since one tap can change the highlight of several rows; for
        // example, choosing entry 0 clears the others.
        callback.notifyGroupChanged(group);
    }

    private void populateSortItems()
    {
        if (sortExpanded)
        {
            // Sort options are keyed by their index, just like the filter names.
            for (int i = 0; i < sortState.getOptions().size(); i++) sortItems.put(i, sortState.getOptions().get(i));
        }
        else { sortItems.put(sortState.getSortField(), sortState.getOptions().get(sortState.getSortField())); }
    }

    private void saveSort(SortSettings sort)
    {
        appSettings.setSortType(sort.getFlags());
    }

    /**
     * The index is a row position in key order, not a key.
     */
    private String getItemText(int group, int index)
    {
        switch(group)
        {
            case 0:
                return (String) filterItems.valueAt(index);
            case 1:
                return (String) sortItems.valueAt(index);
        }
        // Returned only for a group other than 0 or 1.
        return "item";
    }

    @Override
    public int getChildItemViewType(int section, int row)
    {
        // These types must match onCreateChildViewHolder and onBindItemViewHolder: 100 is the
        // summary row, 1 a filter row, and 2 a sort row, which is every row of group 1.
        switch (section)
        {
            case 0:
                // 100 is the "multiple selection" row
                if (row == 0 && filterItems.get(100) != null) return 100;
                else return 1;
        }
        return 2;
    }

    @Override
    public int getGroupItemViewType(int group)
    {
        // Always 0, whatever the group.
        return 0;
    }

    @Override
    public int getGroupCount()
    {
        // Group 0 is filtering and group 1 is sorting.
        return 2;
    }

    @Override
    public int getChildCount(int section)
    {
        switch (section)
        {
            case 0:
                return filterItems.size();
            case 1:
                return sortItems.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int position) { return position; }

    @Override
    public long getChildId(int section, int index)
    {
        switch (section)
        {
            case 0:
                // The id is the SparseArray key, so the summary row gets id 100.
                return filterItems.keyAt(index);
            case 1:
                return sortItems.keyAt(index);
        }
        return 0;
    }

    public boolean isHeaderClickable(HeaderHolder h, int group, int x, int y, boolean expand)
    {
        // Only the header view's enabled and clickable state is checked; the other arguments are
        // unused.
        return h.itemView.isEnabled() && h.itemView.isClickable();
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_filter_header, parent, false);
        return new HeaderHolder(view);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView)
    {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that toggleSection can find header rows on screen.
        this.recyclerView = recyclerView;
    }

    public void bindHeaderHolder(HeaderHolder h, final int section, int viewType)
    {
        // Set here so that isHeaderClickable sees the header as clickable.
        h.itemView.setClickable(true);
        h.bindClick(section);
        switch (section)
        {
            case 0: h.nameText.setText(context.getString(R.string.filtering_title)); break;
            case 1: h.nameText.setText(context.getString(R.string.sorting_title)); break;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateChildViewHolder(ViewGroup parent, int type)
    {
        RecyclerView.ViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Sort rows use their own layout; the summary row and filter rows share the filter item
        // layout.
        if (type == 2)
        {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.view_sorting_item, parent, false);
            holder    = new SortItemHolder(view);
        }
        else
        {
            View view = inflater.inflate(R.layout.view_filter_item, parent, false);
            switch (type)
            {
                case 100:
                    holder = new MultipleSelectionHolder(view);
                    break;
                default: // 1
                    holder = new FilterItemHolder(view);
                    break;
            }
        }

        return holder;
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int section, int position, int type)
    {
        // Each cast relies on the holder type that onCreateChildViewHolder chose for this view
        // type.
        switch (type)
        {
            case 2:
                ((SortItemHolder) holder).bind(section, position);
                return;
            case 100:
                ((MultipleSelectionHolder) holder).bind(section, position);
                return;
            default:
                ((FilterItemHolder) holder).bind(section, position);
        }
    }

    public void reloadData()
    {
        // Stored values are read again, but the expanded flags are kept, so each group is refilled
        // in its current state.
        filterState.setSelectionMask(appSettings.getFilterType());
        sortState.setFlags(appSettings.getSortType());
        filterItems.clear();
        sortItems.clear();
        populateFilterItems();
        populateSortItems();
        // Row counts can differ from before, so every row is read again.
        notifyDataSetChanged();
    }

    @Override
    public boolean canCollapse(int group, boolean fromUser)
    {
        // Always false; the sections open and close only through toggleSection.
        return false;
    }

    @Override
    public boolean canExpand(int group, boolean fromUser)
    {
        // Also false for expansion, so the base adapter never opens a group itself.
        return false;
    }

    @Override
    public boolean canToggleGroup(RecyclerView.ViewHolder holder, int group, int x, int y, boolean expand)
    {
        // The cast relies on every header holder coming from onCreateHeaderViewHolder.
        return isHeaderClickable((HeaderHolder) holder, group, x, y, expand);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int group, int viewType)
    {
        bindHeaderHolder((HeaderHolder) holder, group, viewType);
    }

    public void reapplySections()
    {
        // Closes every expanded group, sort first and then filter; each call also scrolls to its
        // group.
        if (sortExpanded)   toggleSection(null, 1);
        if (filterExpanded) toggleSection(null, 0);
    }
}
