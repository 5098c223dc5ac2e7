package io.realm;

/** Stand-in for Realm's schema-level access used by migrations. */
public class DynamicRealm {
    private final RealmSchema schema = new RealmSchema(null);

    public RealmSchema getSchema() {
        return schema;
    }
}
