package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

abstract class AbstractItemList implements BackupMessage {

    private HashMap<String, String> properties = new HashMap<>();
    private List items = new ArrayList();

    @Override
    public HashMap<String, String> getProperties() {
        return properties;
    }

    @Override
    public boolean isSms() {
        // Decided by runtime type: only FolderItem instances are SMS, and everything else
        // counts as an MMS.
        return this instanceof FolderItem;
    }

    @Override
    public List getItems() {
        return items;
    }

    @Override
    public boolean isMms() {
        return !isSms();
    }

    /**
     * Replaces the list reference. If null is passed, getItems returns null.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * An SMS has no address list; ItemList overrides this for an MMS.
     */
    @Override
    public List<FieldEntry> getAddresses() {
        return new ArrayList<>();
    }

}
