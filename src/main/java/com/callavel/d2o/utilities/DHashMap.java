/*
 * Two-way multimap: add records each pair in two insertion-ordered maps, key to values and value
 * to keys, so lookups work from either side. Nothing removes entries, so the lists only grow;
 * duplicates are stored again, e.g. add("a",1) twice gives getValue("a") = [1,1] and getKey(1) =
 * ["a","a"].
 */
package com.callavel.d2o.utilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 对HashMap 进行扩展，实现1对多，多对1，多对多key-value之间的映射
 */
public class DHashMap<K, V> {
    private Map<K, List<V>> valuesByKey = new LinkedHashMap<K, List<V>>();
    private Map<V, List<K>> keysByValue = new LinkedHashMap<V, List<K>>();

    /**
     * Updates both maps every time, which keeps the two directions consistent.
     */
    public void add(K key, V value) {
        List<K> keys = this.keysByValue.get(value);
        if (keys == null) {
            keys = new ArrayList<K>();
            this.keysByValue.put(value, keys);
        }

        keys.add(key);

        List<V> values = this.valuesByKey.get(key);
        if (values == null) {
            values = new ArrayList<V>();
            this.valuesByKey.put(key, values);
        }

        values.add(value);
    }

    /**
     * Returns null, not an empty list, for an unseen value; the list returned is the stored one,
     * so editing it bypasses the reverse map.
     */
    public List<K> getKey(V value) {
        return this.keysByValue.get(value);
    }

    public List<V> getValue(K key) {
        return this.valuesByKey.get(key);
    }

    public Set<K> getKeys() {
        return this.valuesByKey.keySet();
    }

    public Set<V> getValues() {
        return this.keysByValue.keySet();
    }

    /**
     * The containsKey check turns an unknown value into null rather than an exception from calling
     * iterator on null.
     */
    public K getFirstKey(V value) {
        if (!this.keysByValue.containsKey(value)) {
            return null;
        }
        Iterator<K> it = this.keysByValue.get(value).iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }

    public V getFirstValue(K key) {
        if (!this.valuesByKey.containsKey(key)) {
            return null;
        }

        Iterator<V> it = this.valuesByKey.get(key).iterator();
        if (it.hasNext()) {
            return it.next();
        }
        return null;
    }
}
