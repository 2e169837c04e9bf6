package com.inet.authentication.base;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.RemoteLoginProcessor;
import com.inet.error.BaseErrorCode;
import com.inet.http.ClientMessageException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.plugin.ApplicationDescription;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.annotation.Nonnull;

/**
 * Base for Basic login of a {@link RemoteLoginProcessor}
 */
@SuppressWarnings("serial")
public abstract class BasicLoginProcessor extends RemoteLoginProcessor
{
    private final static Charset UTF8_CHARSET = StandardCharsets.UTF_8;

    private final static Charset ISO_8859_1_CHARSET = StandardCharsets.ISO_8859_1;

    /**
     * Static, so the realm is resolved on the first challenge and then reused by every instance.
     */
    private static String realmName;

    /**
     * Creates a new instance of <code>BasicLoginProcessor</code>
     *
     * @param description any required information to create the LoginProcessor
     */
    protected BasicLoginProcessor( AuthenticationDescription description )
    {
        super( description );
    }

    /**
     * Request for name and pass.
     *
     * @param response response containing the output.
     * @param request the request
     */
    @Override
    public void requestLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        if( realmName == null )
        {
            realmName = ApplicationDescription.get().getApplicationName();
        }
        response.addHeader( "WWW-Authenticate", "Basic realm=\"" + realmName + "\"" );
        if( LOGGER.isDebug() )
        {
            LOGGER.debug( "WWW-Authenticate: Basic realm=\"" + realmName + "\"" );
        }
        // A 401 together with the WWW-Authenticate header makes the client ask for Basic
        // credentials.
        response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );

        // header and status are already set, so the error page must not change them
        response = new HttpServletResponseWrapper( response )
        {
            // Only addHeader and setStatus are swallowed; all other calls, including setHeader and
            // the body output, still reach the real response.
            @Override
            public void addHeader( String name, String value )
            {
            }

            @Override
            public void setStatus( int sc )
            {
            }
        };
        ServletErrorHandler.sendErrorPage( request, response,
                                           new ClientMessageException( BaseErrorCode.UserLoginRequired.getMsg( "" ) ) );
    }

    /**
     * Extracts the credentials from the request. Does not check if a login processor is required at all.
     *
     * @param request the request to extract the credentials from
     * @return null if there was no valid Basic Authorization Header, else the extracted credentials as a String array of size 2
     */
    private static String[] extractCredentials( HttpServletRequest request )
    {
        String authorization = request.getHeader( "Authorization" );
        if( authorization == null )
        {
            return null;
        }
        // The prefix check is case-sensitive, so a header starting with "basic " is rejected and
        // logged.
        if( !authorization.startsWith( "Basic " ) )
        {
            LOGGER.error( "Wrong authorization header" );
            return null;
        }
        return decodeCredentials( authorization );
    }

    /**
     * @param authorization a string starting with "Basic "
     * @return a string array of size 2 containing the username and password decoded from the input string, or null if invalid.
     */
    static String[] decodeCredentials( @Nonnull String authorization )
    {
        // 6 is the length of "Basic ". Invalid Base64 makes the decoder throw
        // IllegalArgumentException, which is not caught on the way out of transferClientLoginData.
        String usernamePasswordEnc = authorization.substring( 6 );
        byte[] bytes = Base64.getDecoder().decode( usernamePasswordEnc );
        String usernamePassword = new String( bytes, UTF8_CHARSET );
        // fall back to ISO-8859-1 if the data is not valid UTF-8
        if( usernamePassword.contains( "\uFFFD" ) )
        {
            // Any U+FFFD triggers this, including one the client really sent as valid UTF-8.
            usernamePassword = new String( bytes, ISO_8859_1_CHARSET );
        }
        // Limit 2 keeps colons in the password: "user:pa:ss" gives "user" and "pa:ss". ":pw" gives
        // an empty username.
        String[] userPassword = usernamePassword.split( ":", 2 );
        if( userPassword.length != 2 )
        {
            // No colon at all yields a single element and the credentials are rejected.
            LOGGER.error( "Invalid username:password in Authorization header" );
            return null;
        }
        return userPassword;
    }

    /**
     * {@inheritDoc}
     * <p>
     * If no session is active, a Authorization Header from the given request is read and then
     * @see #transferClientLoginData(String, String, HttpServletRequest, HttpServletResponse) is called with the found
     * credentials
     */
    @Override
    public boolean transferClientLoginData( HttpServletRequest request, HttpServletResponse response )
    {
        // An existing login is kept; the header is not read again.
        if( getLoginID() != null )
        {
            return true;
        }

        String[] credentials = extractCredentials( request );
        // A missing or unusable header still returns true, so the request continues without
        // credentials.
        if( credentials == null )
        {
            return true;
        }
        try
        {
            return transferClientLoginData( credentials[0], credentials[1], request, response );
        }
        catch( Exception e )
        {
            // Runtime exceptions pass through unchanged; checked ones are wrapped because this
            // override declares none.
            if( e instanceof RuntimeException )
            {
                throw (RuntimeException)e;
            }
            throw new RuntimeException( e );
        }
    }

    /**
     * Method transfers data required for the user login from a client (e.g. the browser). This method is called
     * automatically from the server.
     *
     * @param username The username.
     * @param password The password.
     * @param request the request
     * @param response response containing the output.
     * @return true if the login data could be transferred to the client
     */
    protected abstract boolean transferClientLoginData( @Nonnull String username, @Nonnull String password,
                                                        @Nonnull HttpServletRequest request,
                                                        @Nonnull HttpServletResponse response )
        throws Exception;
}
