package com.inet.thread;

import javax.annotation.Nonnull;

/**
 * A provider for a {@link RunnableSession}
 */
public interface SessionProvider
{

    /**
     * Get or create a {@link RunnableSession} for the given session provider
     * 
     * @return the runnable session of this session producer
     */
    public @Nonnull RunnableSession getOrCreateSession();
}
