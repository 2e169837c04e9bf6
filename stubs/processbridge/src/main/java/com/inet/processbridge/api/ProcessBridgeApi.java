/*
 * Stand-in for the API extension of the process bridge host (plugin "processbridge"), which is not part of this tree.
 */
package com.inet.processbridge.api;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An API that the process bridge offers to the other process: the public static methods of its classes, called by
 * JSON-RPC as "SimpleClassName.method".
 */
public interface ProcessBridgeApi
{
    /**
     * Returns the classes whose static methods are called.
     *
     * @return the classes
     */
    @Nonnull
    List<Class<?>> getClasses();

    /**
     * Whether each call runs on its own thread, so that a long call does not hold up the calls after it. Its answer
     * then comes when it is done.
     *
     * @return true if the calls are asynchronous
     */
    boolean isAsynchronous();
}
