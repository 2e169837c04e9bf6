/*
 * Declares the grouptype search tag using only the key, GuidTokenizer.INSTANCE and 0, and leaves
 * every other setting to that SearchTag constructor.
 */
package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

/**
 * A String {@link SearchTag} that contains the name of the type of a group.
 */
public class SearchTagGroupType extends SearchTag
{

    public static final String KEY = "grouptype";

    /**
     * Create a new instance
     */
    public SearchTagGroupType()
    {
        // the type name is indexed as one token, so names like "*" are found as they are
        super( KEY, GuidTokenizer.INSTANCE, 0 );
    }
}
