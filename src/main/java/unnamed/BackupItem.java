/*
 * Stores one backed-up item as a Realm object: its uri, path, name, MIME type, deleted, uploaded
 * and SD card flags, access and modification times, size, and a list of HashEntry values. Hashes
 * change only through addHash, which appends, and updateHashList, which replaces the whole list
 * with one entry. Each of them opens a Realm from BackupConfig and changes the list inside a
 * transaction. The realmGet$/realmSet$ pairs implement the Realm proxy interface by reading and
 * writing the public fields directly.
 */
package unnamed;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.com_aldedor_android_objectstore_model_BackupItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

public class BackupItem extends RealmObject implements com_aldedor_android_objectstore_model_BackupItemRealmProxyInterface {
    public String uri;

    public String name;
    public String path;
    public boolean isDeleted;
    public String mimeType;

    public boolean isUploaded;
    public boolean isSdCard;
    public long aTime;
    public long mTime;
    public long size;
    public RealmList<HashEntry> hashSequence;

    public BackupItem() {
        // proxies created by Realm need their object context injected
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    /**
     * Leaves the list holding only the given entry; for a list of [h1, h2] the result is [entry].
     * When the list is null nothing happens, so a first hash has to go through addHash instead.
     */
    public void updateHashList(HashEntry entry) {
        if (this.realmGet$hashSequence() != null) {
            try (Realm realm = Realm.getInstance(BackupConfig.getRealmConfiguration())) {
                realm.executeTransaction(r -> {
                    replaceHashInTransaction(entry, r);
                });
            }
        }
    }

    /**
     * Runs inside executeTransaction; the realm argument is not used and the list is changed
     * through this object.
     */
    private void replaceHashInTransaction(HashEntry entry, Realm realm) {
        this.realmGet$hashSequence().clear();
        this.realmGet$hashSequence().add(entry);
    }

    private void appendHashInTransaction(HashEntry entry, Realm realm) {
        this.realmGet$hashSequence().add(entry);
    }

    /**
     * Appends the entry and keeps any earlier hashes; for [h1] the result is [h1, entry].
     */
    public void addHash(HashEntry entry){

        // A missing list is replaced by a new RealmList before the transaction, so the append
        // below never sees null.
        if (this.realmGet$hashSequence() == null) {
            this.realmSet$hashSequence(new RealmList<>());
        }

        try (Realm realm = Realm.getInstance(BackupConfig.getRealmConfiguration())) {

            realm.executeTransaction(r -> {
                appendHashInTransaction(entry, r);
            });
        }
    }

    /**
     * Adds a separator only when the path is not the root; path "/" with name "a.xml" gives
     * "/a.xml", and path "/sms" gives "/sms/a.xml". Path must not be null.
     */
    public String getFullPath() {
        return this.realmGet$path() + (this.realmGet$path().equals("/") ? this.realmGet$name() : "/" + this.realmGet$name());
    }

    /**
     * Each accessor below maps one-to-one onto the field of the same name, with no checks or
     * conversion.
     */
    @Override
    public RealmList realmGet$hashSequence() {
        return this.hashSequence;
    }

    @Override
    public void realmSet$hashSequence(RealmList hashSequence) {
        this.hashSequence = hashSequence;
    }

    @Override
    public String realmGet$uri() {
        return this.uri;
    }

    @Override
    public void realmSet$uri(String uri) {
        this.uri = uri;
    }

    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public String realmGet$path() {
        return this.path;
    }

    @Override
    public void realmSet$path(String path) {
        this.path = path;
    }

    @Override
    public boolean realmGet$isDeleted() {
        return this.isDeleted;
    }

    @Override
    public void realmSet$isDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    @Override
    public String realmGet$mimeType() {
        return this.mimeType;
    }

    @Override
    public void realmSet$mimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    @Override
    public boolean realmGet$isUploaded() {
        return this.isUploaded;
    }

    @Override
    public void realmSet$isUploaded(boolean isUploaded) {
        this.isUploaded = isUploaded;
    }

    @Override
    public boolean realmGet$isSdCard() {
        return this.isSdCard;
    }

    @Override
    public void realmSet$isSdCard(boolean isSdCard) {
        this.isSdCard = isSdCard;
    }

    @Override
    public long realmGet$aTime() {
        return this.aTime;
    }

    @Override
    public void realmSet$aTime(long aTime) {
        this.aTime = aTime;
    }

    @Override
    public long realmGet$mTime() {
        return this.mTime;
    }

    @Override
    public void realmSet$mTime(long mTime) {
        this.mTime = mTime;
    }

    @Override
    public long realmGet$size() {
        return this.size;
    }

    @Override
    public void realmSet$size(long size) {
        this.size = size;
    }
}
