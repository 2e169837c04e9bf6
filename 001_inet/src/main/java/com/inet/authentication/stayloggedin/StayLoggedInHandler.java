package com.inet.authentication.stayloggedin;

import com.inet.annotations.JsonData;
import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.SystemAuthenticationProvider;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.TwoFactorManager;
import com.inet.cache.MemoryStoreMap;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.utils.UserAgent;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.lib.util.PasswordHashing;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.SecurityEventLog;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceListener;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.thread.ThreadUtils;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Set a Cookie to stay logged in the user.
 */
//CHECKSTYLE:OFF
public class StayLoggedInHandler
//CHECKSTYLE:ON
{

    /**
     * Value of attribute "SameSite" in cookies.
     */
    public static final ConfigValue<String>                            SAME_SITE                       =
                                                                                 new ConfigValue<>( ConfigKey.COOKIE_SAME_SITE );

    /**
     * If true the user stay logged in to the web ui.
     */
    public static final ConfigValue<Boolean>                           AUTHENTICATION_STAY_LOGGED_IN   =
                                                                                                     new ConfigValue<>(
                                                                                                                        ConfigKey.AUTHENTICATION_STAY_LOGGED_IN );

    /**
     * Shared parser for both the cookie payload and the stored session list of a user.
     */
    private static final Json                                          json                            = new Json();

    /**
     * Maps a stored session to its plaintext token triple. On a hit, validation skips the hash
     * check and reuses the token already handed out, so a repeated request with that cookie gets
     * the same value back instead of a new one.
     */
    private static final MemoryStoreMap<StayLoggedInSession, String[]> tokenCache                      =
            new MemoryStoreMap<>( 5, false );

    private static final TwoFactorManager                              twoFactorManager;

    /**
     * The listener lets a deletion on another node invalidate the matching HTTP sessions on this
     * node. twoFactorManager stays null when no plugin provides it, and every use checks for that.
     */
    static
    {
        Persistence.getInstance().registerListener( new NodeEventListener() );
        twoFactorManager = ServerPluginManager.getInstance().getOptionalInstance( TwoFactorManager.class );
    }

    /**
     * Check if the login cookie is valid and send a new login cookie.
     *
     * @param loginProvider the login provider
     * @param request request if reload
     * @param response response
     * @param addNewSession true if a new stay logged in session may be added
     * @return true if the user is logged in
     */
    public static boolean handleCookie( String loginProvider, @Nonnull HttpServletRequest request,
            @Nonnull HttpServletResponse response, boolean addNewSession )
    {
        // The feature switch and the /api/ exclusion apply only when a new session may be added.
        // Without that permission, an existing cookie is still checked.
        if( addNewSession )
        {
            // When the feature is off, no cookie is issued, but the User-Agent is still recorded
            // once per HTTP session.
            if( !AUTHENTICATION_STAY_LOGGED_IN.get().booleanValue() )
            {
                HttpSession session = request.getSession( false );
                if( session != null )
                {
                    if( session.getAttribute( UserAgent.class.getName() ) == null )
                    {
                        session.setAttribute( UserAgent.class.getName(), new UserAgent( request.getHeader( "User-Agent" ) ) );
                    }
                }
                return false;
            }
            // API requests never receive a login cookie.
            if( request.getRequestURI().contains( "/api/" ) )
            {
                return false;
            }
        }
        GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();

        String cookie = readLoginCookie( request );
        // Null when the cookie is missing or malformed, which is handled like having no cookie.
        String[] token = decodeTriple( cookie );
        // While vetoed without a user manager, the cookie is left untouched and the request counts
        // as logged in.
        if( VetoManager.getInstance().isCurrentlyVetoed() && !LoginManager.isUserManagerAvailable() )
        {
            return true;
        }
        if( token != null )
        {
            String tokenUserAccountID = token[0];
            // A cookie that belongs to a different user than the one logged in is validated
            // without renewal. That removes its stored entry and lets the cookie be replaced with
            // one for the current user.
            if( currentUserAccountID != null && !StringFunctions.isEmpty( tokenUserAccountID )
                && !tokenUserAccountID.equals( currentUserAccountID.toString() ) )
            {
                validateLoginCookie( null, token, cookie, request, false ); // clear cookie from another user
                token = null;
                cookie = null;
            }
        }
        // Without a usable cookie, only a logged-in user who came through a login provider gets a
        // fresh triple. Its null client ID makes validation create a new client ID and token.
        if( token == null )
        {
            if( currentUserAccountID == null )
            {
                return false;
            }
            if( loginProvider == null )
            {
                return false;
            }
            token = new String[3];
            // the cookie is removed, but the user is valid
            token[0] = currentUserAccountID.toString();
        }
        // the next parts must be synchronized, or it could be that 2 threads create a new cookie at same time with
        // same tokenIDs and tokens but different hash values.
        if( cookie != null && addNewSession )
        {
            // synchronize only if a new cookie is create
            synchronized( ThreadUtils.getSemaphore( cookie ) )
            {
                // The lock key is the cookie value, so only concurrent requests carrying the same
                // cookie wait for each other. A request that gets the lock after another has
                // already set up the user reuses that login rather than rotating the cookie a
                // second time.
                HttpSession session = request.getSession( false );
                if( session != null && session.getAttribute( "WebUserInfo" ) != null )
                {
                    LoginManager.initUserAccount( request.getSession() );
                    return true;
                }
                return sendLoginCookie( loginProvider, token, cookie, request, response, addNewSession );
            }
        }
        return sendLoginCookie( loginProvider, token, cookie, request, response, addNewSession );
    }

    @SuppressFBWarnings(value = "INSECURE_COOKIE", justification = "Login must also work with HTTP")
    private static boolean sendLoginCookie( String loginProvider, @Nonnull String[] token, String cookie,
            @Nonnull HttpServletRequest request, @Nonnull HttpServletResponse response, boolean handleCookieFailsafe )
    {
        // Validation fills or clears the token in place. A cleared user ID makes encodeTriple
        // return "" and turns this into a deletion.
        validateLoginCookie( loginProvider, token, cookie, request, handleCookieFailsafe );
        String newCookie = encodeTriple( token );
        // Browsers do not scope cookies by port, so the port in the name keeps servers on
        // different ports of one host from overwriting each other's cookie.
        String cookieName = "SID" + request.getLocalPort();
        Cookie loginCookie = new Cookie( cookieName, newCookie );
        loginCookie.setHttpOnly( true );
        loginCookie.setSecure( request.isSecure() );
        String contextPath = request.getContextPath();
        // An empty context path means the root context, and the cookie path then has to be "/".
        loginCookie.setPath( contextPath.isEmpty() ? "/" : contextPath );
        loginCookie.setAttribute( "SameSite", SAME_SITE.get() );
        if( StringFunctions.isEmpty( newCookie ) )
        {
            // A max age of 0 tells the browser to drop the cookie.
            loginCookie.setMaxAge( 0 );
            LoginProcessor.LOGGER.debug( "Delete login cookie: " + maskValue( cookie ) );
            SecurityEventLog.DeleteLoginCookie.log( maskValue( cookie ) );
        }
        else
        {
            // 28 days = 2,419,200 seconds, the same window as the cutoff used for stored sessions.
            loginCookie.setMaxAge( 28 * 24 * 60 * 60 );
            LoginProcessor.LOGGER.debug( "Send new login cookie: " + maskValue( newCookie ) );

            // remember the cookie in the session so that it can be resent
            request.getSession().setAttribute( "SID", loginCookie );
            SecurityEventLog.NewLoginCookie.log( maskValue( newCookie ) );
        }
        response.addCookie( loginCookie );
        // True only if validation kept the user ID.
        return !StringFunctions.isEmpty( token[0] );
    }

    /**
     * Check the cookie and resend it if required.
     *
     * @param session the current http session
     * @param request the request
     * @param response the response
     */
    @SuppressFBWarnings(value = "COOKIE_USAGE", justification = "cookie data need live longer as session")
    public static void checkCookie( @Nonnull HttpSession session, @Nonnull HttpServletRequest request,
            @Nonnull HttpServletResponse response )
    {
        // check if the session cookie is still the same
        Object attribute = session.getAttribute( "SID" );
        // The "SID" attribute holds the last cookie sent. It is resent on each checked request
        // until the client sends that exact value back.
        if( attribute != null && attribute instanceof Cookie )
        {
            Cookie sidCookie = (Cookie)attribute;
            String cookie = readLoginCookie( request );
            if( Objects.equals( cookie, sidCookie.getValue() ) )
            {
                // the client has still the same cookie, remove the server side cookie
                request.getSession().removeAttribute( "SID" );
            }
            else
            {
                // the cookie has a new value, resend it.
                if( LoginProcessor.LOGGER.isDebug() )
                {
                    StringBuilder log = new StringBuilder( "Resend login cookie: " ).append( sidCookie.getName() ).append(
                                                                                                                         '=' )
                                                                                    .append( maskValue(
                                                                                                        sidCookie.getValue() ) );
                    log.append( "\tReceived cookies:\n" );
                    Cookie[] cookies = request.getCookies();
                    if( cookies != null )
                    {
                        for( Cookie cookie1 : cookies )
                        {
                            log.append( '\t' ).append( cookie1.getName() ).append( '=' ).append( maskValue(
                                                                                                            cookie1.getValue() ) )
                               .append( '\n' );
                        }
                    }
                    LoginProcessor.LOGGER.debug( log );
                }
                response.addCookie( sidCookie );
            }
        }
    }

    /**
     * Read the login cookie.
     *
     * @param request the request to get the login cookie
     * @return the login cookie
     */
    @SuppressFBWarnings(value = "COOKIE_USAGE", justification = "cookie data need live longer as session")
    private static @Nullable String readLoginCookie( @Nonnull HttpServletRequest request )
    {
        // Returns the first cookie with the port-specific name, or null if there is none.
        String cookieName = "SID" + request.getLocalPort();
        Cookie[] cookies = request.getCookies();
        if( cookies != null )
        {
            for( Cookie cookie : cookies )
            {
                if( cookieName.equals( cookie.getName() ) )
                {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Validate the login cookie.
     *
     * The method has a side effect, the method can set the userid of the token to null, if the token is not
     * valid.
     *
     * @param loginProvider the login provider
     * @param token the token to validate
     * @param cookie the original cookie, only required for log the invalid value
     * @param request the request to validate the client environment
     * @param generateNewCookie true if a new cookie should be generate
     */
    private static void validateLoginCookie( String loginProvider, String @Nonnull [] token, String cookie,
            @Nonnull HttpServletRequest request, boolean generateNewCookie )
    {
        GUID guid = GUID.valueOf( token[0] );

        UserManager userManager = UserManager.getInstance();
        UserAccount userAccount = userManager.getUserAccount( guid );
        // For an unknown or inactive user, only the token is marked invalid; the stored sessions
        // are left as they are.
        if( userAccount == null || !userAccount.isActive() )
        {
            token[0] = null; // mark the cookie as invalid
            return;
        }

        // When forcing two factor, then we have to wipe all the existing login cookies.
        // That means, for a forced two factor all the old "Stay logged in" logins are lost.
        if( twoFactorManager != null && twoFactorManager.forceTwoFactor()
            && !twoFactorManager.hasTwoFactorSettings( userAccount ) )
        {
            try( UserAccountScope userAccountScope = UserAccountScope.create( guid ) )
            {
                SecurityEventLog.LostLoginCookies.log( "forcing two factor" );
            }
            LoginProcessor.LOGGER.debug( "All login cookies lost when forcing two factor for the user: " + guid );
            token[0] = null; // mark the cookie as invalid
            // Returning null clears the whole field, dropping every client of this user, not only
            // the current one.
            userManager.updateUserData( guid, StayLoggedInField.stayLoggedIn, content -> null );
            return;
        }

        // The function gets the stored JSON list and returns the JSON to store in its place.
        userManager.updateUserData( guid, StayLoggedInField.stayLoggedIn, content -> {
            ArrayList<StayLoggedInSession> sessions;
            try
            {
                sessions = (ArrayList<StayLoggedInSession>)json.fromJson( content, new JsonParameterizedType( ArrayList.class, StayLoggedInSession.class ) );
            }
            catch( Throwable ex )
            {
                // does not cancel the validation because a new cookie can be created for the user
                sessions = new ArrayList<>();
                // The loss is logged only when there was data, so a user without stored sessions
                // causes no event.
                if( !StringFunctions.isEmpty( content ) )
                {
                    try( UserAccountScope userAccountScope = UserAccountScope.create( guid ) )
                    {
                        SecurityEventLog.LostLoginCookies.log( "parsing" );
                    }
                    LoginProcessor.LOGGER.debug( "All login cookies lost when parsing for the user: " + guid );
                }
            }
            int oldSize = sessions.size();
            // Defaults to the caller's provider and is replaced by the stored provider when the
            // client ID matches.
            String provider = loginProvider;

            String tokenID = token[1];
            // without a client ID a new session is created for the logged in user
            boolean isValid = tokenID == null;
            // 28 days in milliseconds: 28 × 86,400,000 = 2,419,200,000.
            long cutoffTime = System.currentTimeMillis() - (1000L * 60 * 60 * 24 * 28);
            String[] cachedToken = null;
            Iterator<StayLoggedInSession> iter = sessions.iterator();
            while( iter.hasNext() )
            {
                StayLoggedInSession stayInfo = iter.next();
                // Every validation prunes expired entries of all clients of this user, not just
                // the matching one.
                if( stayInfo.getLastUse() < cutoffTime )
                {
                    iter.remove();
                    if( LoginProcessor.LOGGER.isDebug() )
                    {
                        LoginProcessor.LOGGER.debug( "Login token removed because outdated: user: " + userAccount.getDisplayName()
                            + "; os: " + stayInfo.getOS()
                            + "; browser: " + stayInfo.getBrowser()
                            + "; date: "
                            + new Timestamp( stayInfo.getLastUse() ) );
                    }
                    continue;
                }
                if( tokenID == null || !tokenID.equals( stayInfo.getClientID() ) )
                {
                    continue;
                }

                // The matched entry is always removed. It comes back only as a newly created entry
                // when the cookie is valid and a new cookie is wanted. Without renewal, the entry
                // is simply dropped.
                iter.remove();
                provider = stayInfo.getProvider();

                if( generateNewCookie )
                {
                    // only validate when a new cookie should be generated
                    cachedToken = tokenCache.get( stayInfo );
                    // A cached entry counts only for the token it handed out or the token that
                    // one replaced, as sent by parallel requests of the same browser.
                    if( cachedToken != null && !token[2].equals( cachedToken[2] ) && !token[2].equals( cachedToken[3] ) )
                    {
                        cachedToken = null;
                    }
                    // On a cache miss, the plaintext token from the cookie must match the stored
                    // hash.
                    if( cachedToken == null && !PasswordHashing.isMatching( stayInfo.getHashToken(), token[2].toCharArray() ) )
                    {
                        isValid = false;
                        tokenID = null;
                        token[1] = null;
                        try( UserAccountScope userAccountScope = UserAccountScope.create( guid ) )
                        {
                            SecurityEventLog.InvalidLoginCookie.log( "old token " + maskValue( cookie ) );
                        }
                        LoginProcessor.LOGGER.debug( "Invalid login cookie: " + maskValue( cookie ) );
                        break;
                    }
                    // Each failed check clears token[1] and tokenID. If a login provider is
                    // present, a new client ID is then created instead of reusing the rejected
                    // one.
                    if( !LoginManager.getActiveStayLoginProviders().contains( provider ) )
                    {
                        // this provider is not longer active, so section it also as invalid
                        isValid = false;
                        tokenID = null;
                        token[1] = null;
                        cachedToken = null;
                        try( UserAccountScope userAccountScope = UserAccountScope.create( guid ) )
                        {
                            SecurityEventLog.InvalidLoginCookie.log( "inactive provider " + provider );
                        }
                        LoginProcessor.LOGGER.debug( "Provider '" + provider + "' of login cookie is not active" );
                        break;
                    }
                    String ua = request.getHeader( "User-Agent" );
                    UserAgent userAgent = new UserAgent( ua );
                    // The User-Agent must yield the same browser and OS as when the cookie was
                    // issued.
                    if( userAgent.browser != stayInfo.getBrowser() || userAgent.os != stayInfo.getOS() )
                    {
                        // invalid environment
                        isValid = false;
                        tokenID = null;
                        token[1] = null;
                        cachedToken = null;
                        try( UserAccountScope userAccountScope = UserAccountScope.create( guid ) )
                        {
                            SecurityEventLog.InvalidLoginCookie.log( "different browser or OS" );
                        }
                        LoginProcessor.LOGGER.debug( "Browser/OS of login cookie does not match: expected: "
                            + stayInfo.getBrowser()
                            + ", "
                            + stayInfo.getOS()
                            + "; received: "
                            + userAgent.browser
                            + ", "
                            + userAgent.os );
                        break;
                    }
                    isValid = true;

                    LoginProcessor.LOGGER.debug( "Login token validated: " + maskValue( cookie ) );
                }
                // Client IDs identify one entry, so scanning stops at the first match.
                break;
            }
            // A fresh login through a provider replaces a missing or rejected cookie with a new
            // session, as long as the user is still valid.
            if( generateNewCookie && !isValid && loginProvider != null && token[0] != null )
            {
                // the user has logged in with a login provider, so a new session replaces the invalid cookie
                provider = loginProvider;
                tokenID = null;
                isValid = true;
            }
            if( generateNewCookie && isValid )
            {
                // A cached token reuses the plaintext already sent. Otherwise the token is rotated
                // on every validation, and a client ID is created only when none survived.
                String replacedToken = cachedToken != null ? cachedToken[3] : token[2];
                if( cachedToken != null )
                {
                    token[2] = cachedToken[2];
                }
                else
                {
                    if( tokenID == null )
                    {
                        // a new client ID is required
                        tokenID = GUID.generateNew().toString();
                        token[1] = tokenID;
                    }
                    token[2] = GUID.generateNew().toString();
                }
                // The stored entry holds only the hash of token[2]. The HTTP session keeps the
                // entry so the session can be invalidated and its provider looked up later.
                StayLoggedInSession e = new StayLoggedInSession( request, provider, token );
                tokenCache.put( e, new String[] { token[0], token[1], token[2], replacedToken } );
                request.getSession().setAttribute( StayLoggedInSession.class.getName(), e );
                sessions.add( e );
            }
            else
            {
                // user id is not valid
                token[0] = null;
            }
            // Entries are appended at the end, so index 0 is the oldest one kept. At most one
            // entry is added per call, so removing one keeps the list at 100 or fewer.
            if( sessions.size() > 100 )
            {
                sessions.remove( 0 );
            }
            // Logged only when this call emptied a list that had entries.
            if( sessions.size() == 0 && oldSize > 0 )
            {
                try( UserAccountScope userAccountScope = UserAccountScope.create( guid ) )
                {
                    SecurityEventLog.LostLoginCookies.log( "validating" );
                }
                LoginProcessor.LOGGER.debug( "All login cookies lost when validation for the user: " + guid );
            }
            return json.toJson( sessions );
        } );
        // A null loginProvider means the cookie alone authenticated the request, so the login
        // processor is set up from the stored provider here. "system" is used when that provider
        // is a SystemAuthenticationProvider.
        if( !StringFunctions.isEmpty( token[0] ) && loginProvider == null )
        {
            // add loging informations to the session
            String authType = null;
            StayLoggedInSession session = (StayLoggedInSession)request.getSession().getAttribute( StayLoggedInSession.class.getName() );
            if( session != null )
            {
                String name = session.getProvider();
                // translate login provider to the authentication type
                for( AuthenticationDescription description : LoginManager.getAllAuthenticationDescriptions() )
                {
                    if( description.getName().equals( name ) )
                    {
                        if( description.getProvider() instanceof SystemAuthenticationProvider )
                        {
                            authType = "system";
                        }
                        else
                        {
                            authType = name;
                        }
                    }
                }
            }
            LoginManager.setCurrentLoginProcessor( request, userManager.getNonSessionLoginProcessor( guid, null, authType ) );
            LoginManager.initUserAccount( request.getSession() );
        }
    }

    private static String encodeTriple( String[] token )
    {
        if( token != null && !StringFunctions.isEmpty( token[0] ) )
        {
            // The cookie value is the JSON array [userID, clientID, token] in URL-safe Base64, so
            // it needs no further escaping in a cookie. It is "" when no user ID is left.
            return Base64.getUrlEncoder().encodeToString( json.toJson( token ).getBytes( StandardCharsets.ISO_8859_1 ) );
        }

        return "";
    }

    private static @Nullable String maskValue( @Nullable String cookie )
    {
        // Values over 40 characters keep only the first and last 20. For example, a 100-character
        // value is logged as 43 characters. Shorter values are logged unchanged.
        if( !StringFunctions.isEmpty( cookie ) && cookie.length() > 40 )
        {
            return cookie.substring( 0, 20 ) + "..." + cookie.substring( cookie.length() - 20 );
        }
        return cookie;
    }

    private static String[] decodeTriple( @Nullable String cookie )
    {
        if( StringFunctions.isEmpty( cookie ) )
        {
            return null;
        }
        try
        {
            byte[] bs = Base64.getUrlDecoder().decode( cookie );
            String[] token = json.fromJson( bs, String[].class );
            // Only an array of exactly three non-null strings is accepted. Any decoding or parsing
            // failure also yields null.
            if( token == null || token.length != 3 )
            {
                return null;
            }
            if( token[0] == null || token[1] == null || token[2] == null )
            {
                return null;
            }
            return token;
        }
        catch( Exception ex )
        {
            return null;
        }

    }

    /**
     * Get the login sessions that were stored for a user account
     *
     * @param accountID that to get the sessions for
     * @return list of sessions
     */
    public static @Nonnull List<StayLoggedInSession> getSessions( GUID accountID )
    {
        return getSessions( accountID, UserManager.getInstance() );
    }

    /**
     * Get the login sessions that were stored for a user account
     *
     * @param accountID that to get the sessions for
     * @param userManager the UserManager to read the data from
     * @return list of sessions
     */
    public static @Nonnull List<StayLoggedInSession> getSessions( GUID accountID, UserManager userManager )
    {
        UserAccount userAccount = userManager.getUserAccount( accountID );
        if( userAccount == null )
        {
            return Collections.emptyList();
        }
        // A missing field gives an empty list. Unlike validation, unparsable content is not caught
        // here.
        String json = userAccount.getValue( StayLoggedInField.stayLoggedIn );
        if( json == null )
        {
            return Collections.emptyList();
        }
        // The local variable named json hides the static field, so a new parser is created here.
        return (List<StayLoggedInSession>)new Json().fromJson( json, new JsonParameterizedType( ArrayList.class, StayLoggedInSession.class ) );
    }

    /**
     * Remove all stored "stay logged in" informations from all user accounts.
     */
    public static void deleteAllStayLoggedInSessions()
    {
        SecurityEventLog.DeleteAllLoginCookies.log();
        LoginProcessor.LOGGER.debug( "Delete all login cookies of all users" );
        UserManager userManager = UserManager.getRecoveryEnabledInstance();
        MutableUserData input = new MutableUserData();
        // Setting the field to null removes every stored entry. This loop does not touch HTTP
        // sessions or other nodes.
        input.put( StayLoggedInField.stayLoggedIn, null );
        Iterator<GUID> iterator = userManager.getIteratorOverUserAccountIDs();
        while( iterator.hasNext() )
        {
            userManager.updateUserData( iterator.next(), input );
        }
    }

    /**
     * Delete stored stay logged in session of one user.
     *
     * @param accountID the account
     * @param toDelete which entries should be removed.
     */
    public static void deleteSessions( @Nonnull GUID accountID, @Nonnull List<StayLoggedInSession> toDelete )
    {
        deleteSessions( accountID, toDelete, UserManager.getInstance() );
    }

    /**
     * Delete stored stay logged in session of one user.
     *
     * @param accountID the account
     * @param toDelete which entries should be removed.
     * @param userManager the UserManager to delete the data from
     */
    @SuppressWarnings("unchecked")
    public static void deleteSessions( @Nonnull GUID accountID, @Nonnull List<StayLoggedInSession> toDelete, UserManager userManager )
    {
        // An empty list returns early, before any event is logged.
        if( toDelete.isEmpty() )
        {
            return;
        }
        try( UserAccountScope userAccountScope = UserAccountScope.create( accountID ) )
        {
            StringBuilder sessionInfos = new StringBuilder();
            if( sessionInfos.length() > 0 )
            {
                sessionInfos.append( ", " );
            }
            for( StayLoggedInSession session : toDelete )
            {
                sessionInfos.append( session.getOS().getDisplayName() ).append( '-' ).append( session.getBrowser().getDisplayName() );
            }
            SecurityEventLog.DeleteLoginCookie.log( sessionInfos );
            LoginProcessor.LOGGER.debug( "Delete login cookie sessions: " + sessionInfos );
        }
        userManager.updateUserData( accountID, StayLoggedInField.stayLoggedIn, content -> {
            ArrayList<StayLoggedInSession> sessions;
            try
            {
                sessions = (ArrayList<StayLoggedInSession>)json.fromJson( content, new JsonParameterizedType( ArrayList.class, StayLoggedInSession.class ) );
            }
            catch( Throwable ex )
            {
                // unreadable data is dropped
                sessions = new ArrayList<>();
            }
            // removeAll matches by client ID and hash, so the entries to delete must come from the
            // stored data.
            sessions.removeAll( toDelete );
            return json.toJson( sessions );
        } );

        try
        {
            // the session listener may be missing from the class path
            invalidateSessions( toDelete );
        }
        catch( NoClassDefFoundError ex )
        {
            // ignore this error
        }

        // send a nodeEvent to remove login on other nodes;
        StayLoggedinNodeEvent nodeEvent = new StayLoggedinNodeEvent();
        // Other nodes invalidate their own HTTP sessions that hold these entries.
        nodeEvent.delete = toDelete;
        Persistence.getInstance().sendEvent( nodeEvent );
    }


    private static void invalidateSessions( List<StayLoggedInSession> toDelete )
    {
        for( HttpSession session : ExpandableHttpSessionListener.getActiveSessions() )
        {
            Object attr = session.getAttribute( StayLoggedInSession.class.getName() );
            // Matches the entry stored in the HTTP session during validation, using
            // StayLoggedInSession.equals.
            if( attr != null && toDelete.contains( attr ) )
            {
                try
                {
                    // Invalidating a session that is already invalidated throws
                    // IllegalStateException.
                    session.invalidate();
                }
                catch( IllegalStateException ex )
                {
                    // ignore when the session was already logged out
                }
            }
        }
    }

    /**
     * NodeEvent to remove the loggedin session on other nodes.
     */
    @JsonData
    private static class StayLoggedinNodeEvent
    {
        private List<StayLoggedInSession> delete;
    }

    /**
     * Listen on node events. When an remove event was received remove the session
     */
    private static class NodeEventListener implements PersistenceListener
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public void eventReceived( Object value )
        {
            handleNodeEvent( (StayLoggedinNodeEvent)value );
        }

        public void handleNodeEvent( StayLoggedinNodeEvent ev )
        {
            invalidateSessions( ev.delete );
        }
    }
}
