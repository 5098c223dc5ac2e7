/*
 * Represents a file or folder entry stored in Realm that can also be passed between Android
 * components as a Parcelable. Children sit in a RealmList, and each item keeps a link to its
 * parent. Parcelling writes the whole subtree below an item, but each parent above it only as a
 * shallow copy without its children. Favourite state is looked up in the separate Favourite table
 * and then written back to the stored item with the same path, deviceId and snapshotHash.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import io.realm.Realm;
import io.realm.RealmList;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.com_aldedor_android_keepitcore_model_ItemRealmProxyInterface;
import io.realm.internal.RealmObjectProxy;

import java.util.ArrayList;

public class MailItem extends RealmObject implements Parcelable, com_aldedor_android_keepitcore_model_ItemRealmProxyInterface {

    private String deviceId;
    private boolean isFavorite;
    private boolean isFolder;
    private RealmList<MailItem> items;
    private String mimeType;
    private String name;
    private MailItem parent;
    private String parentPath;
    private String path;
    private boolean rtbf;
    private long size;
    private String snapshotHash;
    private String title;
    private String updated;
    private String url;
    /**
     * Kept in memory only: Realm ignores this field and it is not parcelled, so both flags start
     * false after unparcelling.
     */
    @Ignore
    public boolean deleted;
    @Ignore
    public boolean system;

    /** A writeToParcel flag of this class: the item is written as a parent, without its children. */
    private static final int WRITE_WITHOUT_CHILDREN = 0x10000;

    /**
     * Reads the fields in exactly the order writeToParcel writes them, so a change to one side
     * must be made on the other too. isFavorite is not in the parcel and stays false.
     */
    protected MailItem(Parcel parcel) {
        // Realm proxy subclasses get their object context injected here, before any setter below
        // runs; for a plain instance the check fails and nothing happens.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        deleted = false;
        system = false;
        // These defaults come first. Size and mime type are then overwritten from the parcel,
        // while the favourite flag stays false.
        setSize(0);
        setMimeType("*/*");
        setIsFavorite(false);
        setName(parcel.readString());
        setTitle(parcel.readString());
        setPath(parcel.readString());
        setParentPath(parcel.readString());
        setSize(parcel.readLong());
        setUpdated(parcel.readString());
        setFolder(parcel.readByte() != 0);
        setRtbf(parcel.readByte() != 0);
        setUrl(parcel.readString());
        setMimeType(parcel.readString());
        // The parent was written with WRITE_WITHOUT_CHILDREN, so the rebuilt parent has an empty
        // items list. It is a separate object, not the item whose list holds this one.
        setParent(parcel.readParcelable(MailItem.class.getClassLoader()));
        setItems(new RealmList<>());
        ArrayList values = parcel.createTypedArrayList(CREATOR);
        // A list written as null comes back as null, leaving items as the empty list created just
        // above.
        if (values != null) getItems().addAll(values);
        setDeviceId(parcel.readString());
        setSnapshotHash(parcel.readString());
    }

    /**
     * Uses the same defaults as the parcel constructor. items stays null here until setItems,
     * addItem or addItems creates it.
     */
    public MailItem() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
        deleted = false;
        system = false;
        setSize(0);
        setMimeType("*/*");
        setIsFavorite(false);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(getName());
        parcel.writeString(getTitle());
        parcel.writeString(getPath());
        parcel.writeString(getParentPath());
        parcel.writeLong(getSize());
        parcel.writeString(getUpdated());
        // Each boolean is written as one byte, 1 or 0; the reader treats any nonzero byte as true.
        parcel.writeByte((byte) (this.isFolder() ? 1 : 0));
        parcel.writeByte((byte) (this.isRtbf() ? 1 : 0));
        parcel.writeString(getUrl());
        parcel.writeString(getMimeType());
        // The parent is written without its children, which hold this item and would write it
        // again without end.
        parcel.writeParcelable(getParent(), flags | WRITE_WITHOUT_CHILDREN);
        // When the flag is clear, the full child list is written. Parcel.writeTypedList gives each
        // child flags 0, so the whole subtree below follows. When the flag is set, as for a
        // parent, null is written instead. Example: a folder with two files writes both files, and
        // each file's parent entry is the folder again, this time without its files.
        parcel.writeTypedList((flags & WRITE_WITHOUT_CHILDREN) == 0 ? getItems() : null);
        parcel.writeString(getDeviceId());
        parcel.writeString(getSnapshotHash());
    }

    @Override
    public int describeContents() {
        // No file descriptors are written into the parcel.
        return 0;
    }

    public void setTitle(String title) {
        this.realmSet$title(title);
    }

    public void setPath(String path) {
        this.realmSet$path(path);
    }

    public void setParentPath(String parentPath) {
        this.realmSet$parentPath(parentPath);
    }

    public void setName(String name) {
        this.realmSet$name(name);
    }

    public void setSize(long size) {
        this.realmSet$size(size);
    }

    public void setParent(MailItem parent) {
        this.realmSet$parent(parent);
    }

    /**
     * Copies the given elements into the item's own list, creating that list if it is absent and
     * clearing it otherwise. Passing getItems() itself therefore ends with an empty list, since
     * the list is cleared before the copy.
     */
    public void setItems(RealmList<MailItem> items) {
        if (this.realmGet$items() == null) {
            this.realmSet$items(new RealmList());
        } else {
            this.realmGet$items().clear();
        }

        this.realmGet$items().addAll(items);
    }

    /**
     * Creates the list on first use, because an item made with the no-argument constructor starts
     * without one.
     */
    public void addItem(MailItem item) {
        if (this.realmGet$items() == null) {
            this.realmSet$items(new RealmList());
        }

        this.realmGet$items().add(item);
    }

    public void addItems(RealmList<MailItem> items) {
        if (this.realmGet$items() == null) {
            this.realmSet$items(new RealmList());
        }

        this.realmGet$items().addAll(items);
    }

    public void setFolder(boolean folder) {
        this.realmSet$isFolder(folder);
    }

    public void setMimeType(String type) {
        this.realmSet$mimeType(type);
    }

    public void setDeviceId(String deviceId) {
        this.realmSet$deviceId(deviceId);
    }

    public void setRtbf(boolean rtbf) {
        this.realmSet$rtbf(rtbf);
    }

    public void setIsFavorite(boolean favorite) {
        this.realmSet$isFavorite(favorite);
    }

    public void setUpdated(String updated) {
        this.realmSet$updated(updated);
    }

    public void setSnapshotHash(String hash) {
        this.realmSet$snapshotHash(hash);
    }

    public String getName() {
        return this.realmGet$name();
    }

    public String getTitle() {
        return this.realmGet$title();
    }

    public String getPath() {
        return this.realmGet$path();
    }

    public String getParentPath() {
        return this.realmGet$parentPath();
    }

    public long getSize() {
        return this.realmGet$size();
    }

    public boolean isFolder() {
        return this.realmGet$isFolder();
    }

    public MailItem getParent() {
        return this.realmGet$parent();
    }

    public RealmList<MailItem> getItems() {
        return this.realmGet$items();
    }

    public String getMimeType() {
        return this.realmGet$mimeType();
    }

    public String getDeviceId() {
        return this.realmGet$deviceId();
    }

    public boolean isRtbf() {
        return this.realmGet$rtbf();
    }

    public boolean isFavorite() {
        return this.realmGet$isFavorite();
    }

    public String getUpdated() {
        return this.realmGet$updated();
    }

    public String getSnapshotHash() {
        return this.realmGet$snapshotHash();
    }

    /**
     * Opens a Realm with the application configuration and matches path and deviceId. A Favourite
     * with a null snapshotHash matches any snapshot. Returns a copy that outlives the Realm, or
     * null when none matches.
     */
    public Favourite getFavourite() {
        // try-with-resources closes this Realm on return, and also when the query throws.
        try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
            Favourite favourite = realm.where(Favourite.class)
                    .equalTo("path", getPath())
                    .equalTo("deviceId", getDeviceId())
                    .beginGroup()
                    .equalTo("snapshotHash", getSnapshotHash())
                    .or()
                    .isNull("snapshotHash")
                    .endGroup()
                    .findFirst();
            return favourite == null ? null : realm.copyFromRealm(favourite);
        }
    }

    /**
     * Brings the favourite flag in line with the Favourite table. The stored MailItem with the
     * same path, deviceId and snapshotHash is updated inside a transaction, and an item that is
     * not stored also updates its own flag.
     */
    public void checkIsFavorite() {
        try (Realm realm = Realm.getInstance(KeepitBaseApplication.createRealmConfiguration())) {
            Favourite f = getFavourite();
            // True when the flag and the lookup disagree. Example: isFavorite() is false and a
            // Favourite is found, so true == true and the item is set to true. A true flag with no
            // Favourite found also enters and sets false. When the two agree, nothing is written.
            if (!isFavorite() == (f != null)) {
                // The key values are copied out first so that the transaction finds the stored row
                // by key rather than writing to this object.
                final String path = getPath();
                final String deviceId = getDeviceId();
                final String snapshotHash = getSnapshotHash();
                final boolean isFavorite = f != null;
                // An item that is not stored (file stream, search) carries the flag itself.
                if (!isManaged()) setIsFavorite(isFavorite);
                realm.executeTransaction((bgRealm) -> setFavoriteByKey(path, deviceId, snapshotHash,
                        isFavorite, bgRealm));
            }
        }
    }

    /**
     * Must run inside a write transaction on realm, as checkIsFavorite does. snapshotHash is
     * matched exactly, unlike getFavourite, which also accepts a null hash. Only the first match
     * changes, and with no match nothing is written.
     */
    private static void setFavoriteByKey(final String path,
                                         final String deviceId,
                                         final String snapshotHash,
                                         final boolean isFavorite,
                                         final Realm realm) {
        MailItem item = realm.where(MailItem.class)
                .equalTo("path", path)
                .equalTo("deviceId", deviceId)
                .equalTo("snapshotHash", snapshotHash)
                .findFirst();
        if (item != null) item.setIsFavorite(isFavorite);
    }

    /**
     * Joins the url, the document category code for the mime type and urlParams.getValue() with
     * colons. A null url gives an empty string, so the result then starts with a colon.
     */
    public String getThumbnailUrl(UrlParams urlParams) {
        return new StringBuilder(getUrl())
                .append(":")
                .append(FileTypes.getDocumentCategory(getMimeType()).getCode())
                .append(":")
                .append(urlParams.getValue())
                .toString();
    }

    public String getUrl() {
        return realmGet$url() == null ? "" : realmGet$url();
    }

    public void setUrl(String url) {
        this.realmSet$url(url);
    }

    /**
     * These accessors belong to the Realm proxy interface. On this class they read and write the
     * fields directly. The public getters and setters above go through them so that a Realm proxy
     * subclass can send them to the database instead.
     */
    @Override
    public String realmGet$deviceId() {
        return this.deviceId;
    }

    @Override
    public boolean realmGet$isFavorite() {
        return this.isFavorite;
    }

    @Override
    public boolean realmGet$isFolder() {
        return this.isFolder;
    }

    @Override
    public RealmList realmGet$items() {
        return this.items;
    }

    @Override
    public String realmGet$mimeType() {
        return this.mimeType;
    }

    @Override
    public String realmGet$name() {
        return this.name;
    }

    @Override
    public MailItem realmGet$parent() {
        return this.parent;
    }

    @Override
    public String realmGet$parentPath() {
        return this.parentPath;
    }

    @Override
    public String realmGet$path() {
        return this.path;
    }

    @Override
    public boolean realmGet$rtbf() {
        return this.rtbf;
    }

    @Override
    public long realmGet$size() {
        return this.size;
    }

    @Override
    public String realmGet$snapshotHash() {
        return this.snapshotHash;
    }

    @Override
    public String realmGet$title() {
        return this.title;
    }

    @Override
    public String realmGet$updated() {
        return this.updated;
    }

    @Override
    public String realmGet$url() {
        return this.url;
    }

    @Override
    public void realmSet$deviceId(String v) {
        this.deviceId = v;
    }

    @Override
    public void realmSet$isFavorite(boolean v) {
        this.isFavorite = v;
    }

    @Override
    public void realmSet$isFolder(boolean v) {
        this.isFolder = v;
    }

    @Override
    public void realmSet$items(RealmList v) {
        this.items = v;
    }

    @Override
    public void realmSet$mimeType(String v) {
        this.mimeType = v;
    }

    @Override
    public void realmSet$name(String v) {
        this.name = v;
    }

    @Override
    public void realmSet$parent(MailItem v) {
        this.parent = v;
    }

    @Override
    public void realmSet$parentPath(String v) {
        this.parentPath = v;
    }

    @Override
    public void realmSet$path(String v) {
        this.path = v;
    }

    @Override
    public void realmSet$rtbf(boolean v) {
        this.rtbf = v;
    }

    @Override
    public void realmSet$size(long v) {
        this.size = v;
    }

    @Override
    public void realmSet$snapshotHash(String v) {
        this.snapshotHash = v;
    }

    @Override
    public void realmSet$title(String v) {
        this.title = v;
    }

    @Override
    public void realmSet$updated(String v) {
        this.updated = v;
    }

    @Override
    public void realmSet$url(String v) {
        this.url = v;
    }

    /**
     * Each createFromParcel call builds a new item that Realm does not manage. The parcel
     * constructor also uses this creator for the child list.
     */
    public static final Creator<MailItem> CREATOR = new Creator<MailItem>() {
        public MailItem createFromParcel(Parcel parcel) {
            return new MailItem(parcel);
        }

        public MailItem[] newArray(int size) {
            return new MailItem[size];
        }
    };
}
