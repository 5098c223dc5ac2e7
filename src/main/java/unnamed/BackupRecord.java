/*
 * A Realm model for one backup entry: device id, date, root hash, size, type and account. The
 * public getters and setters go through the realmGet$/realmSet$ pairs that the proxy interface
 * requires, and here those pairs read and write the plain fields. equals treats two records as the
 * same backup when device id, date, hash and type match.
 */
package unnamed;

import io.realm.RealmObject;
import io.realm.com_aldedor_android_keepitcore_model_BackupRealmProxyInterface;

import java.util.Objects;

public class BackupRecord extends RealmObject implements com_aldedor_android_keepitcore_model_BackupRealmProxyInterface{
    private String deviceId;
    private String date;
    private String root;
    private long size;
    private String type;
    private String account;

    public BackupRecord() {
        super();
        // The size is set through the accessor, not the field, so the start value of 0 goes
        // through the same path as later writes.
        this.setSize(0);
    }

    /**
     * Size and account are ignored. Two records whose four key fields match but whose sizes differ
     * are equal. Any object that is not a BackupRecord is compared by RealmObject.equals.
     */
    @Override
    public boolean equals(Object obj) {

        if (obj instanceof BackupRecord) {
            BackupRecord compareObj = (BackupRecord) obj;
            String compareDeviceId = compareObj.getDeviceId();
            String compareDate = compareObj.getDate();
            String compareHash = compareObj.getHash();
            String compareType = compareObj.getType();

            return Objects.equals(this.getDeviceId(), compareDeviceId) && Objects.equals(this.getDate(), compareDate)
                    && Objects.equals(this.getHash(), compareHash) && Objects.equals(this.getType(), compareType);

        }
        return super.equals(obj);

    }



    public String getDate() {
        return realmGet$date();
    }

    public void setDate(String date) {
        realmSet$date(date);
    }

    public String getDeviceId() {
        return realmGet$deviceId();
    }

    public void setDeviceId(String deviceId) {
        realmSet$deviceId(deviceId);
    }

    /**
     * "Hash" and "root" name the same stored value: getHash reads the root field and setHash
     * writes it.
     */
    public String getHash() {
        return realmGet$root();
    }

    public void setHash(String root) {
        realmSet$root(root);
    }

    public long getSize() {
        return realmGet$size();
    }

    public void setSize(long size) {
        realmSet$size(size);
    }

    public String getType() {
        return realmGet$type();
    }

    public void setType(String type) {
        realmSet$type(type);
    }

    /**
     * Stores the state's key string, so getType afterwards returns that key, not the
     * CompletionState itself.
     */
    public void setType(CompletionState state) {
        realmSet$type(state.getKey());
    }

    @Override
    public String realmGet$account() {
        return account;
    }

    @Override
    public String realmGet$date() {
        return date;
    }

    @Override
    public String realmGet$deviceId() {
        return deviceId;
    }

    @Override
    public String realmGet$root() {
        return root;
    }

    @Override
    public long realmGet$size() {
        return size;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$account(String account) {
        this.account = account;
    }

    @Override
    public void realmSet$date(String date) {
        this.date = date;
    }

    @Override
    public void realmSet$deviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    @Override
    public void realmSet$root(String root) {
        this.root = root;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }

    public void setAccount(String account) {
        realmSet$account(account);
    }
}
