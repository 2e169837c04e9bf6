package com.inet.thread;

import java.io.Closeable;

import javax.annotation.Nonnull;

/**
 * A scope for freeing all data added to a {@link com.inet.thread.SessionLocal} object in a method.
 */
public class SessionScope implements Closeable
{
    /**
     * Field initializers run before the constructor body, so the values are saved before they are
     * removed. close puts them back.
     */
    private SessionLocal.SessionValues handle = SessionLocal.copyCurrentValues();

    /**
     * Create new scope. The class must always be used with try with resources to perform {@link #close()} always.
     */
    private SessionScope()
    {
        SessionLocal.allRemoveThreadFromSession();
    }

    /**
     * Open new scope. The class must always be used with try with resources to perform {@link #close()} always.
     */
    public static @Nonnull SessionScope open()
    {
        return new SessionScope();
    }

    @Override
    public void close()
    {
        SessionLocal.restoreValues( handle );
    }
}
