/*
 * Defines the "memberid" search tag with weight 100, whose tokenizer turns each element of a set
 * into its string form.
 */
package com.inet.usersandgroups.groups.search;

import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Set;
import java.util.stream.Collectors;

/**
 * key for the member ids
 */
public class MemberIdSearchTag extends SearchTag
{

    /**
     * create a new instance
     */
    public MemberIdSearchTag()
    {
        super( "memberid", createTokenizer(), 100 );
    }

    private static SearchTokenizer createTokenizer()
    {
        // The indexed value must be a Set; duplicates after conversion collapse into one token.
        return ( value, searchCacheValueParser ) -> ( (Set<?>)value ).stream()
                                                                     .map( Object::toString )
                                                                     .collect( Collectors.toSet() );
    }

}
