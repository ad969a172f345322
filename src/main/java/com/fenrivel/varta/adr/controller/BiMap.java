package com.fenrivel.varta.adr.controller;

import java.util.HashMap;
import java.util.Map;

/**
 * A map that can be read both ways: value by key and key by value. Keys and values are each
 * unique; putting a key or a value again replaces its old pair.
 */
public class BiMap<K, V> {
    private final Map<K, V> keyToValue = new HashMap<>();
    private final Map<V, K> valueToKey = new HashMap<>();

    public void put(K key, V value) {
        if (keyToValue.containsKey(key)) {
            valueToKey.remove(keyToValue.get(key));
        }
        if (valueToKey.containsKey(value)) {
            keyToValue.remove(valueToKey.get(value));
        }
        keyToValue.put(key, value);
        valueToKey.put(value, key);
    }

    public V get(K key) {
        return keyToValue.get(key);
    }

    public K getKey(V value) {
        return valueToKey.get(value);
    }

    public boolean containsKey(K key) {
        return keyToValue.containsKey(key);
    }

    public boolean containsValue(V value) {
        return valueToKey.containsKey(value);
    }
}
