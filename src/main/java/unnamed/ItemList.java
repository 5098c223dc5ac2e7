/*
 * Holds two mutable lists, items and addresses, exposed through getters; only addresses can be
 * replaced, through a package-private setter.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

class ItemList extends AbstractItemList {

    private List items = new ArrayList<>();
    private List<FieldEntry> addresses = new ArrayList<>();

    public List<MultipartParams> getItems() {
        return items;
    }

    public List<FieldEntry> getAddresses() {
        return addresses;
    }

    void setAddresses(List<FieldEntry> addresses) {
        this.addresses = addresses;
    }
}
