package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Realm's list (the library needs native code). Unmanaged it is a plain list; as a field of a
 * stored object it is managed: it may change only in a write transaction and copies added objects into the store.
 */
public class RealmList<E> extends AbstractList<E> {
    final List<Object> elements = new ArrayList<>();
    final transient Store store;

    public RealmList() {
        store = null;
    }

    RealmList(Store store) {
        this.store = store;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int location) {
        return (E) elements.get(location);
    }

    @Override
    public int size() {
        return elements.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public E set(int location, E object) {
        return (E) elements.set(location, stored(object));
    }

    @Override
    public void add(int location, E object) {
        elements.add(location, stored(object));
        modCount++;
    }

    @Override
    @SuppressWarnings("unchecked")
    public E remove(int location) {
        if (store != null) {
            store.checkWrite();
        }
        modCount++;
        return (E) elements.remove(location);
    }

    private Object stored(E object) {
        if (store == null) {
            return object;
        }
        store.checkWrite();
        if (object == null) {
            throw new IllegalArgumentException("RealmList does not accept null values.");
        }
        return store.managed(object);
    }

    public RealmQuery<E> where() {
        if (store == null) {
            throw new UnsupportedOperationException("This method is only available in managed mode.");
        }
        return new RealmQuery<>(store, null, null, () -> {
            @SuppressWarnings("unchecked") List<E> copy = (List<E>) new ArrayList<>(elements);
            return copy;
        });
    }
}
