package io.realm;

/** Stand-in for Realm's marker interface of model classes (the library needs native code). */
public interface RealmModel {
}
