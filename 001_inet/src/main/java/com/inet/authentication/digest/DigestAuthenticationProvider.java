/*
 * Plugs HTTP digest authentication into the login framework for accounts of the user manager. The
 * provider only builds a DigestLoginProcessor per description. Through DigestAccessAuthWUI, that
 * processor runs the challenge and response and asks getHashValueOfA1 for the stored hash of an
 * active account. A response can only be checked by the processor that sent the challenge, so no
 * processor is made from an authorization header. Roles are not supported.
 */
package com.inet.authentication.digest;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginApiAccessor;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The login "digest" with HTTP digest access authentication for the accounts of the user manager. The hash
 * MD5(username:realm:password) is kept with the account in the field {@link #HA1}; the realm is the application name.
 * The handshake needs the login processor of the session that sent the challenge.
 */
public class DigestAuthenticationProvider implements AuthenticationProvider
{
    /**
     * The name of this login.
     */
    public static final String            NAME = "digest";

    /**
     * The user field with the hash of user name, realm and password.
     */
    public static final UserField<String> HA1  = new UserField<String>( "digestha1" )
    {
        // False keeps changes of the stored hash out of the change log of the user field.
        @Override
        public boolean isValueChangeLoggable()
        {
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
        return 110;
    }

    @Override
    public @Nonnull LoginProcessor create( @Nonnull AuthenticationDescription description )
    {
        // A new processor on every call; it must stay with its session, since only it can check
        // the reply to its own challenge.
        return new DigestLoginProcessor( description );
    }

    /**
     * A digest response can only be checked by the processor that has sent the challenge, so none is created here.
     */
    @Override
    public @Nullable LoginProcessor createLoginProcessor( @Nonnull AuthenticationDescription description, @Nullable String authorization,
                                                          HttpServletRequest request, boolean isApplication )
    {
        return null;
    }

    @Override
    public @Nonnull String getDisplayName( @Nullable Map<String, String> settings )
    {
        return LoginApiAccessor.I18N.getMsg( "provider.digest" );
    }

    @Override
    public @Nullable AuthenticationDescription getAuthenticationDescription( @Nonnull Map<String, String> settings, boolean isApplication,
                                                                             boolean isProxy )
    {
        // Yes, unlike the system login, marks this login as supporting Basic; the name is always
        // digest.
        return new AuthenticationDescription( this, settings, NAME, AuthenticationDescription.BasicSupport.Yes );
    }

    /**
     * Reads the hash of the user account with this login.
     */
    @SuppressWarnings( "serial" )
    private static class DigestLoginProcessor extends DigestAccessAuthWUI
    {
        DigestLoginProcessor( AuthenticationDescription description )
        {
            super( description );
        }

        @Override
        protected String getHashValueOfA1( String userName, String realm )
        {
            // Looks the user up by name within this processor's login source and only among active
            // accounts, so a deactivated user finds no hash.
            UserAccount account = UserManager.getInstance().findActiveUserAccount( getLoginSource(), userName );
            // Null when no such account exists; otherwise the account's value of HA1, which is the
            // hash itself and not the password.
            return account == null ? null : account.getValue( HA1 );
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
    }
}
