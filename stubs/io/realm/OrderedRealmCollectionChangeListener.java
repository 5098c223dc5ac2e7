package io.realm;

/** Stand-in for Realm's listener of results with the change set since the last call. */
public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
