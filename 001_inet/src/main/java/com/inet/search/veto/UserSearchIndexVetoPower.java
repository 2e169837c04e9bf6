package com.inet.search.veto;

import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Vetoes while the user {@code SearchIndex} is initializing. The indexing is started on the first veto check.
 */
public class UserSearchIndexVetoPower implements VetoPower {

    public static final VetoType TYPE = new VetoType("searchindex", 400);

    private final SearchIndexVeto veto;

    private final AtomicBoolean started = new AtomicBoolean(false);

    private Runnable indexingStarter;

    /**
     * @param veto the {@code SearchIndexVeto}
     * @param indexingStarter the {@code Runnable} to start the indexing
     */
    public UserSearchIndexVetoPower(SearchIndexVeto veto, Runnable indexingStarter) {
        if (veto == null) {
            throw new IllegalArgumentException("veto must not be null");
        }
        if (indexingStarter == null) {
            throw new IllegalArgumentException("indexingStarter must not be null");
        }
        this.veto = veto;
        this.indexingStarter = indexingStarter;
    }

    @Override
    public @Nonnull VetoType getType() {
        return TYPE;
    }

    @Override
    public VetoSemaphore checkForVeto() {
        // Because of getAndSet, only the first of any concurrent checks starts the indexing
        // thread. Later checks just return the semaphore.
        if (!started.getAndSet(true)) {
            new Thread(indexingStarter).start();
        }
        // This returns null once the index has finished or failed, because SearchIndexVeto drops
        // its semaphore then.
        return veto.getVetoSemaphore();
    }
}
