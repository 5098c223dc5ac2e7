package io.realm.internal;

/** Stand-in for Realm's internal type: an empty schema handle handed to the generated proxies. */
public class OsSchemaInfo {
}
