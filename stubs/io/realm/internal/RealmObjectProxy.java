package io.realm.internal;

import io.realm.RealmModel;

/** Stand-in for Realm's internal type: no class implements it here, managed objects are the models themselves. */
public interface RealmObjectProxy extends RealmModel {
    /**
     * Lacks Realm's realmGet$proxyState accessor.
     */
    void realm$injectObjectContext();

    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
