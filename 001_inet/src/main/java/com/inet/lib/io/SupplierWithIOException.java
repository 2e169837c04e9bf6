package com.inet.lib.io;

import java.io.IOException;

/**
 * An {@link java.util.function.Supplier} similar interface that throws {@link IOException}
 * 
 * @param <T> the type of the result
 */
@FunctionalInterface
public interface SupplierWithIOException<T> {

    /**
     * Gets a result.
     *
     * @return a result
     * @throws IOException if an I/O error occurs
     */
    T get() throws IOException;
}
