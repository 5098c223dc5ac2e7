package io.realm.internal;

/** Stand-in for Realm's internal type: the in-memory store keeps objects, not rows. */
public interface Row {
}
