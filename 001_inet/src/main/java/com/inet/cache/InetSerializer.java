package com.inet.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.annotation.Nonnull;

/**
 * Interface that must be implemented to be used with the PersistenceStoreMap
 *
 * @param <V> the serializable type
 * @param <S> the serializer type
 */
public interface InetSerializer<V extends InetSerializable<V,S>, S extends InetSerializer<V, S>>
{
    /**
     * Serialization method. Ensure that readers read exactly the same values and in the same order.
     *
     * @param out OutputStream
     * @param instance Instance of InetSerializable
     * @throws IOException Exceptions
     */
    void write(final @Nonnull OutputStream out, final V instance) throws IOException;

    /**
     * Deserialization method. Should be consistent with {@link #write(OutputStream, InetSerializable)} method.
     *
     * @param in InputStream
     * @return Instance of InetSerializable
     * @throws IOException Exceptions
     */
    V read(final @Nonnull InputStream in) throws IOException;
}
