/*
 * Declares useraccountid, the user search tag of data type ID with the GUID tokenizer, so an
 * account is matched by its complete ID.
 */
package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

/**
 * A {@link SearchTag} that contains the ID of a user account. It is the primary tag of the user search.
 */
public class SearchTagUserAccountId extends SearchTag
{

    public static final String KEY = "useraccountid";

    /**
     * Create a new instance
     */
    public SearchTagUserAccountId()
    {
        // the ID is indexed as one token
        super( KEY, SearchDataType.ID, false, GuidTokenizer.INSTANCE, 0 );
    }
}
