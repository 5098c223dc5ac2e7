package io.realm;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for Realm's live results (the library needs native code). They follow the store: read again after
 * each change; with listeners, only when notified on their looper or after a commit on their own thread.
 * Iterators walk a copy, so the loop may change the store.
 */
public class RealmResults<E> extends AbstractList<E> {
    private final RealmQuery<E> query;
    private final List<Object> listeners = new ArrayList<>();
    private List<E> rows;
    private long evaluatedAt;
    private Store.Watch watch;
    private List<E> delivered;
    private List<Object[]> deliveredStates;
    private boolean initialPending;

    RealmResults(RealmQuery<E> query, boolean async) {
        this.query = query;
        // The rows are read at once even for an async query, so size() and get() already return
        // them before the first callback, whereas Realm's findAllAsync results read as empty until
        // the query has run.
        evaluate();
        if (async) {
            initialPending = true;
            Store.looperHandler().post(this::deliverInitial);
        }
    }

    private synchronized List<E> evaluate() {
        long version = query.store.version;
        rows = query.evaluate();
        evaluatedAt = version;
        return rows;
    }

    private synchronized List<E> rows() {
        if (evaluatedAt != query.store.version && (watch == null || query.store.lastWriter == Thread.currentThread())) {
            evaluate();
        }
        return rows;
    }

    @Override
    public E get(int location) {
        return rows().get(location);
    }

    @Override
    public int size() {
        return rows().size();
    }

    @Override
    public Iterator<E> iterator() {
        return new ArrayList<>(rows()).iterator();
    }

    public RealmQuery<E> where() {
        return new RealmQuery<>(query.store, query.realm, null, () -> new ArrayList<>(rows()));
    }

    public boolean deleteAllFromRealm() {
        List<E> all = new ArrayList<>(rows());
        List<RealmModel> objects = new ArrayList<>();
        for (E object : all) {
            objects.add((RealmModel) object);
        }
        query.store.delete(objects);
        return !all.isEmpty();
    }

    public OrderedRealmCollectionSnapshot<E> createSnapshot() {
        return new OrderedRealmCollectionSnapshot<>(new ArrayList<>(rows()));
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        listen(listener);
    }

    private void listen(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        if (watch == null) {
            watch = new Store.Watch(query.realm) {
                @Override
                void deliver() {
                    deliverUpdate();
                }
            };
            remember(rows());
            query.store.watch(watch);
        }
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
        if (watch != null) {
            query.store.unwatch(watch);
            watch = null;
        }
    }

    private void remember(List<E> list) {
        delivered = list;
        deliveredStates = new ArrayList<>();
        for (E object : list) {
            deliveredStates.add(Store.state(object));
        }
    }

    private void deliverInitial() {
        initialPending = false;
        if (query.realm != null && query.realm.isClosed()) {
            return;
        }
        remember(evaluate());
        fire(new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.INITIAL,
                new OrderedCollectionChangeSet.Range[0], new OrderedCollectionChangeSet.Range[0],
                new OrderedCollectionChangeSet.Range[0]));
    }

    private void deliverUpdate() {
        if (initialPending || delivered == null) {
            return;
        }
        List<E> before = delivered;
        List<Object[]> beforeStates = deliveredStates;
        remember(evaluate());
        OrderedCollectionChangeSet changes = Store.diff(before, beforeStates, delivered, deliveredStates);
        if (changes != null) {
            fire(changes);
        }
    }

    @SuppressWarnings("unchecked")
    private void fire(OrderedCollectionChangeSet changes) {
        for (Object listener : new ArrayList<>(listeners)) {
            if (listener instanceof OrderedRealmCollectionChangeListener) {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, changes);
            } else {
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            }
        }
    }
}
