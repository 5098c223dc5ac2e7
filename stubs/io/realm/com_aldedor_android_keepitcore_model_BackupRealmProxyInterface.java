package io.realm;

/** Stand-in for Realm's generated accessor interface of the BackupRecord model. */
public interface com_aldedor_android_keepitcore_model_BackupRealmProxyInterface {
    String realmGet$account();

    String realmGet$date();

    String realmGet$deviceId();

    String realmGet$root();

    long realmGet$size();

    String realmGet$type();

    void realmSet$account(String value);

    void realmSet$date(String value);

    void realmSet$deviceId(String value);

    void realmSet$root(String value);

    void realmSet$size(long value);

    void realmSet$type(String value);
}
