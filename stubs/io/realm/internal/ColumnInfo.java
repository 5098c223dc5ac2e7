package io.realm.internal;

/** Stand-in for Realm's internal type: the in-memory store reads fields by name, so it holds no columns. */
public abstract class ColumnInfo {
}
