package io.realm.internal;

import io.realm.ProxyState;
import io.realm.RealmModel;

/**
 * Stand-in for Realm's RealmObjectProxy (the Realm database needs its native library, which runs
 * only on a device). The interface of a proxy object bound to a row, and the cache entry used when
 * proxies are copied out.
 */
public interface RealmObjectProxy {
    ProxyState realmGet$proxyState();

    class CacheData<E extends RealmModel> {
        public int minDepth;
        public final E object;

        public CacheData(int minDepth, E object) {
            this.minDepth = minDepth;
            this.object = object;
        }
    }
}
