/*
 * Keeps each value in a ValueReference that carries its key and is registered with one shared
 * ReferenceQueue. Once the collector clears a value, its reference is put on the queue. Every
 * public method is synchronized and drains the queue first through expunge. Cleanup is therefore
 * lazy and runs only when the map is used. A value can still be collected between expunge and the
 * read, so get may return null for a key that keySet or size just counted.
 */
package com.inet.shared.utils;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * A thread safe map that holds its values weakly. An entry disappears once its value is unreachable.
 *
 * @param <K> the type of the keys
 * @param <V> the type of the values
 */
public class WeakValueMap<K, V> {

  private final Map<K, ValueReference<K, V>> map = new HashMap<>();

  /**
   * Receives the references of collected values; only expunge polls it.
   */
  private final ReferenceQueue<V> queue = new ReferenceQueue<>();

  /**
   * The reference to a value that knows its key, so the entry can be removed.
   */
  private static class ValueReference<K, V> extends WeakReference<V> {

    /**
     * Held strongly so expunge can find the map entry after the value itself is gone.
     */
    private final K key;

    ValueReference(K key, V value, ReferenceQueue<V> queue) {
      super(value, queue);
      this.key = key;
    }
  }

  /**
   * @param key the key
   * @return the value or null
   */
  public synchronized @Nullable V get(Object key) {
    expunge();
    ValueReference<K, V> ref = map.get(key);
    return ref != null ? ref.get() : null;
  }

  /**
   * Get the entry with the key as it was stored.
   *
   * @param key the key
   * @return the entry or null
   */
  public synchronized @Nullable Entry<K, V> getEntry(Object key) {
    expunge();
    ValueReference<K, V> ref = map.get(key);
    V value = ref != null ? ref.get() : null;
    // Returns the key instance that was stored, which may be a different but equal object than the
    // argument.
    return value != null ? new SimpleImmutableEntry<>(ref.key, value) : null;
  }

  /**
   * @param key the key
   * @param value the value
   * @return the previous value or null
   */
  public synchronized @Nullable V put(K key, V value) {
    expunge();
    ValueReference<K, V> ref = map.put(key, new ValueReference<>(key, value, queue));
    // The replaced reference stays registered with the queue; expunge's conditional remove keeps
    // it from deleting the new entry.
    return ref != null ? ref.get() : null;
  }

  /**
   * @return the count of the entries
   */
  public synchronized int size() {
    expunge();
    return map.size();
  }

  /**
   * @return a copy of the keys
   */
  public synchronized Set<K> keySet() {
    expunge();
    return new HashSet<>(map.keySet());
  }

  /**
   * Remove the entries whose values were collected.
   */
  @SuppressWarnings("unchecked")
  private void expunge() {
    ValueReference<K, V> ref;
    while ((ref = (ValueReference<K, V>)queue.poll()) != null) {
      // The two-argument remove deletes only if the key still maps to this exact reference, so a
      // stale reference of a replaced value leaves the newer entry alone.
      map.remove(ref.key, ref);
    }
  }
}
