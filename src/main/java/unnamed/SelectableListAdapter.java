/*
 * A BrowsingAdapter fixed in grid mode; submitItems passes each new list on with that mode.
 */
package unnamed;

import android.content.Context;

import java.util.List;

public class SelectableListAdapter extends BrowsingAdapter {
    public SelectableListAdapter(Context context) {
        super(context);
        this.gridMode = true;
    }

    public void submitItems(List items) {
        super.updateItems(items, gridMode);
    }
}
