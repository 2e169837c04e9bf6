/*
 * Stand-in for a functional type of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.util;

/**
 * Gives a value and may fail.
 *
 * @param <T> the type of the value
 */
@FunctionalInterface
public interface SupplierWithException<T>
{
    /**
     * Gives the value.
     *
     * @return the value
     * @throws Exception if it can not be given
     */
    T get() throws Exception;
}
