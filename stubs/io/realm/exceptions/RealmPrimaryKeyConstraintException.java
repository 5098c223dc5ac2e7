package io.realm.exceptions;

/** Stand-in for Realm's exception: thrown by the in-memory store when a primary key is already taken. */
public class RealmPrimaryKeyConstraintException extends RealmException {
    public RealmPrimaryKeyConstraintException(String detailMessage) {
        super(detailMessage);
    }
}
