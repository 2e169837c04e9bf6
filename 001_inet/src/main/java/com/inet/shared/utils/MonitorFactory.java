package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.util.WeakHashMap;

/**
 * Some locks for synchronized usage.
 */
@InternalApi
public class MonitorFactory {

  /**
   * Keys are held weakly, so an entry disappears once its key is unreachable. Equal keys share one
   * monitor.
   */
  private static final WeakHashMap<Object, Object> monitors = new WeakHashMap<>();

  /**
   * Get an {@link Object} to lock on it.
   *
   * @param key a key.
   * @return monitor to lock on it.
   */
  public static Object get(Object key) {
    // WeakHashMap is not thread-safe, so every lookup and insertion runs under this lock.
    synchronized (monitors) {
      Object monitor = monitors.get(key);
      if (monitor != null) {
        return monitor;
      } else {
        monitor = new Object();
        monitors.put(key, monitor);
        return monitor;
      }
    }
  }

}
