/*
 * Immutable end-exclusive index range; the constructor does not check its arguments, so
 * non-negative, ordered values depend on the caller.
 */
package com.inet.shared.search;

/**
 * A range of non-negative indexes, from left (inclusive) to right (exclusive).
 */
public class PositiveIntRange
{

    private final int left;

    private final int right;

    /**
     * Create a range.
     *
     * @param left the left index, inclusive
     * @param right the right index, exclusive
     */
    public PositiveIntRange( int left, int right )
    {
        this.left = left;
        this.right = right;
    }

    /**
     * @return the left index, inclusive
     */
    public int getLeft()
    {
        return left;
    }

    /**
     * @return the right index, exclusive
     */
    public int getRight()
    {
        return right;
    }

    /**
     * @return the number of indexes in the range
     */
    public int getLength()
    {
        // Because right is exclusive, 3 to 8 covers 3, 4, 5, 6 and 7 and gives 5; a right below
        // left gives a negative length.
        return right - left;
    }
}
