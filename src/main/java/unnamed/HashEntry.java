/*
 * A single string field that Realm reads and writes through realmGet$oHash and realmSet$oHash;
 * both accessors touch only that field.
 */
package unnamed;

import io.realm.RealmObject;
import io.realm.com_aldedor_android_objectstore_model_HashEntryRealmProxyInterface;

/**
 * Realm model of one hash of a backed-up file, held in BackupItem's hash sequence. No primary key: the same
 * hash may appear in many items' lists.
 */
public class HashEntry extends RealmObject implements com_aldedor_android_objectstore_model_HashEntryRealmProxyInterface {
    /**
     * Null until set, and nothing here checks its form.
     */
    public String oHash;

    public HashEntry() {
    }

    @Override
    public String realmGet$oHash() {
        return this.oHash;
    }

    @Override
    public void realmSet$oHash(String oHash) {
        this.oHash = oHash;
    }
}
