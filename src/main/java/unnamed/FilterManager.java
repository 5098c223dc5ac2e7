/*
 * Keeps the set of selected filters, keyed by their index in the R.array.filters string array.
 * Index 0 is the entry that replaces both a full selection and an empty one. selectFilter and
 * deselectFilter edit the set directly. getSelectionMask first normalizes the set and then packs
 * the keys into bits, and setSelectionMask unpacks a mask back into the set. The filter names are
 * loaded once, from the context given to the first getInstance call.
 */
package unnamed;

import android.content.Context;
import android.util.SparseArray;

import com.aldedor.android.R;

public class FilterManager {
    private SparseArray<String> filterNames;
    private SparseArray<String> selectedFilters = new SparseArray<>();
    private static FilterManager instance;

    private FilterManager(Context context) {
        filterNames = new SparseArray<>();
        String[] filterNameArray = context.getResources().getStringArray(R.array.filters);

        for (int i = 0; i < filterNameArray.length; i++) {
            filterNames.put(i, filterNameArray[i]);
        }
    }

    public static FilterManager getInstance(Context context) {
        if (instance == null) {
            instance = new FilterManager(context);
        }
        return instance;
    }


    /**
     * With four names, the selections go like this: {1,2,3} becomes {0}, {0,2} becomes {2}, {}
     * becomes {0}, and {1} stays {1}. The "all selected" test only counts when index 0 is absent
     * and every other index is present.
     */
    private void normalizeSelection() {
        if ((selectedFilters.get(0) == null && selectedFilters.size() == filterNames.size() - 1)) {
            // If all are selected, remove all except 0 that is added below
            selectedFilters.clear();
        } else if (selectedFilters.get(0) != null && selectedFilters.size() > 1) {
            // Remove 1st element if other selected
            selectedFilters.remove(0);
            return;
        } else if (selectedFilters.size() != 0) {
            return;
        }
        // Add 1st element if nothing selected
        selectedFilters.put(0, filterNames.get(0));
    }

    /**
     * Returns false, and changes nothing, if the index is already selected.
     */
    public boolean selectFilter(int selectedFilter) {
        if (selectedFilters.get(selectedFilter) == null) {
            selectedFilters.put(selectedFilter, filterNames.get(selectedFilter));
            return true;
        } else {
            return false;
        }
    }

    public SparseArray getSelectedFilters() {
        return selectedFilters;
    }


    public SparseArray getFilterNames() {
        return this.filterNames;
    }


    /**
     * Changes the selection through normalizeSelection before reading it. Example: {1,3} gives
     * 0b1010, which is 10, and an empty selection gives {0}, which is 1.
     */
    public int getSelectionMask() {
        normalizeSelection();
        int mask = 0;
        for (int i = 0; i < getSelectedFilters().size(); i++) {
            mask = mask | 1 << (getSelectedFilters().keyAt(i));
        }
        return mask;
    }

    public boolean isSelected(int selectedFilter) {
        return selectedFilters.get(selectedFilter) != null;
    }

    public boolean deselectFilter(int selectedFilter) {
        if (selectedFilters.get(selectedFilter) != null) {
            selectedFilters.remove(selectedFilter);
            return true;
        } else {
            return false;
        }
    }


    /**
     * A mask of 0 selects only index 0. Bits at or above the number of filters are ignored. No
     * normalization happens here, so a mask such as 0b101 keeps both 0 and 2 until the next
     * getSelectionMask call.
     */
    public void setSelectionMask(int mask) {
        selectedFilters.clear();
        if (mask == 0) {
            selectedFilters.put(0, filterNames.get(0));
            return;
        }
        for (int i = 0; i < getFilterNames().size(); i++) {
            int validation = 1 << i;
            if ((validation & mask) > 0) {
                selectedFilters.put(i, filterNames.get(i));
            }
        }
    }
}
