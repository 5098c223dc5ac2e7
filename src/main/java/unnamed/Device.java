/*
 * A Realm-stored backup device, keyed by guid. It holds identity and display strings and an
 * ordered list of backup records. The icon never becomes null through the constructor or setIcon,
 * both of which fall back to the pc icon name. The add methods skip records already in the list,
 * and getBackupLatest treats index 0 as the newest.
 */
package unnamed;

import androidx.annotation.Nullable;

import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

public class Device extends RealmObject {
    /**
     * Being static, this constant is never a stored column.
     */
    public @Ignore static final String SystemDriveName = "Shared Files";

    private @PrimaryKey String guid;
    private String systemUuid;
    private String health;
    private String icon;
    private String name;
    private String type;
    private String subType;

    private RealmList<BackupRecord> backups;

    public Device() {
        setIcon(DeviceIconType.pc.name());
    }

    //region Getters & Setters
    public RealmList<BackupRecord> getBackups() {
        return backups;
    }

    public void setBackups(RealmList<BackupRecord> backups) {
        this.backups = backups;
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getHealth() {
        return health;
    }

    public void setHealth(String health) {
        this.health = health;
    }

    public String getIcon() {
        return icon;
    }

    /**
     * Null maps to the pc icon name, so callers never get a null icon from a value set here.
     */
    public void setIcon(String icon) {
        if(icon == null)
            this.icon = DeviceIconType.pc.name();
        else
            this.icon = icon;
    }

    public String getName() {
        return name;
    }
    public String getMaskedName() {
        // A null name is returned as null instead of being passed to the masker.
        return getName() == null ? name : NameMasker.maskName(getName());
    }
    public void setName(String name) {
        this.name = name;
    }

    public String getSystemUuid() {
        return systemUuid;
    }

    public void setSystemUuid(String systemUuid) {
        this.systemUuid = systemUuid;
    }

    /**
     * The enum overloads store the type's key string, so the field always holds a string whichever
     * overload is used.
     */
    public void setType(ServiceType type) {
        this.type = type.getKey();
    }
    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }

    public void setSubType(AccountProvider subType) {
        this.subType = subType.getKey();
    }
    public void setSubType(String subType) {
        this.subType = subType;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Creates the list on first use and appends at the end. A record the list already contains is
     * ignored.
     */
    public void addBackup(BackupRecord backup) {
        if(this.backups == null) {
            this.backups = new RealmList<>();
        } else {
            if(this.backups.contains(backup)) {
                return;
            }
        }

        this.backups.add(backup);
    }

    public void addBackupLatest(BackupRecord backup) {
        if(this.backups == null) {
            this.backups = new RealmList<>();
        } else {
            if(this.backups.contains(backup)) {
                return;
            }
        }

        // Inserting at index 0 makes this record the one getBackupLatest returns next.
        this.backups.add(0,backup);
    }

    @Nullable
    public BackupRecord getBackupLatest() {
        // Returns the list's first record, which is the newest only if records were added through
        // addBackupLatest.
        if(this.backups != null && this.backups.size() > 0) {
            return this.backups.get(0);
        }

        return null;
    }

    //endregion

}
