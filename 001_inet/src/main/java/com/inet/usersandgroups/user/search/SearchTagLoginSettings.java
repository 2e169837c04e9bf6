package com.inet.usersandgroups.user.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.usersandgroups.api.user.LoginSettings;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A ID {@link SearchTag} that contains the login IDs of an user account.
 */
public class SearchTagLoginSettings extends SearchTag
{

    public static final String KEY = "loginsettings";

    /**
     * Create a new instance
     */
    public SearchTagLoginSettings()
    {
        // Tokens are built with settingsAsToken, so a search for a login id must build its token
        // the same way to match.
        super( KEY, SearchDataType.ID, false, createTokenizer(), 100 );
    }

    @SuppressWarnings("unchecked")
    private static SearchTokenizer createTokenizer()
    {
        return ( value, searchCacheValueParser ) -> {
            // The value must be a List of LoginSettings. A null value throws NullPointerException
            // at size(), and a wrong element type fails when the element is read.
            List<LoginSettings> list = (List<LoginSettings>)value;
            switch( list.size() )
            {
                // The empty and single-entry cases avoid allocating a HashSet. In the default
                // case, duplicate tokens collapse.
                case 0:
                    return Collections.emptySet();
                case 1:
                    LoginSettings settings = list.get( 0 );
                    return Collections.singleton( settingsAsToken( settings.getLoginSource(), settings.getLoginID() ) );
                default:
                    Set<String> values = new HashSet<>();
                    for( LoginSettings s : list )
                    {
                        values.add( settingsAsToken( s.getLoginSource(), s.getLoginID() ) );
                    }
                    return values;
            }

        };
    }

    /**
     * Create the token that is used for the LoginSettings
     *
     * @param loginSource the login source
     * @param loginID the login ID as entered in the search request of the login ID
     * @return the token used for the search
     */
    @Nonnull
    public static String settingsAsToken( String loginSource, String loginID )
    {
        // for the system login source '/' and '\' are treated alike, and the login ID is compared in lower case
        if( "system".equals( loginSource ) )
        {
            loginID = loginID.replace( '/', '\\' );
        }
        // Only the login id is lowercased, using the default locale. The source keeps its case.
        return loginSource + '|' + loginID.toLowerCase();
    }
}
