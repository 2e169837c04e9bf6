/*
 * Completes a login the first time it is resolved. After the account ID is found, the account must
 * exist and be active, and the optional second factor must pass. Only then is the login marked
 * complete, the listeners informed and a security event logged, and a browser gets the
 * stay-logged-in cookie. Later calls return the cached ID directly.
 */
package com.inet.authentication;

import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.TwoFactorManager;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.id.GUID;
import com.inet.logging.SecurityEventLog;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves the user account of a login and completes the login the first time: the second factor is checked, the
 * {@link LoginListener}s are informed and, with a request of a browser, the stay-logged-in cookie of the web UI is sent.
 */
public class UserAccountResolver
{
    private UserAccountResolver()
    {
        // util class
    }

    /**
     * Get the ID of the active user account of the login.
     *
     * @param processor the login
     * @param request the current request or null
     * @param response the current response or null
     * @return the ID or null if the user is not logged in
     */
    public static @Nullable GUID resolveAccountID( @Nonnull LoginProcessor processor, @Nullable HttpServletRequest request,
                                                   @Nullable HttpServletResponse response )
    {
        GUID accountID = processor.getUserAccountID();
        // A completed login skips all checks, so the second factor and the listeners run only once
        // per processor.
        if( accountID == null || processor.loginCompleted )
        {
            return accountID;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( accountID );
        if( account == null || !account.isActive() )
        {
            // A removed or deactivated account counts as not logged in; loginCompleted stays
            // false, so the checks run again on the next call.
            return null;
        }
        TwoFactorManager twoFactor = ServerPluginManager.getInstance().getOptionalInstance( TwoFactorManager.class );
        if( twoFactor != null && !twoFactor.check( account, request, response ) )
        {
            // A second factor that is not passed gives null, and the whole sequence is tried again
            // on the next call.
            return null;
        }
        // This is set before the listeners run, so a listener that resolves the same processor
        // again gets the ID at once instead of re-entering this sequence.
        processor.loginCompleted = true;
        for( LoginListener listener : DynamicExtensionManager.getInstance().get( LoginListener.class ) )
        {
            try
            {
                listener.userLoggedIn( account, processor );
            }
            catch( Exception e )
            {
                // A failing listener is only logged, so the other listeners are still informed and
                // the login goes on.
                LoginProcessor.LOGGER.error( e );
            }
        }
        SecurityEventLog.UserLogin.log();
        // Applications, and calls without a request or a response, get no cookie.
        if( request != null && response != null && !LoginManager.isApplicationRequest( request ) )
        {
            StayLoggedInHandler.handleCookie( processor.getLoginSource(), request, response, true );
        }
        return accountID;
    }
}
