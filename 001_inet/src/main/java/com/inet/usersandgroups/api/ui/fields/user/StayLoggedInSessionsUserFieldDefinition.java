/*
 * Lists a user's login sessions and ends the ones marked for deletion. getFieldValue first walks
 * the persisted stay-logged-in sessions, pairing each with at most one live HTTP session that
 * carries the same client id and hash token, to flag it as current or active. Paired HTTP sessions
 * are removed from a working copy. The remaining ones whose login processor belongs to this user
 * are listed as temporary entries, with the HTTP session id as client id and no token. The list is
 * sent as JSON. save reads the deleted entries. Those matching a persisted session by client id
 * and token are deleted through the handler in a single call. The others are treated as HTTP
 * session ids and those sessions are invalidated.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.AuthenticationProvider;
import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.authentication.stayloggedin.StayLoggedInSession;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.servlet.SessionStore;
import com.inet.http.utils.UserAgent;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.UserUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A UserFieldDefinition to get a list of StayLoggedInSessions for a user list
 */
public class StayLoggedInSessionsUserFieldDefinition extends UserFieldDefinition<StayLoggedInSessionDefinition> implements CoreUserFieldDefinition
{

    /**
     * Creates a new instance of StayLoggedInSessionsUserFieldDefinition
     *
     * @param groupKey the group key of this field
     * @param fieldKey the field key of this field
     * @param prio     the group internal sort index of the field
     */
    public StayLoggedInSessionsUserFieldDefinition( String groupKey, String fieldKey, int prio )
    {
        super( groupKey, fieldKey, "fieldtype_stayloggedinsessions", prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings( value = "UNSAFE_HASH_EQUALS", justification = "Double for loop make a timeing attack inpossible.")
    public FieldValue getFieldValue( @Nullable UserAccount ua )
    {
        // With no account the list is empty and the temporary pass below is skipped, so the field
        // holds no entries.
        List<StayLoggedInSession> list = ua != null ? StayLoggedInHandler.getSessions( ua.getID() ) : new ArrayList<>();
        // The id of the HTTP session of the current request; an entry with this id is flagged as
        // current.
        String sessionID = SessionStore.getHttpSessionId();
        // A session counts as active if it was last accessed at or after this point. Example: now
        // = 1,000,000 ms gives a threshold of 820,000 ms, so a session last accessed at 900,000 ms
        // is active.
        long activeDelta = System.currentTimeMillis() - 3L * 60L * 1000L; // 3 minutes
        // Removing entries from this copy leaves the listener's collection unchanged, and leaves
        // only the unpaired sessions for the temporary pass.
        Collection<HttpSession> httpSessions = new HashSet<>( ExpandableHttpSessionListener.getActiveSessions() );
        List<AuthenticationDescription> authenticationDescriptions = new ArrayList<>( LoginManager.getAllAuthenticationDescriptions() );

        ArrayList<StayLoggedInSessionDescription> descriptionList = new ArrayList<>();
        for( StayLoggedInSession stayloggedin : list )
        {
            String browserName = stayloggedin.getBrowser().getDisplayName();
            String osName = stayloggedin.getOS().getDisplayName();
            long lastUse = stayloggedin.getLastUse();
            String provider = stayloggedin.getProvider();
            String clientId = stayloggedin.getClientID();
            String stayLoggedInToken = stayloggedin.getHashToken();
            // Both flags stay false when no live HTTP session carries this persisted session.
            boolean current = false;
            boolean active = false;
            Iterator<HttpSession> iterator = httpSessions.iterator();
            while( iterator.hasNext() )
            {
                HttpSession httpSession = iterator.next();
                try
                {
                    // Reading an attribute of an invalidated session throws IllegalStateException.
                    // It is caught below, and the session is skipped but stays in the set.
                    StayLoggedInSession currentStayLoggedIn = (StayLoggedInSession)httpSession.getAttribute( StayLoggedInSession.class.getName() );
                    if( currentStayLoggedIn != null && currentStayLoggedIn.getClientID().equals( clientId ) && currentStayLoggedIn.getHashToken().equals( stayLoggedInToken ))
                    {
                        // The current session is never also marked active; active means some other
                        // session was used within the last three minutes.
                        current = httpSession.getId().equals( sessionID );
                        if( !current && httpSession.getLastAccessedTime() >= activeDelta )
                        {
                            active = true;
                        }
                        // Removing the paired session keeps it from being listed again as
                        // temporary, and break pairs at most one HTTP session with each persisted
                        // one.
                        iterator.remove();
                        break;
                    }
                }
                catch( IllegalStateException ise )
                {
                    // Session was invalided and could not be used anymore
                }
            }

            // get the real name of the provider
            for( AuthenticationDescription description : authenticationDescriptions )
            {
                // The stored provider is compared with the provider names; if none matches, the
                // raw stored value is shown.
                if( description.getProvider().name().equals( provider ) )
                {
                    provider = description.getDisplayName();
                    break;
                }
            }

            // The OS id is lower-cased and the browser id is kept as its name. The temporary flag
            // is false for persisted sessions.
            descriptionList.add( new StayLoggedInSessionDescription( stayLoggedInToken, clientId, provider, osName, stayloggedin.getOS().name().toLowerCase(), browserName, stayloggedin.getBrowser().name(), lastUse, current, active, false ) );
        }

        if( ua != null  )
        {
            GUID id = ua.getID();
            // Only HTTP sessions that were not paired with a persisted session are left at this
            // point.
            for( HttpSession orhpanHttpSession : httpSessions )
            {
                try
                {
                    LoginProcessor loginProcessor = LoginManager.getLoginProcessor( orhpanHttpSession );
                    // Sessions without a login processor, or logged in as another user, are
                    // skipped.
                    if( loginProcessor != null && id.equals( loginProcessor.getUserAccountID() ))
                    {
                        String provider = loginProcessor.getLoginSource();

                        for( AuthenticationDescription description : authenticationDescriptions )
                        {
                            AuthenticationProvider prov = description.getProvider();
                            // For the login source "system" the match is made on the description's
                            // "provider" setting; for any other source, on the provider's name.
                            // Without a match the raw source is shown.
                            if( "system".equals( provider ) )
                            {
                                if( provider.equals( description.getSettings().get( "provider" ) ) )
                                {
                                    provider = description.getDisplayName();
                                    break;
                                }
                            }
                            else if( provider.equals( prov.name() ) )
                            {
                                provider = description.getDisplayName();
                                break;
                            }
                        }

                        String osName;
                        String osID;
                        String browserName;
                        String browserID;
                        // The user agent attribute is used first, then the stay-logged-in
                        // attribute; with neither, the OS and browser values are null.
                        UserAgent userAgent = (UserAgent)orhpanHttpSession.getAttribute( UserAgent.class.getName() );
                        StayLoggedInSession stayloggedin = (StayLoggedInSession)orhpanHttpSession.getAttribute( StayLoggedInSession.class.getName() );
                        if( userAgent != null )
                        {
                            osName = userAgent.os.getDisplayName();
                            osID = userAgent.os.name().toLowerCase();
                            browserName = userAgent.browser.getDisplayName();
                            browserID = userAgent.browser.name();
                        }
                        else if( stayloggedin != null )
                        {
                            osName = stayloggedin.getOS().getDisplayName();
                            osID = stayloggedin.getOS().name().toLowerCase();
                            browserName = stayloggedin.getBrowser().getDisplayName();
                            browserID = stayloggedin.getBrowser().name();
                        }
                        else
                        {
                            osName = null;
                            osID = null;
                            browserName = null;
                            browserID = null;
                        }
                        // The same current and active rule as for persisted sessions.
                        boolean current = orhpanHttpSession.getId().equals( sessionID );
                        boolean active = !current && orhpanHttpSession.getLastAccessedTime() >= activeDelta;
                        // The token is null and the client id is the HTTP session id; save depends
                        // on this to find and invalidate the session.
                        descriptionList.add( new StayLoggedInSessionDescription( null, orhpanHttpSession.getId(), provider, osName, osID, browserName, browserID, orhpanHttpSession.getLastAccessedTime(), current, active, true ) );
                    }
                }
                catch( IllegalStateException ise )
                {
                    // Session was invalided and could not be used anymore
                }
            }
        }

        FieldValue value = new FieldValue( new Json().toJson( new StayLoggedInSessionDefinition( descriptionList ) ) );
        // The field shows in the preview only if at least one session was listed.
        value.setVisibleInPreview( !descriptionList.isEmpty() );
        value.setEnabled( isEnabled() );
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public StayLoggedInSessionDefinition convertFromString( String session )
    {
        // A null or empty string yields a definition with an empty list instead of being parsed.
        if( StringFunctions.isEmpty( session ) )
        {
            return new StayLoggedInSessionDefinition( new ArrayList<>() );
        }
        return new Json().fromJson( session, StayLoggedInSessionDefinition.class );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void save( UserAccount ua, UserUpdateData nua, Object value )
    {
        // Only the entries returned by getDeleted are acted on; the other entries of the value are
        // ignored.
        StayLoggedInSessionDefinition td = (StayLoggedInSessionDefinition)value;
        ArrayList<StayLoggedInSessionDescription> deleted = td.getDeleted();
        List<StayLoggedInSession> deletedSessions = new ArrayList<>();
        // Without an account nothing is deleted or invalidated.
        if( ua != null )
        {
            ArrayList<StayLoggedInSession> list = new ArrayList<>();
            List<StayLoggedInSession> sessions = StayLoggedInHandler.getSessions( ua.getID() );

            // Once a descriptor matches a persisted session, the labeled continue skips the HTTP
            // invalidation for it.
            NextSession: for( StayLoggedInSessionDescription descriptor : deleted )
            {
                String clientID = descriptor.getClientID();
                for( StayLoggedInSession session : sessions )
                {
                    // Objects.equals allows null values. A temporary entry with a null token
                    // matches only a persisted session whose token is also null.
                    if( Objects.equals( session.getClientID(), clientID ) && Objects.equals( session.getHashToken(), descriptor.getHashToken() ) )
                    {
                        deletedSessions.add( session );
                        continue NextSession;
                    }
                }
                // A descriptor with no persisted match is taken as an HTTP session id; an already
                // invalid session is ignored.
                for( HttpSession httpSession : ExpandableHttpSessionListener.getActiveSessions() )
                {
                    if( httpSession.getId().equals( clientID ) )
                    {
                        // force logout for this session
                        try
                        {
                            httpSession.invalidate();
                        }
                        catch( IllegalStateException ise )
                        {
                            // httpSession is already invalid
                        }
                    }
                }
            }
            // All matched persisted sessions are deleted in one call, which is made even when the
            // list is empty.
            StayLoggedInHandler.deleteSessions( ua.getID(), deletedSessions );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getLabel()
    {
        return null;
    }
}
