package com.inet.cache;

import com.inet.annotations.JsonData;
import com.inet.persistence.spi.PersistenceHelper;

import java.io.Serializable;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Key for a file persistence cache entry. The key can be create to store a cache entry in the PersistenceStoreMap. It
 * is a wrapper for a string which have length limits and some forbidden characters.
 *
 * The key contains additionally runtimeData which is not used but for caching, the runtiemData can contain additionally
 *  information for the the equals method to for example to exclude a flag in the cache.
 */
@JsonData
public class PersistenceKey implements Serializable {
    /**
     * The limit applies to the lowercased value. It is checked by create but not by
     * createFromDeserializedKey.
     */
    private static final int KEY_VALUE_LENGTH_LIMIT = 200;

    @Nonnull
    private final String     keyValue;
    /**
     * Transient, so the value is lost on Java serialization and a deserialized key always has null
     * runtimeData.
     */
    private transient Object runtimeData;

    /**
     * Only for deserialization
     */
    @SuppressWarnings({ "unused", "null" })
    private PersistenceKey() {
        // Only a deserialization framework leaves keyValue null through this constructor.
        this.keyValue = null;
    }

    private PersistenceKey( @Nonnull String keyValue, @Nullable Object runtimeData ) {
        this.runtimeData = runtimeData;
        // Lowercased, so keys that differ only in case are equal. A null keyValue throws
        // NullPointerException here, before any validation runs.
        this.keyValue = keyValue.toLowerCase();
    }

    /**
     * Create a new instance without a runtime information. This can be used to get elements from the cache.
     *
     * @param keyValue the value of the key
     * @return The key instance.
     */
    public static @Nonnull PersistenceKey create( @Nonnull String keyValue ) {
        PersistenceKey result = new PersistenceKey( keyValue, null );
        // Validation runs on the lowercased value stored in the key.
        validateKeyValue( result.keyValue );
        return result;
    }

    /**
     * Create a new instance which contains runtime information. The runtime information will not be serialized
     * and therefore also not be used for equals after loading.
     *
     * @param keyValue the value of the key
     * @param runtimeData runtime information which is only used during runtime.
     * @return The key instance.
     */
    public static @Nonnull PersistenceKey create( @Nonnull String keyValue, Object runtimeData ) {
        PersistenceKey result = new PersistenceKey( keyValue, runtimeData );
        validateKeyValue( result.keyValue );
        return result;
    }

    /**
     * Create a new instance from the key data that was deserialized from a data file or database. The result will
     * contain always runtimeData==null.
     *
     * @param keyValue the value of the key
     * @return The key instance without runtime information.
     */
    public static @Nonnull PersistenceKey createFromDeserializedKey( @Nonnull String keyValue ) {
        // No validation here: values read back from storage are accepted as they are.
        return new PersistenceKey( keyValue, null );
    }

    /**
     * The value that represent this key.
     *
     * @return the name of the key.
     */
    public @Nonnull String keyValue() {
        return keyValue;
    }

    static void validateKeyValue( String keyValue ) {
        if ( keyValue == null || keyValue.length() > KEY_VALUE_LENGTH_LIMIT ) {
            throw new IllegalArgumentException( "given key is invalid: " + keyValue );
        }
        // Further rules for forbidden characters come from PersistenceHelper.checkName.
        PersistenceHelper.checkName( keyValue );
    }

    @Override
    public @Nonnull String toString() {
        return keyValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses only keyValue, so keys that differ only in runtimeData land in the same
        // bucket.
        result = prime * result + ( ( keyValue == null ) ? 0 : keyValue.hashCode() );
        return result;
    }

    /**
     * @return the runtimeData that was used to create the key. Can be null.
     */
    public Object getRuntimeData() {
        return runtimeData;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( @Nullable Object obj )
    {
        if ( this == obj )
            return true;
        if ( obj == null )
            return false;
        if ( getClass() != obj.getClass() )
            return false;

        PersistenceKey other = (PersistenceKey)obj;
        // runtimeData is compared only when both sides have it. A key built without runtimeData
        // therefore matches a stored key with the same value and any runtimeData.
        if ( runtimeData != null && other.runtimeData != null && !Objects.equals( runtimeData, other.runtimeData ) ) {
            return false;
        }
        if (!Objects.equals(keyValue, other.keyValue))
            return false;

        return true;
    }
}
