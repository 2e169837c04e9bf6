/*
 * Represents the login of one user and resolves it to a user account. A processor is bound to the
 * current thread through a session-local value, with a global fallback for threads that have none,
 * and it can be handed to a session that runs later in another thread. Subclasses supply the login
 * ID once they have checked the credentials. getUserAccountID then looks up the active account by
 * login source and login ID, creates one if the login permits, and caches the ID.
 * UserAccountResolver completes the login by setting loginCompleted after the second factor.
 */
package com.inet.authentication;

import com.inet.authentication.base.LoginApiAccessor;
import com.inet.authentication.base.LoginManager;
import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Serializable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One login of a user. The login processor of a session is kept in the HTTP session and is the current login processor
 * of the thread while a request of the session runs. The user account of the login is found by the login source and
 * the login ID, and it is created on the first login if the login allows it.
 */
@SuppressWarnings( "serial" )
public abstract class LoginProcessor implements Serializable
{
    /**
     * The logger for logins.
     */
    public static final Logger                         LOGGER  = LogManager.getLogger( "Authentication" );

    /**
     * Holds the processor per session, so that every request thread of a session sees that
     * session's login; getCurrent reads this first.
     */
    private static final SessionLocal<LoginProcessor> CURRENT = new SessionLocal<>();

    /**
     * Shared by all threads and read only when the session value of the current thread is null. A
     * processor set here is seen by every thread without a login of its own.
     */
    private static LoginProcessor                      currentForAllThreads;

    /**
     * Transient, so it is not written when the processor is serialized with the HTTP session; a
     * deserialized processor has a null description.
     */
    private final transient AuthenticationDescription  description;

    /**
     * Cached once found; while it stays null, every call of getUserAccountID repeats the lookup.
     */
    private GUID                                       userAccountID;

    /**
     * Set by {@link UserAccountResolver} once the second factor is checked, before the login listeners are informed.
     */
    boolean                                            loginCompleted;

    /**
     * Create a login processor.
     *
     * @param description the description of the login, or null for a login that was not started by a provider
     */
    protected LoginProcessor( @Nullable AuthenticationDescription description )
    {
        this.description = description;
    }

    /**
     * Get the login processor of the current thread.
     *
     * @return the processor or null if nobody is logged in
     */
    public static @Nullable LoginProcessor getCurrent()
    {
        LoginProcessor processor = CURRENT.get();
        // Example: a thread whose session has no processor, while another was set with
        // setCurrentForAllThreads, gets that other processor. If both are null, nobody is logged
        // in.
        return processor != null ? processor : currentForAllThreads;
    }

    /**
     * Set the login processor of the current thread.
     *
     * @param processor the processor or null
     */
    public static void setCurrent( @Nullable LoginProcessor processor )
    {
        CURRENT.set( processor );
    }

    /**
     * Set the login processor of a session that runs later in another thread.
     *
     * @param session the session
     * @param processor the processor or null
     */
    public static void setCurrent( @Nonnull BaseRunnableSession session, @Nullable LoginProcessor processor )
    {
        // The value of the current thread is left untouched; only the given session receives the
        // processor.
        session.setSessionValue( CURRENT, processor );
    }

    /**
     * Set the login processor for all threads that have none of their own.
     *
     * @param processor the processor or null
     */
    public static void setCurrentForAllThreads( @Nullable LoginProcessor processor )
    {
        currentForAllThreads = processor;
    }

    /**
     * The description with which the login was started.
     *
     * @return the description or null
     */
    public @Nullable AuthenticationDescription getAuthenticationDescription()
    {
        return description;
    }

    /**
     * The ID of the user in the login source, for example the user name.
     *
     * @return the ID or null as long as the user is not logged in
     */
    @Nullable
    public abstract String getLoginID();

    /**
     * The source of the login, the name of its provider.
     *
     * @return the source
     */
    public @Nonnull String getLoginSource()
    {
        // The login source is the name of the description and is the key for finding accounts, so
        // this needs a description.
        return description.getName();
    }

    /**
     * Whether the login knows the roles of the user.
     *
     * @return true if {@link #isWebUserInRole(String)} can be asked
     */
    public abstract boolean supportsRoles();

    /**
     * Check a role of the user.
     *
     * @param role the role name
     * @return true if the user has the role
     */
    public abstract boolean isWebUserInRole( String role );

    /**
     * The type of a user account that is created for this login.
     *
     * @return the type
     */
    public UserAccountType getUserAccountType()
    {
        return UserAccountType.Standard;
    }

    /**
     * The ID of the user account of this login. The account is searched, and created if the login allows it.
     *
     * @return the ID or null if the user is not logged in or has no account
     */
    public @Nullable GUID getUserAccountID()
    {
        if( userAccountID == null )
        {
            String loginID = getLoginID();
            // Until the subclass has accepted credentials the login ID is null, so no lookup is
            // made and null is returned.
            if( loginID != null )
            {
                UserAccount account = getOrCreateUserAccount( loginID );
                // When no account is found and none may be created, nothing is cached, so a later
                // call searches again.
                if( account != null )
                {
                    userAccountID = account.getID();
                }
            }
        }
        return userAccountID;
    }

    /**
     * Find the active user account of the login ID for this login source, or create it if none exists and
     * {@link #isCreateUserAccountSupported()}.
     *
     * @param loginID the login ID
     * @return the account or null
     */
    protected UserAccount getOrCreateUserAccount( String loginID )
    {
        UserAccount account = UserManager.getInstance().findActiveUserAccount( getLoginSource(), loginID );
        // An account is created only when none is active for this source and login ID; an existing
        // account is always reused.
        if( account == null && isCreateUserAccountSupported() )
        {
            account = LoginApiAccessor.getInstance().createUserAccount( getUserAccountType(), createLoginSettings( loginID ), createNewUserData() );
        }
        return account;
    }

    /**
     * Whether a user account is created for a login that has none.
     *
     * @return true if new users can register with their login
     */
    protected boolean isCreateUserAccountSupported()
    {
        // By default, creation follows the global registration setting; MasterLoginProcessor
        // overrides this.
        return LoginManager.isUserCanRegister();
    }

    /**
     * The data of a user account that is created for this login.
     *
     * @return the data
     */
    protected @Nonnull MutableUserData createNewUserData()
    {
        return new MutableUserData();
    }

    /**
     * The login settings with which the user account of this login is found.
     *
     * @param loginID the login ID
     * @return the settings
     */
    public @Nonnull LoginSettings createLoginSettings( String loginID )
    {
        // The same login ID is passed for both ID arguments of LoginSettings.
        return new LoginSettings( getLoginSource(), loginID, loginID );
    }

    /**
     * Whether the user has logged in with the master password.
     *
     * @return true for a master login
     */
    public boolean isMasterPassword()
    {
        return false;
    }

    /**
     * Get this processor as the given class.
     *
     * @param <T> the class
     * @param clazz the class
     * @return this or null if this is not of the class
     */
    public @Nullable <T> T unwrap( @Nonnull Class<T> clazz )
    {
        // Returns null instead of throwing when the class does not fit. Example:
        // unwrap(LoginRoles.class) gives this processor only if its subclass implements
        // LoginRoles.
        return clazz.isInstance( this ) ? clazz.cast( this ) : null;
    }
}
