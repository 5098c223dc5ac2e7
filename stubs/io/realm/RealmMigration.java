package io.realm;

/** Stand-in for Realm's migration hook; the in-memory stores start at the current schema, so it is never run. */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
