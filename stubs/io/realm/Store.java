/*
 * Keeps all data in process memory, so nothing is written to a Realm file and everything is gone
 * when the process ends; stored objects are plain shared Java instances that any thread can use,
 * whereas Realm confines managed objects to the thread of their Realm.
 */
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;
import io.realm.exceptions.RealmException;
import io.realm.exceptions.RealmPrimaryKeyConstraintException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Stand-in engine behind the Realm API (the real library needs native code): one in-memory store per
 * configuration name, living as long as the process. Objects are kept per class in insertion order and read
 * and written through their Java fields; writes are serialised by one lock per store, and after each commit
 * the listeners are called on their loopers.
 */
final class Store {
    private static final Map<String, Store> STORES = new HashMap<>();
    private static final Map<Class<?>, Meta> METAS = new ConcurrentHashMap<>();
    static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "realm-async-transactions");
        thread.setDaemon(true);
        return thread;
    });

    final String name;
    private final ReentrantLock writeLock = new ReentrantLock();
    private final Map<Class<?>, List<RealmModel>> tables = new LinkedHashMap<>();
    private final List<Watch> watches = new ArrayList<>();
    volatile long version;
    volatile Thread lastWriter;
    private int openCount;

    private Store(String name) {
        this.name = name;
    }

    static Store open(String name) {
        synchronized (STORES) {
            Store store = STORES.computeIfAbsent(name, Store::new);
            store.openCount++;
            return store;
        }
    }

    void closed(Realm realm) {
        synchronized (STORES) {
            openCount = Math.max(0, openCount - 1);
        }
        synchronized (this) {
            // Only results watches carry their Realm, so only they go here; object watches are
            // made with a null Realm, stay registered after close and keep firing, whereas closing
            // a Realm in Realm stops all of its listeners.
            watches.removeIf(watch -> watch.realm == realm);
        }
    }

    static boolean delete(String name) {
        synchronized (STORES) {
            Store store = STORES.get(name);
            if (store != null && store.openCount > 0) {
                throw new IllegalStateException("It's not allowed to delete the file associated with an open Realm. "
                        + "Remember to close() all the instances of the Realm before deleting its file: " + name);
            }
            if (store != null) {
                store.clear();
            }
            // Always reports success, while Realm.deleteRealm returns false when a file could not
            // be deleted.
            return true;
        }
    }

    /** Empties every store and forgets open instances, so that a test starts from nothing. */
    static void resetAll() {
        synchronized (STORES) {
            for (Store store : STORES.values()) {
                store.clear();
                store.openCount = 0;
            }
        }
    }

    private synchronized void clear() {
        for (List<RealmModel> table : tables.values()) {
            for (RealmModel object : table) {
                ((RealmObject) object).realmInvalid = true;
            }
        }
        tables.clear();
        watches.clear();
        version++;
    }

    // ---- transactions

    void begin() {
        if (writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("The Realm is already in a write transaction in " + name);
        }
        writeLock.lock();
    }

    /** Ends the transaction of this thread. Nothing is rolled back: what the transaction wrote stays. */
    void commit() {
        try {
            // Links set by plain field assignment are copied in only at this point, so until
            // commit a stored object's field still holds the unmanaged instance, whereas Realm's
            // accessors copy it in on assignment.
            normalise();
            version++;
            lastWriter = Thread.currentThread();
        } finally {
            writeLock.unlock();
        }
        notifyWatches();
    }

    /**
     * Plain field writes on a stored object never pass this check, so they succeed outside a
     * transaction and other threads see them before commit, whereas Realm's accessors throw
     * IllegalStateException outside a transaction.
     */
    void checkWrite() {
        if (!writeLock.isHeldByCurrentThread()) {
            throw new IllegalStateException("Cannot modify managed objects outside of a write transaction.");
        }
    }

    // ---- objects

    static final class Meta {
        final List<Field> fields = new ArrayList<>();
        final Map<String, Field> byName = new HashMap<>();
        Field primaryKey;

        Field field(String fieldName) {
            Field field = byName.get(fieldName);
            if (field == null) {
                throw new IllegalArgumentException("Invalid field name: '" + fieldName + "'");
            }
            return field;
        }
    }

    static Meta meta(Class<?> clazz) {
        return METAS.computeIfAbsent(clazz, c -> {
            Meta meta = new Meta();
            for (Class<?> k = c; k != null && k != RealmObject.class && k != Object.class; k = k.getSuperclass()) {
                for (Field field : k.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || field.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    field.setAccessible(true);
                    meta.fields.add(field);
                    meta.byName.putIfAbsent(field.getName(), field);
                    if (field.isAnnotationPresent(PrimaryKey.class)) {
                        meta.primaryKey = field;
                    }
                }
            }
            return meta;
        });
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot read " + field, e);
        }
    }

    private static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RealmException("Cannot write " + field, e);
        }
    }

    static <E> E newInstance(Class<E> clazz) {
        try {
            java.lang.reflect.Constructor<E> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RealmException("Could not create an instance of " + clazz.getName(), e);
        }
    }

    static boolean isManagedBy(Object object, Store store) {
        return object instanceof RealmObject && ((RealmObject) object).realmStore == store;
    }

    synchronized List<RealmModel> table(Class<?> clazz) {
        List<RealmModel> table = tables.get(clazz);
        return table == null ? new ArrayList<>() : new ArrayList<>(table);
    }

    private synchronized RealmModel findByKey(Class<?> clazz, Field key, Object value) {
        for (RealmModel object : tables.getOrDefault(clazz, Collections.emptyList())) {
            if (Objects.equals(get(key, object), value)) {
                return object;
            }
        }
        return null;
    }

    private void register(RealmModel object) {
        synchronized (this) {
            tables.computeIfAbsent(object.getClass(), c -> new ArrayList<>()).add(object);
            ((RealmObject) object).realmStore = this;
            // The version moves before commit, so unwatched results on any thread pick up the new
            // object at once, whereas Realm shows other threads only committed data.
            version++;
        }
    }

    synchronized long rowIndex(RealmModel object) {
        return tables.getOrDefault(object.getClass(), Collections.emptyList()).indexOf(object);
    }

    <E extends RealmModel> E create(Class<E> clazz, boolean withKey, Object key) {
        checkWrite();
        Field keyField = meta(clazz).primaryKey;
        if (withKey && keyField == null) {
            throw new RealmException("'" + clazz.getSimpleName() + "' does not have a primary key defined");
        }
        if (!withKey && keyField != null) {
            throw new RealmException("'" + clazz.getSimpleName() + "' has a primary key, use 'createObject(Class<E>, Object)' instead.");
        }
        if (withKey && findByKey(clazz, keyField, key) != null) {
            throw new RealmPrimaryKeyConstraintException("Primary key value already exists: " + key);
        }
        E object = newInstance(clazz);
        for (Field field : meta(clazz).fields) {
            if (RealmList.class.isAssignableFrom(field.getType())) {
                set(field, object, new RealmList<>(this));
            }
        }
        if (withKey) {
            set(keyField, object, key);
        }
        register(object);
        return object;
    }

    <E extends RealmModel> E copyIn(E object, boolean update) {
        checkWrite();
        return copyIn(object, update, new IdentityHashMap<>());
    }

    /** Deep copy of an unmanaged object into this store; objects it already holds are linked as they are. */
    @SuppressWarnings("unchecked")
    private <E extends RealmModel> E copyIn(E object, boolean update, Map<Object, Object> seen) {
        if (isManagedBy(object, this)) {
            if (((RealmObject) object).realmInvalid) {
                throw new IllegalArgumentException("Only valid managed objects can be linked.");
            }
            return object;
        }
        if (seen.containsKey(object)) {
            return (E) seen.get(object);
        }
        Meta meta = meta(object.getClass());
        E target = null;
        if (meta.primaryKey != null) {
            target = (E) findByKey(object.getClass(), meta.primaryKey, get(meta.primaryKey, object));
            if (target != null && !update) {
                throw new RealmPrimaryKeyConstraintException("Primary key value already exists: "
                        + get(meta.primaryKey, object));
            }
        }
        boolean fresh = target == null;
        if (fresh) {
            target = (E) newInstance(object.getClass());
        }
        seen.put(object, target);
        if (fresh) {
            register(target);
        }
        for (Field field : meta.fields) {
            Object value = get(field, object);
            if (value == null && RealmList.class.isAssignableFrom(field.getType())) {
                value = new RealmList<>();
            }
            set(field, target, managed(value, update, seen));
        }
        return target;
    }

    /** The stored form of a field value or list element: models and lists are copied in, the rest is kept. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    Object managed(Object value, boolean update, Map<Object, Object> seen) {
        if (value instanceof RealmModel) {
            return copyIn((RealmModel) value, update, seen);
        }
        if (value instanceof RealmList && ((RealmList) value).store != this) {
            RealmList list = new RealmList<>(this);
            for (Object element : (RealmList<?>) value) {
                list.elements.add(managed(element, update, seen));
            }
            return list;
        }
        return value;
    }

    Object managed(Object value) {
        return managed(value, true, new IdentityHashMap<>());
    }

    /** Copies in what was linked to stored objects by plain field writes since the last commit. */
    private void normalise() {
        Map<Object, Object> seen = new IdentityHashMap<>();
        for (RealmModel object : all()) {
            for (Field field : meta(object.getClass()).fields) {
                Object value = get(field, object);
                Object stored = managed(value, true, seen);
                if (stored != value) {
                    set(field, object, stored);
                }
            }
        }
    }

    private synchronized List<RealmModel> all() {
        List<RealmModel> all = new ArrayList<>();
        for (List<RealmModel> table : tables.values()) {
            all.addAll(table);
        }
        return all;
    }

    /** Removes the objects, then unlinks them from every stored list and link field. Nothing cascades. */
    void delete(Collection<? extends RealmModel> objects) {
        checkWrite();
        Set<Object> gone = Collections.newSetFromMap(new IdentityHashMap<>());
        for (RealmModel object : objects) {
            if (isManagedBy(object, this) && !((RealmObject) object).realmInvalid) {
                gone.add(object);
            }
        }
        if (gone.isEmpty()) {
            return;
        }
        synchronized (this) {
            for (List<RealmModel> table : tables.values()) {
                table.removeIf(gone::contains);
            }
            for (Object object : gone) {
                ((RealmObject) object).realmInvalid = true;
            }
            version++;
        }
        for (RealmModel object : all()) {
            for (Field field : meta(object.getClass()).fields) {
                Object value = get(field, object);
                if (value instanceof RealmList) {
                    ((RealmList<?>) value).elements.removeIf(gone::contains);
                } else if (value != null && gone.contains(value)) {
                    set(field, object, null);
                }
            }
        }
    }

    /** Deep copy out of the store into new unmanaged objects. */
    @SuppressWarnings("unchecked")
    static <E> E copyOut(E object, Map<Object, Object> seen) {
        if (!(object instanceof RealmObject) || !((RealmObject) object).isManaged() || !((RealmObject) object).isValid()) {
            throw new IllegalArgumentException("Only valid managed objects can be copied from Realm.");
        }
        if (seen.containsKey(object)) {
            return (E) seen.get(object);
        }
        E copy = (E) newInstance(object.getClass());
        seen.put(object, copy);
        for (Field field : meta(object.getClass()).fields) {
            Object value = get(field, object);
            if (value instanceof RealmList) {
                RealmList<Object> list = new RealmList<>();
                for (Object element : (RealmList<?>) value) {
                    list.add(element instanceof RealmModel ? copyOut(element, seen) : element);
                }
                value = list;
            } else if (value instanceof RealmModel) {
                value = copyOut(value, seen);
            }
            set(field, copy, value);
        }
        return copy;
    }

    <E extends RealmModel> E placeholder(Class<E> clazz) {
        E object = newInstance(clazz);
        ((RealmObject) object).realmStore = this;
        ((RealmObject) object).realmInvalid = true;
        return object;
    }

    // ---- listeners

    abstract static class Watch {
        final Handler handler;
        final Realm realm;

        Watch(Realm realm) {
            this.handler = looperHandler();
            this.realm = realm;
        }

        abstract void deliver();
    }

    final class ObjectWatch extends Watch {
        final RealmObject object;
        final List<RealmChangeListener> listeners = new ArrayList<>();
        Object[] state;
        boolean valid;

        ObjectWatch(RealmObject object) {
            super(null);
            this.object = object;
            reset();
        }

        void reset() {
            valid = object.isValid();
            state = valid ? state(object) : null;
        }

        @Override
        @SuppressWarnings("unchecked")
        void deliver() {
            boolean wasValid = valid;
            Object[] before = state;
            reset();
            if (wasValid != valid || (valid && !sameState(before, state))) {
                fire();
            }
        }

        @SuppressWarnings("unchecked")
        void fire() {
            for (RealmChangeListener listener : new ArrayList<>(listeners)) {
                listener.onChange(object);
            }
        }
    }

    synchronized ObjectWatch watch(RealmObject object) {
        if (object.realmWatch == null) {
            object.realmWatch = new ObjectWatch(object);
            watches.add(object.realmWatch);
        }
        return object.realmWatch;
    }

    synchronized void watch(Watch watch) {
        if (!watches.contains(watch)) {
            watches.add(watch);
        }
    }

    synchronized void unwatch(Watch watch) {
        watches.remove(watch);
    }

    private synchronized boolean watched(Watch watch) {
        return watches.contains(watch);
    }

    static Handler looperHandler() {
        Looper looper = Looper.myLooper();
        if (looper == null) {
            throw new IllegalStateException("Realm cannot be automatically updated on a thread without a looper.");
        }
        return new Handler(looper);
    }

    /** The first call of a findFirstAsync object's listeners, also when nothing was found. */
    void postInitial(RealmObject object) {
        looperHandler().post(() -> {
            ObjectWatch watch = object.realmWatch;
            if (watch != null && watched(watch)) {
                watch.reset();
                watch.fire();
            }
        });
    }

    /** Posts one delivery per looper; each re-reads its watched results and objects there. */
    private void notifyWatches() {
        Map<Looper, List<Watch>> byLooper = new LinkedHashMap<>();
        synchronized (this) {
            for (Watch watch : watches) {
                byLooper.computeIfAbsent(watch.handler.getLooper(), l -> new ArrayList<>()).add(watch);
            }
        }
        for (List<Watch> group : byLooper.values()) {
            group.get(0).handler.post(() -> {
                for (Watch watch : group) {
                    if (watched(watch) && (watch.realm == null || !watch.realm.isClosed())) {
                        watch.deliver();
                    }
                }
            });
        }
    }

    /** Shallow state of an object: scalar values, and identities of links and list elements. */
    static Object[] state(Object object) {
        List<Field> fields = meta(object.getClass()).fields;
        Object[] state = new Object[fields.size()];
        for (int i = 0; i < state.length; i++) {
            Object value = get(fields.get(i), object);
            state[i] = value instanceof RealmList ? ((RealmList<?>) value).elements.toArray() : value;
        }
        return state;
    }

    static boolean sameState(Object[] a, Object[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            Object x = a[i];
            Object y = b[i];
            if (x instanceof Object[] && y instanceof Object[]) {
                Object[] xs = (Object[]) x;
                Object[] ys = (Object[]) y;
                if (xs.length != ys.length) {
                    return false;
                }
                for (int k = 0; k < xs.length; k++) {
                    if (xs[k] != ys[k]) {
                        return false;
                    }
                }
            } else if (x instanceof RealmModel || y instanceof RealmModel ? x != y : !Objects.equals(x, y)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Change set between two lists by element identity (longest common subsequence): a moved element is a
     * deletion and an insertion; an element in both whose state differs is a change. Null when nothing changed.
     */
    static OrderedCollectionChangeSet diff(List<?> before, List<Object[]> beforeStates, List<?> after,
            List<Object[]> afterStates) {
        int n = before.size();
        int m = after.size();
        List<Integer> deletions = new ArrayList<>();
        List<Integer> insertions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        // Above 4,000,000 before-by-after pairs, every old row is reported deleted and every new
        // row inserted, even rows that stayed in place, and no changes are listed; Realm's change
        // sets do not report rows that stayed in place this way.
        if ((long) n * m > 4_000_000L) {
            for (int i = 0; i < n; i++) {
                deletions.add(i);
            }
            for (int j = 0; j < m; j++) {
                insertions.add(j);
            }
        } else {
            int[][] lcs = new int[n + 1][m + 1];
            for (int i = n - 1; i >= 0; i--) {
                for (int j = m - 1; j >= 0; j--) {
                    lcs[i][j] = before.get(i) == after.get(j) ? lcs[i + 1][j + 1] + 1 : Math.max(lcs[i + 1][j], lcs[i][j + 1]);
                }
            }
            int i = 0;
            int j = 0;
            while (i < n && j < m) {
                if (before.get(i) == after.get(j)) {
                    if (!sameState(beforeStates.get(i), afterStates.get(j))) {
                        changes.add(j);
                    }
                    i++;
                    j++;
                } else if (lcs[i + 1][j] >= lcs[i][j + 1]) {
                    deletions.add(i++);
                } else {
                    insertions.add(j++);
                }
            }
            while (i < n) {
                deletions.add(i++);
            }
            while (j < m) {
                insertions.add(j++);
            }
        }
        if (deletions.isEmpty() && insertions.isEmpty() && changes.isEmpty()) {
            return null;
        }
        return new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.UPDATE, ranges(deletions),
                ranges(insertions), ranges(changes));
    }

    static OrderedCollectionChangeSet.Range[] ranges(List<Integer> indices) {
        List<OrderedCollectionChangeSet.Range> ranges = new ArrayList<>();
        int k = 0;
        while (k < indices.size()) {
            int start = indices.get(k);
            int length = 1;
            while (k + length < indices.size() && indices.get(k + length) == start + length) {
                length++;
            }
            ranges.add(new OrderedCollectionChangeSet.Range(start, length));
            k += length;
        }
        return ranges.toArray(new OrderedCollectionChangeSet.Range[0]);
    }
}
