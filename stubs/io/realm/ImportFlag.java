package io.realm;

/** Stand-in for Realm's import flags; the in-memory store copies every field either way. */
public enum ImportFlag {
    CHECK_SAME_VALUES_BEFORE_SET
}
