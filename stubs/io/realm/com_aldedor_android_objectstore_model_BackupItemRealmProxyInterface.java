package io.realm;

/** Stand-in for Realm's generated accessor interface of the BackupItem model. */
public interface com_aldedor_android_objectstore_model_BackupItemRealmProxyInterface {
    RealmList realmGet$hashSequence();

    void realmSet$hashSequence(RealmList value);

    String realmGet$uri();

    void realmSet$uri(String value);

    String realmGet$name();

    void realmSet$name(String value);

    String realmGet$path();

    void realmSet$path(String value);

    boolean realmGet$isDeleted();

    void realmSet$isDeleted(boolean value);

    String realmGet$mimeType();

    void realmSet$mimeType(String value);

    boolean realmGet$isUploaded();

    void realmSet$isUploaded(boolean value);

    boolean realmGet$isSdCard();

    void realmSet$isSdCard(boolean value);

    long realmGet$aTime();

    void realmSet$aTime(long value);

    long realmGet$mTime();

    void realmSet$mTime(long value);

    long realmGet$size();

    void realmSet$size(long value);
}
