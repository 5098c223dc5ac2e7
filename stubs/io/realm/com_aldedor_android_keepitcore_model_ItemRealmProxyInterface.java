package io.realm;

import unnamed.MailItem;

/** Stand-in for Realm's generated accessor interface of the MailItem model ("Item" in the schema). */
public interface com_aldedor_android_keepitcore_model_ItemRealmProxyInterface {
    String realmGet$deviceId();

    void realmSet$deviceId(String value);

    boolean realmGet$isFavorite();

    void realmSet$isFavorite(boolean value);

    boolean realmGet$isFolder();

    void realmSet$isFolder(boolean value);

    RealmList<MailItem> realmGet$items();

    void realmSet$items(RealmList<MailItem> value);

    String realmGet$mimeType();

    void realmSet$mimeType(String value);

    String realmGet$name();

    void realmSet$name(String value);

    MailItem realmGet$parent();

    void realmSet$parent(MailItem value);

    String realmGet$parentPath();

    void realmSet$parentPath(String value);

    String realmGet$path();

    void realmSet$path(String value);

    boolean realmGet$rtbf();

    void realmSet$rtbf(boolean value);

    long realmGet$size();

    void realmSet$size(long value);

    String realmGet$snapshotHash();

    void realmSet$snapshotHash(String value);

    String realmGet$title();

    void realmSet$title(String value);

    String realmGet$updated();

    void realmSet$updated(String value);

    String realmGet$url();

    void realmSet$url(String value);
}
