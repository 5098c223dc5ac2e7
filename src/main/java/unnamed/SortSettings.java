/*
 * Keeps one process-wide sort choice: a field index (default 1) and a reversed flag, plus the
 * labels from R.array.sorting keyed by their position. buildSortPair turns the choice into Realm
 * field names and directions, and getFlags and setFlags pack it into one int. Only the first
 * getInstance call reads the context; later calls return the same object.
 */
package unnamed;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.aldedor.android.R;

import io.realm.Sort;

public class SortSettings {

    private SparseArray options;
    private int sortField = 1;
    private boolean reversed = false;
    private static SortSettings instance;

    public static SortSettings getInstance(Context context) {
        if(instance == null) {
            instance = new SortSettings(context);
        }

        return instance;
    }

    private SortSettings(Context context) {
        options = new SparseArray();
        String[] sortOptions = context.getResources().getStringArray(R.array.sorting);
        for (int i = 0; i < sortOptions.length; ++i) {
            options.put(i, sortOptions[i]);
        }
    }

    public int getSortField() {
        return sortField;
    }

    public Pair buildSortPair() {
        // isFolder is always DESCENDING; only the second field follows reversed. For example,
        // field 2 reversed gives ([isFolder, size], [DESCENDING, DESCENDING]).
        Sort sortOrder[] = new Sort[]{ Sort.DESCENDING, !isReversed() ? Sort.ASCENDING : Sort.DESCENDING };
        String[] sortFields = new String[]{ "isFolder", null };

        switch (getSortField()) {
            case 0:
                sortFields[1] = "updated";
                break;
            case 2:
                sortFields[1] = "size";
                break;
            case 1:
            default:
                sortFields[1] = "name";
                break;
        }
        return new Pair<String[], Sort[]>(sortFields, sortOrder);
    }

    public SparseArray getOptions() {
        return options;
    }

    // Bit 15 marks the reversed order, the lower bits the selected sort field
    public int getFlags() {
        int flags = 0;
        // Example: field 2 reversed gives 4 | 32768 = 32772.
        flags |= 1 << sortField;

        if (reversed) {
            flags |= 1 << 15;
        }
        return flags;
    }

    public boolean isReversed() {
        return reversed;
    }

    public boolean matchesSortField(int field) {
        return sortField == field;
    }

    public void setFlags(int flags) {
        // Bits 0 to 14 are scanned upward, so the highest set bit becomes sortField, and sortField
        // is left unchanged if none is set. Bit 15 always overwrites reversed. setFlags(32772)
        // restores field 2, reversed.
        for(int i = 0; i < 16; ++i) {
            int mask = 1 << i;

            if (i == 15) {
                reversed = (flags & mask) > 0;
                break;
            }
            if ( (flags & mask) > 0) {
                sortField = i;
            }

        }
    }

    public void setReversed(boolean reversed) {
        this.reversed = reversed;
    }

    public void setSortField(int field) {
        sortField = field;
    }
}
