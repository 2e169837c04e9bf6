/*
 * Provides the product login, in which user name and password are checked against the hashed
 * password stored with each user manager account of this login source. The provider creates a
 * ProductLoginProcessor for each login. Its check looks up the account by the typed user name,
 * compares the password with the hash, and on success takes that name as the login ID. Its
 * priority of 100 places it before the master login.
 */
package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.lib.util.PasswordHashing;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login "product" with user name and password of the accounts of the user manager. The password is kept with the
 * account as hash of {@link PasswordHashing} in the field {@link #PASSWORD}.
 */
public class ProductAuthenticationProvider extends BasicAuthenticationProvider
{
    /**
     * The name of this login.
     */
    public static final String            NAME     = "product";

    /**
     * The user field with the password hash.
     */
    public static final UserField<String> PASSWORD = new UserField<String>( "productpassword" )
    {
        @Override
        public boolean isValueChangeLoggable()
        {
            // Changes of this field report themselves as not loggable to whatever logs value
            // changes.
            return false;
        }
    };

    @Override
    public @Nonnull String name()
    {
        return NAME;
    }

    @Override
    public int getPriority()
    {
        return 100;
    }

    @Override
    public @Nonnull LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return new ProductLoginProcessor( description );
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( "provider.product" );
    }

    /**
     * Checks the password against the hash of the user account with this login.
     */
    @SuppressWarnings( "serial" )
    private static class ProductLoginProcessor extends BasicLoginProcessor
    {
        private String loginID;

        ProductLoginProcessor( AuthenticationDescription description )
        {
            super( description );
        }

        @Override
        public String getLoginID()
        {
            return loginID;
        }

        @Override
        public boolean supportsRoles()
        {
            return false;
        }

        @Override
        public boolean isWebUserInRole( String role )
        {
            return false;
        }

        @Override
        protected boolean transferClientLoginData( @Nonnull String username, @Nonnull String password, @Nonnull HttpServletRequest request,
                                                   @Nonnull HttpServletResponse response )
        {
            UserAccount account = UserManager.getInstance().findActiveUserAccount( getLoginSource(), username );
            // Only an active account of this login source is checked, so an unknown or inactive
            // user fails just like a wrong password.
            if( account != null && PasswordHashing.isMatching( account.getValue( PASSWORD ), password.toCharArray() ) )
            {
                // The name is kept as typed; getUserAccountID later finds the account again with
                // it.
                loginID = username;
            }
            // Always true: a failed check leaves the login ID null instead of stopping the
            // request.
            return true;
        }
    }
}
