package com.inet.cache;

/**
 * The strategy of a cache. It selects the list of the memory observer in which the entries of a cache are kept and
 * so the order in which they are swapped out on low memory.
 */
public enum CacheStrategy {

    /**
     * The values change often. They are swapped out last.
     */
    FrequentlyChanged,

    /**
     * The values are read and written in a normal way.
     */
    Normal,

    /**
     * The values are rarely read. They are swapped out first.
     */
    RarelyUsed
}
