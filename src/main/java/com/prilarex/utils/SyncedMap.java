/*
 * Read-only map whose keys come from a supplied collection and whose values are built by a factory
 * function. sync compares the stored HashMap with the current collection: it drops entries whose
 * keys have left and calls the factory once for each new key. Size, emptiness and the key, value
 * and entry views read the backing collection directly, while get, containsKey and containsValue
 * read the stored map. These agree only if sync has run since the collection last changed. Every
 * operation first runs a thread check that logs a warning when it is used off the constructing
 * thread.
 */
package com.prilarex.utils;

import com.google.common.base.Function;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.Iterators;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A map which synchronizes with a given Set or Collection. If/when new keys are added to the backing collection they
 * are instantiated and their values placed in the map. If/when keys are removed their values are discarded from the map.
 */
public class SyncedMap<K,V> implements Map<K,V> {
    /**
     * Holds the factory-built values; only sync changes it.
     */
    private final Map<K,V> map = new HashMap<>();
    /**
     * The supplier is asked again on every call, so it may return a different collection each
     * time; the Collection constructor wraps one fixed instance.
     */
    private final Supplier<? extends Collection<K>> backingCollection;
    private final Function<K,V> factory;
    /**
     * Bound to the thread that constructs the map; its check only logs and never blocks the call.
     */
    private final ThreadCheck check = new ThreadCheck(SyncedMap.class.getName());

    public SyncedMap(Supplier<? extends Collection<K>> backingCollection, Function<K,V> factory) {
        this.backingCollection = backingCollection;
        this.factory = factory;
    }

    public SyncedMap(Collection<K> backingCollection, Function<K,V> factory) {
        this(Suppliers.ofInstance(backingCollection), factory);
    }

    public void sync() {
        check.check();
        Collection<K> c = backingCollection.get();
        // Stored keys {a,b} against collection {b,c} give removedKeys {a}, then addedKeys {c}, so
        // the factory runs only for c and b keeps its existing value.
        HashSet<K> removedKeys = new HashSet<>(map.keySet());
        removedKeys.removeAll(c);
        for (K removedKey : removedKeys) {
            map.remove(removedKey);
        }
        // Computed after the removals, so each key still present keeps its value and is not
        // rebuilt.
        HashSet<K> addedKeys = new HashSet<>(c);
        addedKeys.removeAll(map.keySet());
        for (K addedKey : addedKeys) {
            map.put(addedKey, factory.apply(addedKey));
        }
    }

    @Override
    public int size() {
        check.check();
        // Counts keys in the backing collection, so before a sync this can include keys for which
        // get returns null.
        return backingCollection.get().size();
    }

    @Override
    public boolean isEmpty() {
        check.check();
        return backingCollection.get().isEmpty();
    }

    @Override
    public boolean containsKey(Object key) {
        check.check();
        return map.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        check.check();
        // Scans every stored value in turn.
        return map.values().contains(value);
    }

    @Override
    public V get(Object key) {
        check.check();
        return map.get(key);
    }

    @Override
    public V put(K key, V value) {
        // The contents change only through the backing collection followed by sync.
        throw new UnsupportedOperationException();
    }

    @Override
    public V remove(Object key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> m) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException();
    }

    private final Collection<V> values = new AbstractCollection<V>() {

        @Override
        public Iterator<V> iterator() {
            check.check();
            // Yields values in the backing collection's order by looking up each key in the stored
            // map; a key not yet synced yields null.
            return Iterators.unmodifiableIterator(
                    Iterators.transform(
                            backingCollection.get().iterator(),
                            keyToValue));
        }

        @Override
        public int size() {
            check.check();
            return backingCollection.get().size();
        }
    };

    private final Function<K,V> keyToValue = new Function<K, V>() {
        @Override
        public V apply(K input) {
            check.check();
            return map.get(input);
        }
    };

    private final Function<K,Entry<K,V>> keyToEntry = new Function<K, Entry<K, V>>() {
        @Override
        public Entry<K, V> apply(K input) {
            check.check();
            // Each entry is a fresh SimpleEntry, so setValue on it changes only that entry and not
            // the map.
            return new AbstractMap.SimpleEntry<>(input, map.get(input));
        }
    };

    private final Set<Entry<K,V>> entrySet = new AbstractSet<Entry<K,V>>() {

        @Override
        public Iterator<Entry<K, V>> iterator() {
            check.check();
            return Iterators.unmodifiableIterator(
                    Iterators.transform(backingCollection.get().iterator(), keyToEntry));
        }

        @Override
        public int size() {
            check.check();
            return backingCollection.get().size();
        }
    };

    private final Set<K> keySet = new AbstractSet<K>() {

        @Override
        public boolean containsAll(Collection<?> c) {
            check.check();
            return backingCollection.get().containsAll(c);
        }

        @Override
        public boolean contains(Object o) {
            check.check();
            // Membership is decided by the backing collection, not by the stored map.
            return backingCollection.get().contains(o);
        }

        @Override
        public boolean isEmpty() {
            check.check();
            return backingCollection.get().isEmpty();
        }

        @Override
        public Iterator<K> iterator() {
            check.check();
            return Iterators.unmodifiableIterator(backingCollection.get().iterator());
        }

        @Override
        public int size() {
            check.check();
            return backingCollection.get().size();
        }
    };
    @Override
    public Set<K> keySet() {
        // The three views are fields created once per map, so each call returns the same instance.
        check.check();
        return keySet;
    }

    @Override
    public Collection<V> values() {
        check.check();
        return values;
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        check.check();
        return entrySet;
    }
}
