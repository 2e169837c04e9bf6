package com.inet.plugin.veto;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension that can hold back the full availability of the server after the start, e.g. while an index is built.
 * 
 * @see VetoManager
 */
public interface VetoPower
{
    /**
     * @return the kind of this veto
     */
    @Nonnull
    VetoType getType();

    /**
     * Check if there is a veto.
     * 
     * @return the semaphore that completes when the veto ends, or null if there is no veto
     */
    @Nullable
    VetoSemaphore checkForVeto();
}
