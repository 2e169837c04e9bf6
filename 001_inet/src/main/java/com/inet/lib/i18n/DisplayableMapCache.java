/*
 * Builds and caches maps from a key to its display name for sets of DisplayableKey values, one map
 * per combination of owner object, modification count and the current thread's client locale. The
 * array and collection variants of getMap return early on empty input, then delegate to helpers
 * that build a HashMap on a cache miss. The supplier variant lets the caller build the map itself.
 * All three share one static MemoryStoreMap keyed by CacheKey, which compares its components
 * element by element.
 */
package com.inet.lib.i18n;

import com.inet.cache.MemoryStoreMap;
import com.inet.http.servlet.ClientLocale;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Cache used to generate maps for {@link Displayable}
 */
public class DisplayableMapCache {

    /**
     * Raw Map values let callers with different key types share one store; each entry is typed
     * again by the generic getMap signatures.
     */
    private final static MemoryStoreMap<CacheKey, Map> cache = new MemoryStoreMap<>( 60, true );

    /**
     * Handles a list of {@link Displayable} as part of an {@link Enum}. The result is cached.
     * 
     * @param k the elements to handle
     * @param t an element of that enum, used to get the class reference
     * @param modCount the modification count of the given list, if any modification happens the cache is
     *            reseted
     * @return the map
     * @param <K> the key type
     */
    public static <K extends Comparable<K>> @Nonnull Map<K, String> getMap( DisplayableKey<K>[] k,
                                                                            Object t,
                                                                            int modCount ) {
        // Empty input returns an immutable empty map without touching the cache.
        if( k.length == 0 ) {
            return Collections.emptyMap();
        }
        // Key components are passed as modCount, t, locale in this order; the elements of k are
        // not part of the key, so two different arrays with the same t, modCount and locale get
        // the same cached map.
        return fromKeyArray( k, modCount, t, ClientLocale.getThreadLocale() );
    }

    private static @Nonnull Map fromKeyArray( DisplayableKey[] k,
                                              @Nonnull Object... t ) {
        CacheKey key = new CacheKey( t );
        // On a hit the stored instance itself is returned, so all callers share it and must not
        // change it.
        Map result = cache.get( key );
        if( result == null ) {
            result = new HashMap<>();
            for( DisplayableKey key2 : k ) {
                // A duplicate key keeps the display name of its last occurrence. Names are
                // captured once when the map is built, so a later change only shows once modCount
                // or the locale differs.
                result.put( key2.getKey(), key2.getDisplayName() );
            }
            cache.put( key, result );
        }
        return result;
    }

    /**
     * Handles a list of {@link Displayable} as part of an {@link Enum}. The result is cached.
     * 
     * @param k the elements to handle
     * @param t an element of that enum, used to get the class reference
     * @param modCount the modification count of the given list, if any modification happens the cache is
     *            reseted
     * @return the map
     * @param <K> the key type
     */
    public static <K extends Comparable<K>> @Nonnull Map<K, String> getMap( Collection<? extends DisplayableKey<K>> k,
                                                                            Object t,
                                                                            int modCount ) {
        if( k.size() == 0 ) {
            return Collections.emptyMap();
        }
        // Same key layout as the array variant, so an array and a collection with equal t,
        // modCount and locale resolve to the same entry.
        return fromKeyCollection( k, modCount, t, ClientLocale.getThreadLocale() );
    }

    private static <K extends Comparable<K>> @Nonnull Map<K, String>
                                            fromKeyCollection( Collection<? extends DisplayableKey<K>> k,
                                                               @Nonnull Object... t ) {
        CacheKey key = new CacheKey( t );
        Map<K, String> result = cache.get( key );
        if( result == null ) {
            result = new HashMap<>();
            for( DisplayableKey<K> key2 : k ) {
                result.put( key2.getKey(), key2.getDisplayName() );
            }
            cache.put( key, result );
        }
        return result;
    }

    /**
     * Handles a list of {@link Displayable} as part of an {@link Enum}. The result is cached.
     * 
     * @param factory the elements to handle
     * @param t an element of that enum, used to get the class reference
     * @param modCount the modification count of the given list, if any modification happens the cache is
     *            reseted
     * @return the map
     * @param <K> the key type
     */
    public static <K extends Comparable<K>> @Nonnull Map<K, String> getMap( Supplier<Map<K, String>> factory,
                                                                            Object t,
                                                                            int modCount ) {
        // Components here are ordered t, modCount, locale, unlike the other variants, so a
        // supplier-built map does not match an array- or collection-built one for the same values
        // unless t equals modCount. The factory runs only on a miss, and its result is stored as
        // returned.
        CacheKey key = new CacheKey( t, modCount, ClientLocale.getThreadLocale() );
        Map<K, String> result = cache.get( key );
        if( result == null ) {
            result = factory.get();
            cache.put( key, result );
        }
        return result;
    }

    /**
     * The hash is computed once from the values array at construction, so the array must not
     * change afterwards; equality compares the elements pairwise in the same order.
     */
    static class CacheKey {

        private final Object[] values;

        private final int hash;

        CacheKey( @Nonnull Object... values ) {
            this.values = values;
            hash = Arrays.hashCode( values );
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals( @Nullable Object obj ) {
            return Arrays.equals( values, ( (CacheKey)obj ).values );
        }
    }
}
