package com.inet.cache;

/**
 * An object that can be stored in a {@link PersistenceStoreMap}. The serializer writes and reads it.
 *
 * @param <V> the serializable type
 * @param <S> the serializer type
 */
public interface InetSerializable<V extends InetSerializable<V, S>, S extends InetSerializer<V, S>> {

    /**
     * Get the serializer for this object. The serializer class needs a public constructor without parameters, because
     * it is created by its name on reading.
     *
     * @return the serializer
     */
    S getSerializer();
}
