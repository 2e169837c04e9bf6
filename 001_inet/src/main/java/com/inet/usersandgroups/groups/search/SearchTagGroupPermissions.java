/*
 * Declares the permissions search tag for groups, whose values are string maps split by
 * StringMapSearchTokenizer. The permission keys found in the data are turned into readable names
 * through the map that Permission provides.
 */
package com.inet.usersandgroups.groups.search;

import com.inet.permissions.Permission;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.StringMapSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Search tag for the permissions of a group.
 */
public class SearchTagGroupPermissions extends SearchTag
{

    public static final String KEY = "permissions";

    /**
     * Create a new instance
     */
    public SearchTagGroupPermissions()
    {
        // The display name is passed as a lambda, so UsersAndGroups looks it up only when the tag
        // is asked for it, not when the tag is built.
        super( KEY, SearchDataType.StringMap, false, new StringMapSearchTokenizer(), 0, () -> UsersAndGroups.getFieldDisplayName( KEY ), false );
    }

    @Override
    public @Nonnull Map<String, String> getMapData()
    {
        // the index holds Permission values, which are shown through this display name map
        return Permission.getDisplayNameMap();
    }
}
