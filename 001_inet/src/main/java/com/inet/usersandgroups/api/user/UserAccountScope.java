package com.inet.usersandgroups.api.user;

import com.inet.authentication.LoginProcessor;
import com.inet.id.GUID;

import java.io.Closeable;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a scope and sets a user account for all code-lines within the scope.<br>
 * This is necessary, to identify a login-source and to get permissions and configuration depending on the
 * user.<br>
 * On close the previous account ID and LoginProcessor of the thread are restored.<br>
 * <br>
 * Example for use:
 * 
 * <pre>
 * try( UserAccountScope scope = new UserAccountScope( ACCOUNT_ID, loginProcessor ))
 * {
 *     // do stuff in commands using the above account
 * }
 * </pre>
 */
public class UserAccountScope implements Closeable
{

    /**
     * The thread's account ID from before this scope was opened; close puts it back.
     */
    private GUID previousAccountID;

    /**
     * The thread's LoginProcessor from before this scope was opened; close puts it back.
     */
    private LoginProcessor previousLoginProcessor;

    private boolean closed;

    /**
     * Substituted when the constructor gets a null account ID.
     */
    static final GUID SYSTEM_ACCOUNT_ID = GUID.valueOf( "sys0000000000000000000000" );

    /**
     * Creates an user account scope with the given account ID and LoginProcessor.<br>
     * The Constructor can be used to substitute the current LoginProcessor with given LoginProcessor.<br>
     * If the account ID is null, the system account is used without a LoginProcessor.
     * 
     * @param accountID Account ID
     * @param loginProcessor LoginProcessor
     */
    public UserAccountScope( GUID accountID, LoginProcessor loginProcessor )
    {
        if( accountID == null )
        {
            accountID = SYSTEM_ACCOUNT_ID;
            // A passed processor is discarded for the system account, so a system scope never runs
            // with a caller's login processor.
            loginProcessor = null;
        }
        UserManager userManager = UserManager.getInstance();
        // The previous processor must be read before setCurrent overwrites it. setThreadAccountID
        // hands back the ID it replaces, which is what close restores.
        this.previousLoginProcessor = LoginProcessor.getCurrent();
        this.previousAccountID = userManager.setThreadAccountID( accountID );
        LoginProcessor.setCurrent( loginProcessor );
    }

    /**
     * Creates a {@link UserAccountScope scope} for given AccountId. For the privileged account ID a privileged scope
     * is created, else the non-session LoginProcessor of the account is used.
     * 
     * @param accountID The Account ID
     * @return The {@link UserAccountScope scope} for given AccountId, never null.
     */
    public static @Nonnull UserAccountScope create( @Nonnull GUID accountID )
    {
        // The privileged ID gets the privileged processor instead of a non-session processor
        // looked up for the account.
        if( UserManager.PRIVILEGED_ACCOUNT_ID.equals( accountID ) )
        {
            return createPrivileged();
        }
        LoginProcessor loginProcessor = UserManager.getInstance().getNonSessionLoginProcessor( accountID );
        return new UserAccountScope( accountID, loginProcessor );
    }

    /**
     * Creates a {@link UserAccountScope scope} for an user with administrative rights.
     * 
     * @return The PRIVILEGED {@link UserAccountScope scope}, never null.
     */
    public static @Nonnull UserAccountScope createPrivileged()
    {
        LoginProcessor loginProcessor = new PrivilegedLoginProcessor();
        // The account ID comes from the processor, which is always
        // UserManager.PRIVILEGED_ACCOUNT_ID.
        return new UserAccountScope( loginProcessor.getUserAccountID(), loginProcessor );
    }

    /**
     * Creates an {@link UserAccountScope scope} for a specific user identified by the loginID.
     *
     * An account with the supplied <code>loginID</code> is created if it does not exists yet.
     *
     * @param loginID provides a login name to identify the user.
     * @return an {@link UserAccountScope scope}, never null.
     */
    public static @Nonnull UserAccountScope createUser( @Nonnull String loginID )
    {
        LoginProcessor loginProcessor = new LoginIdProcessor( loginID );
        // getUserAccountID calls getOrCreateUserAccount, so building this scope can create the
        // account as a side effect.
        return new UserAccountScope( loginProcessor.getUserAccountID(), loginProcessor );
    }

    /*
     * (non-Javadoc)
     * @see java.io.Closeable#close()
     */
    @Override
    public void close()
    {
        // A scope may be closed only once. Nested scopes must be closed innermost first, because
        // each one restores the state captured when it was opened.
        if( closed )
        {
            throw new IllegalStateException( "scope already closed" );
        }
        UserManager userManager = UserManager.getInstance();
        userManager.setThreadAccountID( previousAccountID );
        LoginProcessor.setCurrent( previousLoginProcessor );
        // Marked closed only after both values have been restored. If a restore throws, the flag
        // stays false.
        closed = true;
    }

    /**
     * @return true if in a scope
     */
    public static boolean isInScope()
    {
        // A null account ID passed to the constructor is replaced by the system ID, so any open
        // scope counts as in scope.
        return UserManager.getInstance().getThreadAccountID() != null;
    }

    /**
     * Internal LoginProcessor for privileged user with the privileged account ID
     */
    public static class PrivilegedLoginProcessor extends LoginProcessor
    {
        /**
         * internal
         */
        private PrivilegedLoginProcessor()
        {
            super( null );
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#supportsRoles()
         */
        @Override
        public boolean supportsRoles()
        {
            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#isWebUserInRole(java.lang.String)
         */
        @Override
        public boolean isWebUserInRole( String role )
        {
            // Every role is granted, whatever the role name.
            return true;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getLoginID()
         */
        @Override
        public @Nullable String getLoginID()
        {
            return "privileged";
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getLoginSource()
         */
        @Override
        public @Nonnull String getLoginSource()
        {
            return "privileged";
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getUserAccountType()
         */
        @Override
        public UserAccountType getUserAccountType()
        {
            return UserAccountType.Administrator;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getUserAccountID()
         */
        @Override
        public @Nullable GUID getUserAccountID()
        {
            return UserManager.PRIVILEGED_ACCOUNT_ID;
        }
    }

    /**
     * Internal LoginProcessor for creating a scope based on a provided loginID.
     */
    private static class LoginIdProcessor extends LoginProcessor
    {
        private String loginID;

        /**
         * Creates the new LoginIdProcessor which uses the supplied loginID as user ID.
         *
         * @param loginID provides the user ID
         */
        LoginIdProcessor( String loginID )
        {
            super( null );
            this.loginID = loginID;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getLoginSource()
         */
        @Override
        public @Nonnull String getLoginSource()
        {
            return "system";
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#supportsRoles()
         */
        @Override
        public boolean supportsRoles()
        {
            return false;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#isWebUserInRole(java.lang.String)
         */
        @Override
        public boolean isWebUserInRole( String role )
        {
            // No role is ever granted.
            return false;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getLoginID()
         */
        @Override
        public @Nullable String getLoginID()
        {
            return loginID;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getUserAccountType()
         */
        @Override
        public UserAccountType getUserAccountType()
        {
            return UserAccountType.Standard;
        }

        /*
         * (non-Javadoc)
         * @see com.inet.authentication.LoginProcessor#getUserAccountID()
         */
        @Override
        public @Nullable GUID getUserAccountID()
        {
            // This is not cached, so each call looks up the account again and creates it when it
            // is missing.
            return getOrCreateUserAccount( getLoginID() ).getID();
        }

    }

}
