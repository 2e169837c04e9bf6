package com.inet.authentication.stayloggedin;

import com.inet.annotations.JsonData;
import com.inet.http.utils.Browser;
import com.inet.http.utils.UserAgent;
import com.inet.lib.core.OS;
import com.inet.lib.util.PasswordHashing;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A data set that holds the session information to verify a login cookie.
 */
@JsonData
//CHECKSTYLE:OFF
public class StayLoggedInSession
//CHECKSTYLE:ON
{

    /**
     * Browser that has logged in.
     */
    private @Nonnull Browser    browser;

    /**
     * Operating system of the login cookie.
     */
    @Nonnull
    private OS                  os;

    /**
     * The date of last use. Used to clean up outdated login cookies.
     */
    private long                lastUse;

    /**
     * Name of user store that was used at login
     */
    private @Nonnull String     provider;

    /**
     * The clientID that is stored in the cookie.
     */
    private @Nonnull String     clientID;

    /**
     * The hash of the single use token.
     */
    private String              hashToken;

    /**
     * only for JSON
     */
    private StayLoggedInSession()
    {
    }

    /**
     * Create new session data, that contains informations of the stay logged in cookie.
     *
     * @param request the request
     * @param loginProvider the provider
     * @param triple the triple array token
     */
    public StayLoggedInSession( @Nonnull HttpServletRequest request, String loginProvider, @Nonnull String[] triple )
    {
        // Creating an entry throws NullPointerException if the User-Agent yields no browser or OS,
        // or if no provider is given.
        String ua = request.getHeader( "User-Agent" );
        UserAgent uA = new UserAgent( ua );
        browser = Objects.requireNonNull( uA.browser );
        os = Objects.requireNonNull( uA.os );
        lastUse = System.currentTimeMillis();
        provider = Objects.requireNonNull( loginProvider );
        clientID = Objects.requireNonNull( triple[1] );
        // Only a hash of the token is kept. The plaintext exists only in the cookie and in the
        // handler's token cache.
        hashToken = PasswordHashing.hash( triple[2].toCharArray() );
    }

    public String getClientID()
    {
        return clientID;
    }

    public long getLastUse()
    {
        return lastUse;
    }

    public String getHashToken()
    {
        return hashToken;
    }

    public @Nonnull String getProvider()
    {
        return provider;
    }

    public @Nonnull Browser getBrowser()
    {
        return browser;
    }

    public OS getOS()
    {
        return os;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Uses only the client ID. This stays consistent with equals, because equal entries always
        // share a client ID.
        return clientID.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true; //for cache searching the same instance is a match
        }
        if( obj == null || getClass() != obj.getClass() )
        {
            return false;
        }
        StayLoggedInSession other = (StayLoggedInSession)obj;
        // Both the client ID and the hash must match. A re-issued entry for the same client gets a
        // new hash and therefore counts as a different entry.
        return Objects.equals( clientID, other.clientID ) && Objects.equals( hashToken, other.hashToken );
    }

}
