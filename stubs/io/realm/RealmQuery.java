package io.realm;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Stand-in for Realm's query (the library needs native code). Conditions read the objects' Java fields by name,
 * dotted names follow links. They are ANDed; or() starts another branch of the current group, and an empty
 * group matches everything. Unsorted results keep the source's order.
 */
public class RealmQuery<E> {
    private static final Object NO_LINK = new Object();

    final Store store;
    final Realm realm;
    private final Class<E> clazz;
    private final Supplier<List<E>> source;
    private final Group root = new Group();
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<Object> order;

    RealmQuery(Store store, Realm realm, Class<E> clazz, Supplier<List<E>> source) {
        this.store = store;
        this.realm = realm;
        this.clazz = clazz;
        this.source = source;
        groups.push(root);
    }

    private static final class Group implements Predicate<Object> {
        final List<List<Predicate<Object>>> branches = new ArrayList<>();

        Group() {
            branches.add(new ArrayList<>());
        }

        @Override
        public boolean test(Object object) {
            for (List<Predicate<Object>> branch : branches) {
                if (branch.stream().allMatch(condition -> condition.test(object))) {
                    return true;
                }
            }
            return false;
        }
    }

    private static Object value(Object object, String[] path) {
        for (String name : path) {
            if (object == null) {
                return NO_LINK;
            }
            object = Store.get(Store.meta(object.getClass()).field(name), object);
        }
        return object;
    }

    private RealmQuery<E> where(String fieldName, Predicate<Object> test) {
        String[] path = fieldName.split("\\.");
        if (clazz != null) {
            // Only the first name of a dotted path is looked up here, and none for a list's query;
            // Realm checks each name of the path when the condition is added.
            Store.meta(clazz).field(path[0]);
        }
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(object -> {
            Object value = value(object, path);
            return value != NO_LINK && test.test(value);
        });
        return this;
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> equalTo(String fieldName, Boolean value) {
        return where(fieldName, v -> Objects.equals(v, value));
    }

    public RealmQuery<E> notEqualTo(String fieldName, String value) {
        return where(fieldName, v -> !Objects.equals(v, value));
    }

    public RealmQuery<E> beginsWith(String fieldName, String value) {
        return where(fieldName, v -> v instanceof String && ((String) v).startsWith(value));
    }

    public RealmQuery<E> contains(String fieldName, String value) {
        return where(fieldName, v -> v instanceof String && ((String) v).contains(value));
    }

    public RealmQuery<E> isNull(String fieldName) {
        return where(fieldName, v -> v == null);
    }

    public RealmQuery<E> isNotNull(String fieldName) {
        return where(fieldName, v -> v != null);
    }

    public RealmQuery<E> isEmpty(String fieldName) {
        // An empty string does not match here, unlike Realm, where isEmpty also matches
        // zero-length strings.
        return where(fieldName, v -> v == null || (v instanceof Collection && ((Collection<?>) v).isEmpty()));
    }

    public RealmQuery<E> isNotEmpty(String fieldName) {
        // A non-empty string does not match here, unlike Realm, where isNotEmpty also matches
        // strings of non-zero length.
        return where(fieldName, v -> v instanceof Collection && !((Collection<?>) v).isEmpty());
    }

    /** An empty or null set of values matches nothing. */
    public RealmQuery<E> in(String fieldName, String[] values) {
        List<String> list = values == null ? new ArrayList<>() : Arrays.asList(values);
        return where(fieldName, list::contains);
    }

    public RealmQuery<E> beginGroup() {
        Group group = new Group();
        List<List<Predicate<Object>>> branches = groups.peek().branches;
        branches.get(branches.size() - 1).add(group);
        groups.push(group);
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.peek() == root) {
            throw new UnsupportedOperationException("endGroup() called without a matching beginGroup().");
        }
        groups.pop();
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().branches.add(new ArrayList<>());
        return this;
    }

    public RealmQuery<E> sort(String fieldName) {
        return sort(new String[]{fieldName}, new Sort[]{Sort.ASCENDING});
    }

    public RealmQuery<E> sort(String fieldName, Sort sortOrder) {
        return sort(new String[]{fieldName}, new Sort[]{sortOrder});
    }

    /** Strings compare ignoring case first, then lower case before upper; nulls and false come first. */
    public RealmQuery<E> sort(String[] fieldNames, Sort[] sortOrders) {
        if (fieldNames.length != sortOrders.length) {
            throw new IllegalArgumentException("Number of fields and sort orders do not match.");
        }
        for (int i = fieldNames.length - 1; i >= 0; i--) {
            String[] path = fieldNames[i].split("\\.");
            Comparator<Object> key = (a, b) -> compare(value(a, path), value(b, path));
            key = sortOrders[i] == Sort.DESCENDING ? key.reversed() : key;
            order = order == null ? key : key.thenComparing(order);
        }
        return this;
    }

    private static int compare(Object a, Object b) {
        a = a == NO_LINK ? null : a;
        b = b == NO_LINK ? null : b;
        if (a == null || b == null) {
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof String && b instanceof String) {
            int c = ((String) a).compareToIgnoreCase((String) b);
            return c != 0 ? c : -((String) a).compareTo((String) b);
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        if (a instanceof Number && b instanceof Number) {
            return a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float
                    ? Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue())
                    : Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        return 0;
    }

    List<E> evaluate() {
        List<E> matches = new ArrayList<>();
        for (E object : source.get()) {
            if (root.test(object)) {
                matches.add(object);
            }
        }
        if (order != null) {
            matches.sort(order);
        }
        return matches;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(this, false);
    }

    /** Evaluated at once; the listeners' first call (INITIAL) comes through this thread's looper. */
    public RealmResults<E> findAllAsync() {
        // No looper is required here, whereas Realm throws IllegalStateException for an async
        // query on a thread without one.
        return new RealmResults<>(this, true);
    }

    public E findFirst() {
        List<E> matches = evaluate();
        return matches.isEmpty() ? null : matches.get(0);
    }

    /** The match, or an invalid placeholder; its listeners are called once through this thread's looper. */
    public E findFirstAsync() {
        E first = findFirst();
        if (first == null && clazz != null && RealmModel.class.isAssignableFrom(clazz)) {
            @SuppressWarnings({"unchecked", "rawtypes"}) E placeholder = (E) store.placeholder((Class) clazz);
            first = placeholder;
        }
        if (first instanceof RealmObject) {
            store.postInitial((RealmObject) first);
        }
        return first;
    }

    public long count() {
        return evaluate().size();
    }
}
