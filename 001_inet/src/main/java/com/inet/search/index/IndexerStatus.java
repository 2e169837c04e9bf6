/*
 * Carries the indexing state of one index as a data object. The fields are set only by the
 * constructor and have no accessors here; a count of -1 and a start time below 1 mark that no
 * indexing runs.
 */
package com.inet.search.index;

import com.inet.annotations.JsonData;

/**
 * The state of the indexing of a search engine, sent as JSON.
 */
@JsonData
public class IndexerStatus
{

    private String  name;

    private boolean running;

    private int     count;

    private long    batchCount;

    private long    startTime;

    /**
     * Create the status.
     *
     * @param name the name of the index
     * @param running true if a reindex is running
     * @param count the count of indexed entries of the running indexing, -1 if none is running
     * @param batchCount the count of batch processing files
     * @param startTime the start time of the running indexing, less than 1 if none is running
     */
    public IndexerStatus( String name, boolean running, int count, long batchCount, long startTime )
    {
        this.name = name;
        this.running = running;
        this.count = count;
        this.batchCount = batchCount;
        this.startTime = startTime;
    }
}
