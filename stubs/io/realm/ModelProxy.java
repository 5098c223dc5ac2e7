package io.realm;

import android.util.JsonReader;

import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.RealmObjectProxy;

import java.io.IOException;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the static members that Realm's annotation processor writes into each generated model proxy:
 * here they copy into and out of the in-memory store. JSON import is not offered.
 */
abstract class ModelProxy {

    public static long insert(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        return insert(realm, object, false, cache);
    }

    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insert(realm, objects.next(), false, cache);
        }
    }

    public static long insertOrUpdate(Realm realm, RealmModel object, Map<RealmModel, Long> cache) {
        return insert(realm, object, true, cache);
    }

    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        while (objects.hasNext()) {
            insert(realm, objects.next(), true, cache);
        }
    }

    private static long insert(Realm realm, RealmModel object, boolean update, Map<RealmModel, Long> cache) {
        Long row = cache.get(object);
        if (row == null) {
            row = realm.store.rowIndex(realm.store.copyIn(object, update));
            cache.put(object, row);
        }
        return row;
    }

    public static <M extends RealmModel> M copyOrUpdate(Realm realm, ColumnInfo columnInfo, M object, boolean update,
            Map<RealmModel, RealmObjectProxy> cache, Set<ImportFlag> flags) {
        return realm.store.copyIn(object, update);
    }

    public static <M extends RealmModel> M createDetachedCopy(M realmObject, int currentDepth, int maxDepth,
            Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // currentDepth and maxDepth are ignored and the whole graph is copied, unlike Realm's
        // generated proxy, which stops at maxDepth and leaves deeper links null.
        return Store.copyOut(realmObject, new IdentityHashMap<>());
    }

    public static RealmModel createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
            throws JSONException {
        throw new UnsupportedOperationException("JSON import is not offered by the in-memory store");
    }

    public static RealmModel createUsingJsonStream(Realm realm, JsonReader reader) throws IOException {
        throw new UnsupportedOperationException("JSON import is not offered by the in-memory store");
    }

    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        // Always an empty schema info here, whereas Realm's proxy describes the class's columns.
        return new OsObjectSchemaInfo();
    }
}
