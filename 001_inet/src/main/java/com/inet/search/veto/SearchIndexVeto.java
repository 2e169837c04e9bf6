/*
 * Reports the progress of one search index's initialization through a veto semaphore. The
 * constructor sets a waiting message. Once an engine is handed over, the status message reports
 * that engine's running index count. Progress calls set a percentage, and finishing or failing
 * completes the semaphore and drops it. After that, every setter does nothing.
 */
package com.inet.search.veto;

import com.inet.plugin.veto.VetoSemaphore;
import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * This class represents a single SearchIndex and indicates an ongoing initialization of that index.
 */
public class SearchIndexVeto {

    private VetoSemaphore semaphore;

    private String indexName;

    private IndexSearchEngine<?> searchEngine;

    /**
     * Create the veto for an index.<br>
     *
     * @param indexName the name of the index
     */
    public SearchIndexVeto(@Nonnull String indexName) {
        this.indexName = indexName;
        this.semaphore = new VetoSemaphore(IndexSearchEngine.MSG) {
            @Override
            public String getStatusMessage() {
                // Reads the field once into a local so a concurrent finish or fail, which clears
                // it, cannot null it between the check and the call.
                IndexSearchEngine<?> searchIndex = searchEngine;
                if (searchIndex != null) {
                    return IndexSearchEngine.MSG.getMsg("executingInitOfIndex", indexName, searchIndex.getRunningIndexCount());
                }
                return super.getStatusMessage();
            }
        };
        this.semaphore.setStatusMessage("waitingForInitOfIndex", indexName);
    }

    /**
     * @return a semaphore for the veto
     */
    public VetoSemaphore getVetoSemaphore() {
        return semaphore;
    }

    public void setStatusToStartingInitOfIndex(IndexSearchEngine<?> searchEngine) {
        if (semaphore != null) {
            this.searchEngine = searchEngine;
        }
    }

    public synchronized void setProgress(int processedEntries, int totalEntryCount) {
        if (semaphore != null) {
            int status = 0;
            if (totalEntryCount > 0) {
                // Integer percentage, for example 50 of 200 entries gives 25. A total of zero or
                // less reports 0 instead of dividing by zero.
                status = processedEntries * 100 / totalEntryCount;
            }
            semaphore.setStatusPercentage(status);
        }
    }

    public synchronized void setStatusToFinishedInitOfIndex() {
        if (semaphore != null) {
            searchEngine = null;
            semaphore.setStatusPercentage(100);
            semaphore.setStatusMessage("finishedInitOfIndex", indexName);
            semaphore.complete(null);
            // Clearing the semaphore makes later finish, fail or progress calls no-ops, so it
            // completes only once.
            semaphore = null;
        }
    }

    public synchronized void setStatusToFailedInitOfIndex() {
        if (semaphore != null) {
            searchEngine = null;
            semaphore.setStatusMessage("failedInitOfIndex", indexName);
            semaphore.complete(null);
            semaphore = null;
        }
    }
}
