/*
 * Declares the useraccountdisplayname search tag, which splits display names with the default text
 * tokenizer so they can be found by words in the text search.
 */
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * A String {@link SearchTag} that contains the display name of a user account. It is part of the text search.
 */
public class SearchTagUserAccountDisplayName extends SearchTag
{

    public static final String KEY = "useraccountdisplayname";

    /**
     * Create a new instance
     */
    public SearchTagUserAccountDisplayName()
    {
        // The lambda runs only when the display name is requested.
        super( KEY, TextSearchTokenizer.DEFAULT, 150, () -> UsersAndGroups.getFieldDisplayName( KEY ) );
    }
}
