package com.inet.search.index;

/**
 * A snapshot of the search result.
 */
class ResultSnapshot
{

    /** The left branch value */
    IndexNode leftSeries;

    /** The right branch value */
    IndexNode rightSeries;

    /** A snapshot value of the left branch */
    Integer leftCount;

    /** A snapshot value of the right branch */
    Integer rightCount;

    /**
     * The snapshot of the container
     */
    Object   payload;

}
