/*
 * Stores values of any length in a java.util.prefs node by keeping the first 8192 characters under
 * the key itself and each further slice under "key$1", "key$2" and so on. get reads the base value
 * and, only when it is full length, appends chunks until one is missing or shorter than the limit.
 * put first removes the old base and chunks, then writes the new slices, and keys hides the chunk
 * keys. Chunk reads and writes run under MacPreferencesWrapper.LOCK, so a reader never sees a
 * half-written set of chunks.
 */
package com.inet.config;

import java.util.ArrayList;
import java.util.List;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import com.inet.persistence.spi.MacPreferencesWrapper;

/**
 * Backing store that splits long values into chunks.
 */
class ChunkingPreferencesStore implements BackingStore {
    /** Maximum length of a single stored value */
    private static final int MAX_VALUE_BYTE_LENGTH = 8192; // 8kb

    private final Preferences preferences;

    /**
     * A new instance of the backing store.
     * 
     * @param preferences the persistence store.
     */
    ChunkingPreferencesStore(Preferences preferences) {
        this.preferences = preferences;
    }

    /**
     * Get a value from the preference. This will read all chunks from the persistence. In additon all
     * {@link Preferences}-doings are synchronized with a single object
     * 
     * @param key the name of the value.
     * @param def the default value if the name is not found.
     * @return the value.
     */
    @Override
    public String get(String key, String def) {
        // Fast path without the lock: a value shorter than the limit cannot have chunks. A null
        // result means the key is absent and def was null.
        String result = preferences.get(key, def);
        if (result == null) {
            return null;
        }
        if (result.length() < MAX_VALUE_BYTE_LENGTH) {
            return result;
        }
        // we have a key > 8k
        synchronized (MacPreferencesWrapper.LOCK) {
            // another thread may have changed it, so get it again
            result = preferences.get(key, def);
            // Read again under the lock because a concurrent put may have removed or rewritten the
            // chunks since the first read.
            if (result == null) {
                return null;
            }
            if (result.length() < MAX_VALUE_BYTE_LENGTH) {
                return result;
            }

            // the value filled to the MAX_VALUE_BYTE_LENGTH, there may be additional chunks available
            StringBuilder sb = new StringBuilder(result);
            // Chunk numbering starts at 1, the first index put writes. Example: a 20000-char value
            // is read as 8192 chars from the base, 8192 from "$1" and 3616 from "$2", and the
            // short "$2" ends the reading.
            sb = readChunks(key, sb, 1);
            result = sb.toString();
        }
        return result;
    }

    /*
     * return the whole value as string supplied as StringBuilder
     */
    private StringBuilder readChunks(String key, StringBuilder sb, int offset) {
        // The "" default makes a missing chunk look empty, which ends the chain.
        String chunk = preferences.get(key + "$" + offset, "");
        if (chunk.length() == 0) {
            return sb;
        }
        sb.append(chunk);
        // Only a full-length chunk can be followed by another, so a shorter one is the last; a
        // full last chunk costs one more lookup that finds nothing.
        if (chunk.length() != MAX_VALUE_BYTE_LENGTH) {
            return sb;
        }
        return readChunks(key, sb, offset + 1);
    }

    /**
     * Set a value of the preference. This write all chunks to the persistence. In additon all
     * {@link Preferences}-doings are synchronized with a single object
     * 
     * @param key the name of the value.
     * @param value the value to store.
     */
    @Override
    public void put(String key, String value) {
        // The lock spans removal and all writes. Removing first matters because reading continues
        // while chunks are full length: a stale "$2" from a longer old value would be appended to
        // a new value whose "$1" is full.
        synchronized (MacPreferencesWrapper.LOCK) {
            // make sure to clean up all possible chunks
            remove(key);
            // Lengths are String character counts. A value of exactly 8192 chars fits the base key
            // alone; get then probes "$1", which the removal above has cleared.
            if (value.length() <= MAX_VALUE_BYTE_LENGTH) {
                preferences.put(key, value);
                return;
            }

            // offset / MAX_VALUE_BYTE_LENGTH is 1 here, the first chunk index.
            int offset = MAX_VALUE_BYTE_LENGTH;
            preferences.put(key, value.substring(0, offset));
            writeChunks(key, value.substring(offset), offset / MAX_VALUE_BYTE_LENGTH);
        }
    }

    /**
     * Write chunks under subkeys to persistence. The value parameter contains only additional chunks, the base key are
     * already written, if this method is called.
     */
    private void writeChunks(String key, String value, int offset) {
        // Each call writes one full slice and recurses with the rest and the next index. Example:
        // 11808 remaining chars at index 1 become 8192 under "$1" and 3616 under "$2".
        if (value.length() > MAX_VALUE_BYTE_LENGTH) {
            preferences.put(key + "$" + offset, value.substring(0, MAX_VALUE_BYTE_LENGTH));
            value = value.substring(MAX_VALUE_BYTE_LENGTH);
            offset++;
            writeChunks(key, value, offset);
        } else {
            preferences.put(key + "$" + offset, value);
        }
    }

    /**
     * Delete a value from the preference. This will delete all chunks from the persistence. In additon all
     * {@link Preferences}-doings are synchronized with a single object
     * 
     * @param key the name of the value.
     */
    @Override
    public void remove(String key) {
        synchronized (MacPreferencesWrapper.LOCK) {
            preferences.remove(key);
            removeChunks(key, 1);
        }
    }

    private void removeChunks(String key, int offset) {
        String chunkKey = key + "$" + offset;
        String chunk = preferences.get(chunkKey, null);
        // The walk stops at the first missing index, so it relies on chunk indexes being
        // contiguous, as writeChunks writes them.
        if (chunk != null) {
            // we found a chunk, remove it
            preferences.remove(chunkKey);
            removeChunks(key, ++offset);
        }
    }

    /**
     * Delete all values from the preference node.
     *
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    @Override
    public void clear() throws BackingStoreException {
        preferences.clear();
    }

    /**
     * Forces any changes in the contents of this preference node to the persistent store.
     * 
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    @Override
    public void flush() throws BackingStoreException {
        preferences.flush();
    }

    /**
     * Ensures that future reads from this preference's backing store reflect any changes that were committed to the
     * persistent store prior to the invocation.
     *
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    @Override
    public void sync() throws BackingStoreException {
        preferences.sync();
    }

    /**
     * Keys stored in this node. The keys of additional chunks will not be returned. No child node will be returned.
     *
     * @return Array of <tt>String</tt> keys.
     * @throws BackingStoreException if this operation cannot be completed due to a failure in the backing store, or
     *             inability to communicate with it.
     */
    @Override
    public String[] keys() throws BackingStoreException {
        String[] keys = preferences.keys();
        List<String> filteredKeys = new ArrayList<>();
        for (String key : keys) {
            // Hides every key of the form name$digits, such as "cfg$2", including a caller's own
            // key that happens to match.
            if (!key.matches("[^$]+\\$\\d+")) {
                filteredKeys.add(key);
            }
        }
        return filteredKeys.toArray(new String[0]);
    }
}
