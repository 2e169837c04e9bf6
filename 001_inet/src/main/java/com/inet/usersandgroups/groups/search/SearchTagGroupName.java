/*
 * Defines the "groupname" search tag, a string map whose map data is every group's display name
 * and whose values are resolved back to a group by its GUID for display.
 */
package com.inet.usersandgroups.groups.search;

import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A String {@link SearchTag} that contains the displayed group name of an group account.
 */
public class SearchTagGroupName extends SearchTag
{

    public static final String KEY = "groupname";

    /**
     * Create a new instance
     */
    public SearchTagGroupName()
    {
        super( KEY, SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 150,
               () -> UsersAndGroups.getFieldDisplayName( KEY ), true );
    }

    /**
     * Asks the recovery-enabled group manager for all group display names on each call.
     */
    @Override
    public @Nonnull Map<String, String> getMapData()
    {
        return UserGroupManager.getRecoveryEnabledInstance().getAllGroupDisplayNames();
    }

    /**
     * The value is read as a group GUID in text form; a null value or an id with no matching group
     * both give an empty string.
     */
    @Override
    public @Nonnull String getDisplayValue( Object value )
    {
        if( value == null )
        {
            return "";
        }
        UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup( GUID.valueOf( value.toString() ) );
        return group != null ? group.getDisplayName() : "";
    }
}
