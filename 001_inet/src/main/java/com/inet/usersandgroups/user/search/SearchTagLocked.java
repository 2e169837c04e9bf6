package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * A boolean {@link SearchTag} that contains a value that indicates whether an account is locked due to too many failed login attempts.
 */
public class SearchTagLocked extends SearchTag
{

    /**
     * Key that is used to access the value of this search tag.
     */
    public static final String KEY = "locked";

    /**
     * Boxed once, so valueAsInt always returns the same two Integer instances.
     */
    private static final Integer FALSE_INT = 0;

    private static final Integer TRUE_INT = 1;

    /**
     * Create a new instance
     */
    public SearchTagLocked()
    {
        // Indexed as 1 or 0. UserAccountMap builds its "locked" value with
        // SearchTagActive.valueAsInt, which yields the same numbers.
        super( KEY, SearchDataType.Integer, false, 100);
    }

    /**
     * The value of this {@link SearchTag} as integer.
     *
     * @param value the value to be converted
     * @return the value as integer
     */
    public static Integer valueAsInt( boolean value )
    {
        return value ? TRUE_INT : FALSE_INT;
    }

    /**
     * The value of this {@link SearchTag} as string.
     *
     * @param value the value to be converted
     * @return the value as string
     */
    public static String valueAsString( boolean value )
    {
        // Yields the same values as valueAsInt, in string form.
        return value ? "1" : "0";
    }
}
