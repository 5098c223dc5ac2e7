package io.realm;

import java.util.Collections;

/**
 * Stand-in for Realm's base of model classes (the library needs native code). A managed object is the
 * instance held by an in-memory store, so its setters write straight into the store.
 */
public abstract class RealmObject implements RealmModel {
    /** The store holding this object; null while unmanaged. */
    transient Store realmStore;
    /** Set once the object is deleted, and on the placeholder of a findFirstAsync that found nothing. */
    transient boolean realmInvalid;
    transient Store.ObjectWatch realmWatch;

    public boolean isManaged() {
        return realmStore != null;
    }

    public final boolean isValid() {
        return realmStore == null || !realmInvalid;
    }

    public final void deleteFromRealm() {
        if (realmStore == null) {
            throw new IllegalArgumentException("Object not managed by Realm, so it cannot be removed.");
        }
        if (realmInvalid) {
            throw new IllegalStateException("Object is no longer valid to operate on. Was it deleted by another thread?");
        }
        realmStore.delete(Collections.singletonList(this));
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        // No looper check here; Realm throws IllegalStateException when the calling thread has no
        // looper.
        if (realmStore == null) {
            throw new IllegalArgumentException("Cannot add a listener to an unmanaged RealmObject.");
        }
        realmStore.watch(this).listeners.add(listener);
    }

    public final void removeAllChangeListeners() {
        // An unmanaged object is passed over without error here, whereas Realm throws
        // IllegalArgumentException for it.
        if (realmWatch != null) {
            realmStore.unwatch(realmWatch);
            realmWatch = null;
        }
    }
}
