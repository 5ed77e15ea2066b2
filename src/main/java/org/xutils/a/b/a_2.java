/*
 * A two-level concurrent map keyed by a (K1, K2) pair. Lookup returns null when either level is
 * absent. A put silently ignores any null key or value. Creating a new inner map goes through
 * putIfAbsent, so racing puts for the same K1 share one inner map.
 */
package org.xutils.a.b;

import java.util.concurrent.ConcurrentHashMap;

public class a_2<K1, K2, V> {
    private final ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>> a = new ConcurrentHashMap<K1, ConcurrentHashMap<K2, V>>();

    public V a(K1 key1, K2 key2) {
        V result = null;
        ConcurrentHashMap<K2, V> map = a.get(key1);
        if (map != null) {
            result = map.get(key2);
        }
        return result;
    }

    public void a(K1 key1, K2 key2, V value) {
        if (key1 == null || key2 == null || value == null) return;
        if (a.containsKey(key1)) {
            ConcurrentHashMap<K2, V> map = a.get(key1);
            if (map != null) {
                map.put(key2, value);
            } else {
                map = new ConcurrentHashMap<K2, V>();
                map.put(key2, value);
                // putIfAbsent returns the map another thread stored first, and the value is then
                // written into that map as well.
                map = a.putIfAbsent(key1, map);
                if (map != null) map.put(key2, value);
            }
        } else {
            ConcurrentHashMap<K2, V> map = new ConcurrentHashMap<K2, V>();
            map.put(key2, value);
            // Same race handling: if another thread won, its inner map receives the value.
            map = a.putIfAbsent(key1, map);
            if (map != null) map.put(key2, value);
        }
    }
}
