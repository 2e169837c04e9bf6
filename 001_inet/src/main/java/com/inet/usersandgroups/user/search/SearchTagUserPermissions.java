/*
 * Defines the "permissions" search tag, a string map over the permission display names, whose
 * inclusion in the text search depends on configuration, a per-session override and field
 * availability. The order of these checks decides which one wins.
 */
package com.inet.usersandgroups.user.search;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.permissions.Permission;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.StringMapSearchTokenizer;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Search tag for the permissions of an user
 */
public class SearchTagUserPermissions extends SearchTag
{

    /**
     * Session local variable that can exclude the searchtag permissions from the text search.
     */
    public static final SessionLocal<Boolean> DO_NOT_INCLUDE_IN_TEXT_SEARCH = new SessionLocal<>();

    /**
     * Read on each call of isTextSearchEnabled, so a change to the setting takes effect
     * immediately.
     */
    private static final ConfigValue<Boolean> systemPermissionEnabled =
            new ConfigValue<Boolean>( ConfigKey.SYSTEMPERMISSION_ENABLED );

    public static final String KEY = "permissions";

    /**
     * Creates a new {@link SearchTagUserPermissions}
     */
    public SearchTagUserPermissions()
    {
        super( KEY, SearchDataType.StringMap, false, new StringMapSearchTokenizer(), 0, () -> UsersAndGroups.getFieldDisplayName( KEY ), true );
    }

    @Override
    public @Nonnull Map<String, String> getMapData()
    {
        return Permission.getDisplayNameMap();
    }

    @Override
    public boolean isTextSearchEnabled()
    {
        // When system permissions are disabled in the configuration, the tag is never text
        // searchable, whatever the session says.
        if( !systemPermissionEnabled.get().booleanValue() )
        {
            return false;
        }
        // A session value, if set, overrides the field-availability rule: TRUE excludes the tag,
        // FALSE includes it.
        Boolean doNotInclude = DO_NOT_INCLUDE_IN_TEXT_SEARCH.get();
        if( doNotInclude != null )
        {
            return !doNotInclude.booleanValue();
        }
        return UserField.includeInTextSearchDependingOnFieldAvailability( "fieldtype_permission" ).getAsBoolean();
    }
}
