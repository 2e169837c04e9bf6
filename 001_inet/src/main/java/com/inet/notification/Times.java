package com.inet.notification;

/**
 * Data class for times
 */
public class Times
{
    /**
     * Start and end of one period in epoch milliseconds. The constructor does not check that start
     * comes before end.
     */
    private long startTime;
    private long endTime;

    /**
     * @param startTime the start time in millis
     * @param endTime the end time in millis
     */
    public Times( long startTime, long endTime )
    {
        super();
        this.startTime = startTime;
        this.endTime = endTime;
    }

    /**
     * @return the startTime in millis
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @return the endTime in millis
     */
    public long getEndTime()
    {
        return endTime;
    }
}
