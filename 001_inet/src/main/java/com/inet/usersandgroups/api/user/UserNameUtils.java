package com.inet.usersandgroups.api.user;

/**
 * Helper methods for user names and their domain part
 */
public class UserNameUtils
{
    /**
     * Make sure that all slash characters are the same in a username
     * 
     * @param userName the username
     * @return a user name where all slash characters are the same
     */
    public static String normalizeSlashChars( String userName )
    {
        // Null or blank names are rejected here, so every public helper that normalizes throws
        // IllegalArgumentException for them.
        throwIfInvalid( userName );
        // Example: "dom\\name" becomes "dom/name", so later code only has to look for '/'.
        return userName.replace( "\\", "/" );
    }

    /**
     * Check if a username contains a domain
     * 
     * @param userName the username
     * @return true if a domain is available
     */
    public static boolean containsDomain( String userName )
    {
        // Either slash style counts, because the check runs on the normalized name.
        return normalizeSlashChars( userName ).indexOf( '/' ) > -1;
    }

    /**
     * Remove any domain from the username
     * 
     * @param userName the username
     * @return the username without a domain
     */
    public static String removeDomain( String userName )
    {
        String name = normalizeSlashChars( userName );
        // Only the first slash splits the name. Example: "a/b/c" gives "b/c", and "dom/" gives an
        // empty string.
        int index = name.indexOf( '/' );
        // Without a slash, the input itself is returned, which is equal to its normalized form
        // because it held no backslash either.
        return index > -1 ? name.substring( index + 1 ) : userName;
    }

    /**
     * Check if user name is not null and not empty.
     * 
     * @param userName the user name
     * @return true if it is not null and not empty after trim
     */
    public static boolean isValid( String userName )
    {
        try
        {
            throwIfInvalid( userName );
            return true;
        }
        catch( IllegalArgumentException e )
        {
            // Turns the exception into false, so null and blank names give false here instead of
            // throwing.
            return false;
        }
    }

    /**
     * Check if user name is not null and not empty. Throws {@link IllegalArgumentException} otherwise.
     * 
     * @param userName the user name
     */
    public static void throwIfInvalid( String userName )
    {
        if( userName == null )
        {
            throw new IllegalArgumentException( "user name must not be null" );
        }
        // trim() removes only characters up to U+0020, so a name of only spaces or tabs is
        // rejected.
        if( userName.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "user name must not be empty after trim" );
        }
    }
}
