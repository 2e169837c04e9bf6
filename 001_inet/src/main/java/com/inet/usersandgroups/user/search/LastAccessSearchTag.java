package com.inet.usersandgroups.user.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A {@link SearchTag} for the last access that displays an unknown value if lastAccess is 0.
 */
public class LastAccessSearchTag extends SearchTag
{

    /**
     * Create a new instance
     */
    public LastAccessSearchTag()
    {
        super( "lastaccess", SearchDataType.Date, false, 100, () -> UsersAndGroups.getFieldDisplayName( "lastaccess" ) );
    }

    @Override
    public @Nonnull String getDisplayValue( Object object )
    {
        // Zero is shown as the localized "unknown" text in the locale of the current thread. The
        // value must be a Long, and other types throw ClassCastException.
        if( object != null && ( (Long)object ).longValue() == 0 )
        {
            Locale locale = ClientLocale.getThreadLocale();
            return UsersAndGroups.MSG.getMsg( locale, "field.lastaccess.unknown" );
        }
        return super.getDisplayValue( object );
    }

    /**
     * Text search is enabled if there is no current user, otherwise only for administrators.
     */
    @Override
    public boolean isTextSearchEnabled()
    {
        // With no current user account, text search stays enabled. Otherwise it requires the
        // administrator permission.
        if( UserManager.getInstance().getCurrentUserAccountID() == null )
        {
            return true;
        }
        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }
}
