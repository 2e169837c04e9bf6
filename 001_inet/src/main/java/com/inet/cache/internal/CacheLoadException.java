package com.inet.cache.internal;

/**
 * Exception if the data could not loaded from swap.
 *
 */
class CacheLoadException extends RuntimeException {

    /**
     * Create a new exption.
     *
     * @param key the key of the data
     * @param t   the throwable
     */
    CacheLoadException( Object key, Throwable t ) {
        // The key's string form becomes the message, so a null key gives "null".
        super( String.valueOf( key ), t );

    }

    /**
     * Create a new exption.
     *
     * @param key   the key of the data
     * @param keyFound the current key
     */
    CacheLoadException( Object key, Object keyFound ) {
        // Used when the row read back holds a key other than the one requested. No cause is
        // attached.
        super( "Key changed: " + key + " --> " + keyFound );
    }

}
