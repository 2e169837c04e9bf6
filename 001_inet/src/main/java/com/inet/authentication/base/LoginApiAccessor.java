package com.inet.authentication.base;

import com.inet.classloader.I18nMessages;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is used by plugins who do not depend on UsersAndGroups
 */
public class LoginApiAccessor
{
    /**
     * I18N of this plugin.
     */
    public static final I18nMessages I18N = new I18nMessages( "com.inet.authentication.i18n.Authentication",
                                                              LoginApiAccessor.class );

    /**
     * Default accessor until setInstance replaces it; getInstance returns whatever is set at the
     * time of the call.
     */
    @Nonnull
    private static LoginApiAccessor instance = new LoginApiAccessor();

    /**
     * Do not extend to work as expected
     */
    @SuppressWarnings( "deprecation" )
    LoginApiAccessor()
    {
        // Package-private, so only classes in this package can create or subclass the accessor.
        super();
    }

    /**
     * @return an instance of the accessor
     */
    public static @Nonnull LoginApiAccessor getInstance()
    {
        return instance;
    }

    /**
     * Set the Accessor for the application, does not work for plugins except the one that implements UsersAndGroups
     *
     * @param newInstance the new instance to using as accessor
     */
    static void setInstance( @Nonnull LoginApiAccessor newInstance )
    {
        // Null is rejected with a NullPointerException, so getInstance never returns null.
        instance = Objects.requireNonNull( newInstance );
    }

    /**
     * Use in plugins without UsersAndGroups dependency to register a new user account.
     * This won't work if the application does not have a UsersAndGroups plugin.
     *
     * @param userAccountType the UserAccountType of the new user.
     * @param loginSettings   the first login settings
     * @param userData        the user data.
     * @return the created user or null
     * @throws IllegalArgumentException if illegal data is used
     */
    @SuppressWarnings( "unused" )
    public @Nullable UserAccount createUserAccount( @Nonnull UserAccountType userAccountType,
                                                    @Nonnull LoginSettings loginSettings,
                                                    @Nonnull MutableUserData userData )
        throws IllegalArgumentException
    {
        // UserManager takes the user data before the login settings, the reverse of this method's
        // parameter order.
        return UserManager.getInstance().createUserAccount( userAccountType, userData, loginSettings );
    }

    /**
     * @return whether the add sign-up mode is active; false for this accessor
     */
    public boolean isAddSignUpMode()
    {
        // Fixed to false in this class; an accessor installed through setInstance may answer
        // differently.
        return false;
    }

}
