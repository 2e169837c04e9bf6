package com.inet.usersandgroups.api.user;

import com.inet.plugin.ApplicationDescription;
import com.inet.usersandgroups.UsersAndGroups;

/**
 * Type of the user account.
 */
public enum UserAccountType
{
    /**
     * Administrator use.
     */
    Administrator,
    /**
     * Guest use.
     */
    Guest,
    /**
     * Standard use, the normal Use.
     */
    Standard,
    /**
     * Only for interim use.
     */
    Temp;

    /**
     * @return The Display Name of the Type (localized). For Standard the product title is prepended.
     */
    public String getDisplayName()
    {
        String pattern = "useraccounttype." + name();
        String text = UsersAndGroups.MSG.getMsg( pattern );
        if( this == UserAccountType.Standard )
        {
            // Only Standard gets the product title prepended, separated by a space.
            text = ApplicationDescription.get().getRemoteGuiInformation().getProductTitle() + " " + text;
        }
        return text;
    }

    /**
     * @return the Create label of the Type (localized).<br>
     *         For types other than Standard the display name is returned
     */
    public String getCreateLabel()
    {
        if( this == Standard )
        {
            // Only Standard has its own create label key. It is read without the product title
            // that getDisplayName prepends.
            String pattern = "useraccounttype." + name() + ".createlabel";
            return UsersAndGroups.MSG.getMsg( pattern );
        }
        return getDisplayName();
    }

    /**
     * @return the description of the type (localized), or null for types other than Administrator and Guest.
     */
    public String getDescription()
    {
        if( this == Administrator || this == Guest )
        {
            String pattern = "useraccounttype." + name() + ".description";
            return UsersAndGroups.MSG.getMsg( pattern );
        }
        // Standard and Temp have no description, so callers must handle null.
        return null;
    }

}
