package com.inet.usersandgroups.user.search;

import com.inet.search.SearchTag;

import java.util.Collections;
import java.util.Set;

/**
 * A {@link SearchTag} that contains the auth group names of a user account.
 */
public class AuthGroupNameSearchTag extends SearchTag
{

    /**
     * create a new instance
     */
    @SuppressWarnings("unchecked")
    public AuthGroupNameSearchTag()
    {
        super( "authgroupname", ( value, searchCacheValueParser ) -> {
            // A null value, for which UserAccountMap has no names, yields no tokens. Otherwise the
            // set is used as the tokens as is.
            if( value == null )
            {
                return Collections.emptySet();
            }
            return (Set<String>)value;
        }, 100 );

    }

}
