/*
 * Realm model for a saved favourite, holding a device id, a snapshot hash and a path, and keyed by
 * label.
 */
package unnamed;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class Favourite extends RealmObject {
    private String deviceId;
    /**
     * label is the Realm primary key, so no two stored favourites can share a label.
     */
    @PrimaryKey
    private String label;



    private String snapshotHash;
    private String path;

    /**
     * Realm requires a public no-argument constructor on model classes.
     */
    public Favourite() {
        super();
    }


    public String getDeviceId() {
        return deviceId;
    }

    public String getLabel() {
        return label;
    }

    public String getPath() {
        return path;
    }


    public String getSnapshotHash() {
        return snapshotHash;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setSnapshotHash(String snapshotHash) {
        this.snapshotHash = snapshotHash;
    }

}
