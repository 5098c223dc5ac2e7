package io.realm;

/** Stand-in for Realm's field attributes, used by schema migrations. */
public enum FieldAttribute {
    INDEXED,
    PRIMARY_KEY,
    REQUIRED
}
