/*
 * Provides the master login as a provider built on BasicAuthenticationProvider. It is offered only
 * while a master password is configured. Each login creates a MasterLoginProcessor that accepts
 * the user name "Master" in any case together with that password. A successful login resolves to
 * an administrator account, which is created on first use whatever the registration setting says.
 * Its priority of 1000 places it after providers with lower values, such as the product login at
 * 100.
 */
package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.MasterLoginData;
import com.inet.usersandgroups.api.user.UserAccountType;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login "master" with the user name "Master" and the master password of the configuration. It logs in the
 * administrator account of the user manager.
 */
public class MasterAuthenticationProvider extends BasicAuthenticationProvider
{
    /**
     * The name of this login.
     */
    public static final String NAME     = "master";

    /**
     * The login ID of the master account.
     */
    public static final String LOGIN_ID = "Master";

    @Override
    public @Nonnull String name()
    {
        return NAME;
    }

    @Override
    public int getPriority()
    {
        return 1000;
    }

    @Override
    public @Nonnull LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        return new MasterLoginProcessor( description );
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( "provider.master" );
    }

    /**
     * The login is offered only if a master password is set.
     */
    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> properties, boolean isPublicitySet,
                                                                             boolean activeSession )
    {
        // The configuration is read on every call, so removing the master password hides this
        // login at once.
        if( !MasterLoginData.getLoginData().isPasswordSet() )
        {
            return null;
        }
        // Both flags are passed on unchanged; the superclass decides the rest.
        return super.getAuthenticationDescription( properties, isPublicitySet, activeSession );
    }

    /**
     * Checks the master password.
     */
    @SuppressWarnings( "serial" )
    private static class MasterLoginProcessor extends BasicLoginProcessor
    {
        private String loginID;

        MasterLoginProcessor( AuthenticationDescription description )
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
        public UserAccountType getUserAccountType()
        {
            // An account created for this login gets the administrator type.
            return UserAccountType.Administrator;
        }

        @Override
        protected boolean isCreateUserAccountSupported()
        {
            // Always true, so the master account is created on the first master login even when
            // users may not register.
            return true;
        }

        @Override
        public boolean isMasterPassword()
        {
            return true;
        }

        @Override
        protected boolean transferClientLoginData( @Nonnull String username, @Nonnull String password, @Nonnull HttpServletRequest request,
                                                   @Nonnull HttpServletResponse response )
        {
            // Example: "master" or "MASTER" with the right password both succeed, and the login ID
            // is always stored as "Master", so they all map to one account.
            if( LOGIN_ID.equalsIgnoreCase( username ) && MasterLoginData.getLoginData().isPasswordMatching( password ) )
            {
                loginID = LOGIN_ID;
            }
            // True even for a wrong password: the request goes on, and the failure shows only as a
            // null login ID.
            return true;
        }
    }
}
