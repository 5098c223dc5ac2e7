package io.realm.internal;

/** Stand-in for Realm's internal type: an empty per-class schema handle. */
public class OsObjectSchemaInfo {
}
