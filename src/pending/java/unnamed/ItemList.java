package unnamed;

import java.util.ArrayList;
import java.util.List;

class ItemList extends AbstractItemList {

    private List items = new ArrayList<>();

    /**
     * Returns the live list, so callers' changes alter this instance.
     */
    List getItems() {
        return items;
    }
}
