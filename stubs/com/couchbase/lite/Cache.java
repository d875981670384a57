/*
 * Stand-in for Couchbase Lite 1.x (com.couchbase.lite). The registry serves couchbase-lite-android
 * 1.4.1, but its storage loads Android-ABI native libraries that do not load under Robolectric on
 * this JVM (and couchbase-lite-java ships x86-only Linux natives), so this small replacement keeps
 * the members the app calls and does the work itself: documents are stored as JSON in one
 * android.database.sqlite table, views are computed by running their map function over the
 * documents, and keys sort with the 1.x JSON collation.
 */
package com.couchbase.lite;

import java.util.LinkedHashMap;
import java.util.Map;

/** A size-bounded cache that drops the least recently used entry first. */
public class Cache<K, V> {
    private final LinkedHashMap<K, V> map;

    public Cache(final int size) {
        map = new LinkedHashMap<K, V>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                return size() > size;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }
}
