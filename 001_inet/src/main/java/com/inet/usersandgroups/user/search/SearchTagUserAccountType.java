package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

/**
 * A String {@link SearchTag} that contains the account type of an user account.
 */
public class SearchTagUserAccountType extends SearchTag
{

    public static final String KEY = "useraccounttype";

    /**
     * Create a new instance
     */
    public SearchTagUserAccountType()
    {
        // The account type is tokenized as plain text. UserAccountMap supplies it under the same
        // key.
        super( KEY, TextSearchTokenizer.DEFAULT, 0 );
    }

}
