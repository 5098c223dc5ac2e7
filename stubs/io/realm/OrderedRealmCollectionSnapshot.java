package io.realm;

import java.util.AbstractList;
import java.util.List;

/** Stand-in for Realm's snapshot: the results' elements at one moment; deleted ones stay, invalid. */
public class OrderedRealmCollectionSnapshot<E> extends AbstractList<E> {
    private final List<E> elements;

    OrderedRealmCollectionSnapshot(List<E> elements) {
        this.elements = elements;
    }

    @Override
    public E get(int location) {
        return elements.get(location);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
