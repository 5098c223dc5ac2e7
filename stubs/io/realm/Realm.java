package io.realm;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.realm.exceptions.RealmException;
import io.realm.internal.RealmProxyMediator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for Realm (the library needs native code, so it cannot run on the JVM). Each instance opens the
 * in-memory store named by its configuration; the store outlives the instances. Objects are copied in through
 * the mediator of the configuration's module when there is one. Async transactions run one at a time on a
 * background thread, and their callbacks are posted to the caller's looper.
 */
public class Realm extends BaseRealm {
    private static RealmConfiguration defaultConfiguration;

    final Store store;
    private final RealmConfiguration configuration;
    private final RealmProxyMediator mediator;
    private final RealmSchema schema;

    private Realm(RealmConfiguration configuration) {
        this.configuration = configuration;
        this.mediator = mediator(configuration);
        this.schema = new RealmSchema(mediator);
        this.store = Store.open(configuration.getRealmFileName());
    }

    /** The mediator that Realm generates for a module class M is io.realm.MMediator. */
    private static RealmProxyMediator mediator(RealmConfiguration configuration) {
        for (Object module : configuration.getModules()) {
            try {
                Class<?> type = Class.forName("io.realm." + module.getClass().getSimpleName() + "Mediator");
                return (RealmProxyMediator) Store.newInstance(type);
            } catch (ClassNotFoundException e) {
                // a module without a mediator: objects are copied in directly
            }
        }
        return null;
    }

    public static synchronized void init(Context context) {
        // Only the argument is checked; Realm also loads its native library and keeps the context
        // here.
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
    }

    public static synchronized void setDefaultConfiguration(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        defaultConfiguration = configuration;
    }

    public static Realm getInstance(RealmConfiguration configuration) {
        if (configuration == null) {
            throw new IllegalArgumentException("A non-null RealmConfiguration must be provided");
        }
        // A new instance on every call, whereas Realm hands back the thread's cached instance with
        // a reference count and runs the migration when the schema version changes.
        return new Realm(configuration);
    }

    /** Empties the store; refused while any instance of it is open, as the real file cannot be deleted then. */
    public static boolean deleteRealm(RealmConfiguration configuration) {
        return Store.delete(configuration.getRealmFileName());
    }

    @Override
    void onClose() {
        store.closed(this);
    }

    public RealmSchema getSchema() {
        return schema;
    }

    public <E extends RealmModel> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        checkSchema(clazz);
        return new RealmQuery<>(store, this, clazz, () -> {
            List<E> rows = new ArrayList<>();
            for (RealmModel object : store.table(clazz)) {
                rows.add(clazz.cast(object));
            }
            return rows;
        });
    }

    private void checkSchema(Class<?> clazz) {
        if (mediator != null && !mediator.getModelClasses().contains(clazz)) {
            throw new RealmException(clazz + " is not part of the schema for this Realm.");
        }
    }

    public <E extends RealmModel> E createObject(Class<E> clazz) {
        checkOpen();
        checkSchema(clazz);
        return store.create(clazz, false, null);
    }

    public <E extends RealmModel> E createObject(Class<E> clazz, Object primaryKeyValue) {
        checkOpen();
        checkSchema(clazz);
        return store.create(clazz, true, primaryKeyValue);
    }

    public <E extends RealmModel> E copyToRealm(E object, ImportFlag... flags) {
        return copyOrUpdate(object, false, flags);
    }

    public <E extends RealmModel> E copyToRealmOrUpdate(E object, ImportFlag... flags) {
        if (Store.meta(object.getClass()).primaryKey == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: " + object.getClass());
        }
        return copyOrUpdate(object, true, flags);
    }

    private <E extends RealmModel> E copyOrUpdate(E object, boolean update, ImportFlag[] flags) {
        checkOpen();
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkSchema(object.getClass());
        store.checkWrite();
        if (mediator == null) {
            return store.copyIn(object, update);
        }
        Set<ImportFlag> flagSet = EnumSet.noneOf(ImportFlag.class);
        flagSet.addAll(Arrays.asList(flags));
        return mediator.copyOrUpdate(this, object, update, new HashMap<>(), flagSet);
    }

    public <E extends RealmModel> List<E> copyFromRealm(Iterable<E> realmObjects) {
        Map<Object, Object> seen = new IdentityHashMap<>();
        List<E> copies = new ArrayList<>();
        for (E object : realmObjects) {
            copies.add(Store.copyOut(object, seen));
        }
        return copies;
    }

    public <E extends RealmModel> E copyFromRealm(E realmObject) {
        return Store.copyOut(realmObject, new IdentityHashMap<>());
    }

    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        store.begin();
        try {
            transaction.execute(this);
        } finally {
            // The store's commit runs even when execute throws, whereas Realm cancels the
            // transaction in that case before the exception goes on.
            store.commit();
        }
    }

    public void executeTransactionAsync(Transaction transaction) {
        executeTransactionAsync(transaction, null);
    }

    /** onSuccess is posted to this thread's looper even if this instance is closed by then. */
    public void executeTransactionAsync(Transaction transaction, Transaction.OnSuccess onSuccess) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        Looper looper = Looper.myLooper();
        Store.ASYNC.execute(() -> {
            try (Realm realm = Realm.getInstance(configuration)) {
                realm.executeTransaction(transaction);
            } catch (Throwable e) {
                if (looper == null) {
                    Log.e("Realm", "Async transaction failed", e);
                } else {
                    new Handler(looper).post(() -> {
                        throw new RealmException("Async transaction failed", e);
                    });
                }
                return;
            }
            // On a thread without a looper, onSuccess is dropped without notice here, whereas
            // Realm throws at the call when a callback is given on such a thread.
            if (onSuccess != null && looper != null) {
                new Handler(looper).post(onSuccess::onSuccess);
            }
        });
    }

    /** No listener is ever added to a Realm itself; those of its results and objects are removed one by one. */
    public void removeAllChangeListeners() {
        checkOpen();
    }

    public interface Transaction {
        void execute(Realm realm);

        interface OnSuccess {
            void onSuccess();
        }
    }
}
