package com.inet.font.unicode;

/**
 * A range of Unicode characters: a single block or a list of block groups.
 */
public interface IUnicodeRange {

    /**
     * Check if this range contains another range.
     *
     * @param range the other range
     * @return true, if the other range is part of this range
     */
    boolean contains( IUnicodeRange range );
}
