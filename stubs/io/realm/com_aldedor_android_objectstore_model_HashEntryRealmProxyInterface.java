package io.realm;

/** Stand-in for Realm's generated accessor interface of the HashEntry model. */
public interface com_aldedor_android_objectstore_model_HashEntryRealmProxyInterface {
    String realmGet$oHash();

    void realmSet$oHash(String value);
}
