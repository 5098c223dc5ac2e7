package io.realm;

/** Stand-in for Realm's listener of an object or results; called on the registering thread's looper. */
public interface RealmChangeListener<T> {
    void onChange(T t);
}
