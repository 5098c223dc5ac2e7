/*
 * Only the two constants, without the getValue() of Realm's Sort.
 */
package io.realm;

/** Stand-in for Realm's sort order. */
public enum Sort {
    ASCENDING,
    DESCENDING
}
