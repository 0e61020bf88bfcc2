/*
 * Groups values under keys, in insertion order.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * A map from each key to the list of values put under it, in the order they were put.
 */
public class MyMultiMap<K, V> {

    private final HashMap<K, List<V>> map = new HashMap<K, List<V>>();

    /**
     * The first put for a key creates its list. Duplicates are kept, so putting ("a", 1) twice
     * gives [1, 1].
     */
    public void put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            map.put(key, values);
        }
        values.add(value);
    }

    /**
     * The values stored under key (the map's own list), or null when there are none.
     */
    public List<V> get(K key) {
        return map.get(key);
    }

    public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    /**
     * Gives back the whole list that was removed, or null if there was none.
     */
    public List<V> remove(K key) {
        return map.remove(key);
    }

    /**
     * The backing map's own key view, so removing a key from it removes that key's values.
     */
    public Set<K> keySet() {
        return map.keySet();
    }
}
