/*
 * Sends mock requests through a PluginDispatcherServlet on a started UsersTestServer to check
 * Basic, Digest and NTLM logins, the stay-logged-in cookie, guest access, temporary accounts,
 * sign-up and logout. Two TestServlet instances are the targets. /secure answers with the current
 * login ID or denies access, and /test/... calls LoginManager functions directly. A session
 * carries over by giving the next Request the session of an earlier one. Tests that change the
 * authentication settings save the current value and put it back in a finally block, because the
 * configuration is shared by all tests.
 */
package com.inet.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.authentication.base.LoginManager;
import com.inet.authentication.base.ProductAuthenticationProvider;
import com.inet.authentication.base.ServletAuthenticationProvider;
import com.inet.authentication.base.WebUserInfoFactory;
import com.inet.authentication.digest.DigestAuthenticationProvider;
import com.inet.authentication.stayloggedin.StayLoggedInHandler;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.http.ClientMessageException;
import com.inet.http.ExpandableHttpSessionListener;
import com.inet.http.HttpMocks;
import com.inet.http.HttpMocks.Request;
import com.inet.http.HttpMocks.Response;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.id.GUID;
import com.inet.lib.util.PasswordHashing;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersTestServer;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSessionEvent;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Logins over HTTP through the dispatcher with the providers of the configuration.
 */
public class HttpLoginTest
{
    /**
     * Built once in start and used by every call.
     */
    private static PluginDispatcherServlet dispatcher;

    @BeforeAll
    public static void start() throws Exception
    {
        UsersTestServer.start();
        // The two test targets are registered as PluginServlet extensions under the path specs
        // /secure and /test.
        DynamicExtensionManager.getInstance().register( PluginServlet.class, new TestServlet( "/secure" ) );
        DynamicExtensionManager.getInstance().register( PluginServlet.class, new TestServlet( "/test" ) );
        dispatcher = new PluginDispatcherServlet();
        // init gets a proxy ServletConfig whose every method returns null, so no init parameters
        // or servlet context are supplied.
        dispatcher.init( (ServletConfig)Proxy.newProxyInstance( ServletConfig.class.getClassLoader(), new Class[] { ServletConfig.class },
                                                                ( p, m, a ) -> null ) );
    }

    @Test
    public void basicLogin() throws Exception
    {
        // The account gets login source product and only the hash of secret as its password field.
        createUser( "product", "bob", MutableUserData.of( ProductAuthenticationProvider.PASSWORD, PasswordHashing.hash( "secret".toCharArray() ) ) );
        Response response = call( new Request( "/secure" ) );
        // Without an Authorization header, /secure throws AccessDeniedException. This comes back
        // as 401 with a Basic challenge and an HTML error page.
        assertEquals( 401, response.status );
        assertTrue( response.header( "WWW-Authenticate" ).startsWith( "Basic realm=\"" ), response.header( "WWW-Authenticate" ) );
        assertTrue( response.text().contains( "<h1>401</h1>" ), response.text() );
        // A wrong password is refused the same way. The right one returns 200 with the body bob,
        // the login ID written by TestServlet.
        assertEquals( 401, call( basic( "bob", "wrong" ) ).status );
        response = call( basic( "bob", "secret" ) );
        assertEquals( 200, response.status );
        assertEquals( "bob", response.text() );
        // the login row of the security event log names the user
        Path security = UsersTestServer.start().resolve( "eventlog/security.csv" );
        assertTrue( UsersTestServer.waitFor( () -> {
            // An IOException, for example while the file does not exist yet, counts as not found.
            // The result of each check goes to waitFor.
            try
            {
                return Files.readString( security ).contains( ",bob,UserLogin," );
            }
            catch( IOException e )
            {
                return false;
            }
        } ) );
    }

    @Test
    public void digestLogin() throws Exception
    {
        String realm = ApplicationDescription.get().getApplicationName();
        // The account stores HA1 = MD5(user:realm:password), so a Digest answer can be checked
        // without the plain password. The realm is part of that hash, so the header below must
        // name the same realm.
        createUser( "digest", "frank", MutableUserData.of( DigestAuthenticationProvider.HA1, md5( "frank:" + realm + ":pw" ) ) );
        String settings = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() );
        // Only the digest provider is offered while this test runs.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{'provider':'digest'}]" );
        try
        {
            Request first = new Request( "/secure" );
            Response challenge = call( first );
            assertEquals( 401, challenge.status );
            // Takes the nonce from the challenge header. If the header has none, find returns
            // false and the test fails.
            Matcher nonce = Pattern.compile( "nonce=\"([^\"]*)\"" ).matcher( challenge.header( "WWW-Authenticate" ) );
            assertTrue( nonce.find(), challenge.header( "WWW-Authenticate" ) );

            Request second = new Request( "/secure" );
            // The answer is sent in the session of the challenge, as a browser's second request
            // would be.
            second.session = first.session;
            // The Digest response is MD5(HA1:nonce:nc:cnonce:qop:HA2) with HA2 = MD5(method:uri).
            // The values nc 00000001, cnonce c1, qop auth and uri /secure must match those sent in
            // the header.
            String response = md5( md5( "frank:" + realm + ":pw" ) + ":" + nonce.group( 1 ) + ":00000001:c1:auth:" + md5( "GET:/secure" ) );
            second.headers.put( "Authorization", "Digest username=\"frank\", realm=\"" + realm + "\", nonce=\"" + nonce.group( 1 )
                + "\", uri=\"/secure\", nc=00000001, cnonce=\"c1\", qop=auth, response=\"" + response + "\"" );
            Response ok = call( second );
            assertEquals( 200, ok.status );
            assertEquals( "frank", ok.text() );
        }
        finally
        {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), settings );
        }
    }

    @Test
    public void ntlmUserIsReportedAndLogoutClearsSession() throws Exception
    {
        List<String> failed = new ArrayList<>();
        // Collects the user names of failed logins; successful logins are ignored.
        LoginListener listener = new LoginListener()
        {
            @Override
            public void userLoggedIn( UserAccount userAccount, LoginProcessor loginProcessor )
            {
            }

            @Override
            public void userLoginFailed( String userName, HttpServletRequest request, HttpServletResponse response )
            {
                failed.add( userName );
            }
        };
        // Registered only around the NTLM request and unregistered in finally, so the other tests
        // never see it.
        DynamicExtensionManager.getInstance().register( LoginListener.class, listener );
        try
        {
            Request ntlm = new Request( "/secure" );
            // The NTLM message carries only the user name carol. The response itself is not
            // checked, only that exactly one failed login named carol was reported.
            ntlm.headers.put( "Authorization", "NTLM " + Base64.getEncoder().encodeToString( ntlmAuthenticateMessage( "carol" ) ) );
            call( ntlm );
            assertEquals( List.of( "carol" ), failed );
        }
        finally
        {
            DynamicExtensionManager.getInstance().unregister( LoginListener.class, listener );
        }

        // Second part: a Basic login in a session, then a logout through /test/logout in that same
        // session.
        createUser( "product", "lou", MutableUserData.of( ProductAuthenticationProvider.PASSWORD, PasswordHashing.hash( "pw".toCharArray() ) ) );
        Request login = basic( "lou", "pw" );
        assertEquals( "lou", call( login ).text() );
        // After a successful login, the session holds the WebUserInfo under
        // LoginManager.WEB_USER_INFO.
        assertNotNull( login.session.attributes.get( LoginManager.WEB_USER_INFO ) );
        Request logout = new Request( "/test/logout" );
        logout.session = login.session;
        call( logout );
        // Logout removes it, so the next /secure request in that session, sent without
        // credentials, gets 401.
        assertNull( login.session.attributes.get( LoginManager.WEB_USER_INFO ) );
        Request again = new Request( "/secure" );
        again.session = login.session;
        assertEquals( 401, call( again ).status );
    }

    @Test
    public void stayLoggedInCookie() throws Exception
    {
        // The ID is kept to look up dave's stay-logged-in sessions.
        GUID id = createUser( "product", "dave", MutableUserData.of( ProductAuthenticationProvider.PASSWORD, PasswordHashing.hash( "pw".toCharArray() ) ) );
        // an application sends its login with each request, the cookie is for the web UI
        assertNull( cookie( call( basic( "dave", "pw" ) ), "SID8080" ) );
        Request browser = basic( "dave", "pw" );
        browser.headers.put( "Accept", "text/html" );
        // With Accept text/html the SID8080 cookie is sent. Its positive max age makes it
        // persistent, and exactly one stay-logged-in session is stored for dave.
        Cookie sid = cookie( call( browser ), "SID8080" );
        assertTrue( sid.getMaxAge() > 0 );
        assertEquals( 1, StayLoggedInHandler.getSessions( id ).size() );

        // A new request with no session and no Authorization header logs in from the cookie alone
        // and gets a cookie back.
        Request newSession = new Request( "/secure" );
        newSession.cookies.add( sid );
        Response response = call( newSession );
        assertEquals( "dave", response.text() );
        assertNotNull( cookie( response, "SID8080" ) );

        // Deleting all stored sessions of dave makes the same cookie fail with 401.
        StayLoggedInHandler.deleteSessions( id, StayLoggedInHandler.getSessions( id ) );
        assertTrue( StayLoggedInHandler.getSessions( id ).isEmpty() );
        Request deleted = new Request( "/secure" );
        deleted.cookies.add( sid );
        assertEquals( 401, call( deleted ).status );
    }

    /** A cookie of a known client with another token does not log in */
    @Test
    public void stayLoggedInCookieNeedsItsToken() throws Exception
    {
        createUser( "product", "erin", MutableUserData.of( ProductAuthenticationProvider.PASSWORD, PasswordHashing.hash( "pw".toCharArray() ) ) );
        Request browser = basic( "erin", "pw" );
        browser.headers.put( "Accept", "text/html" );
        // The URL-safe Base64 value is decoded as ISO-8859-1, which maps every byte to one char,
        // so encoding back yields the same bytes.
        String triple = new String( Base64.getUrlDecoder().decode( cookie( call( browser ), "SID8080" ).getValue() ), StandardCharsets.ISO_8859_1 );
        // Keeps everything before the last comma and sets "other" as the last element. A value
        // like [a,b,"t"] becomes [a,b,"other"], so only the token differs.
        String otherToken = triple.substring( 0, triple.lastIndexOf( ',' ) ) + ",\"other\"]";
        Request forged = new Request( "/secure" );
        forged.cookies.add( new Cookie( "SID8080", Base64.getUrlEncoder().encodeToString( otherToken.getBytes( StandardCharsets.ISO_8859_1 ) ) ) );
        // The forged cookie still names the known client, but with the wrong token the request is
        // refused.
        assertEquals( 401, call( forged ).status );
    }

    @Test
    public void guestArea() throws Exception
    {
        // With the default providers, /public/secure is not served to a guest but redirected to
        // the same path without /public.
        Response redirect = call( new Request( "/public/secure" ) );
        assertEquals( 302, redirect.status );
        assertEquals( "http://localhost:8080/secure", redirect.header( "Location" ) );

        String settings = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() );
        // With the guest provider after product, the same request is answered for the user guest.
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{'provider':'product'},{'provider':'guest'}]" );
        try
        {
            Response guest = call( new Request( "/public/secure" ) );
            assertEquals( 200, guest.status );
            assertEquals( "guest", guest.text() );
        }
        finally
        {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), settings );
        }
    }

    @Test
    public void tempAccountLivesWithItsSession() throws Exception
    {
        Request request = new Request( "/test/temp" );
        // /test/temp logs in a temp user for this request's session and returns the new account ID
        // as text.
        GUID id = GUID.valueOf( call( request ).text() );
        assertEquals( UserAccountType.Temp, UserManager.getInstance().getUserAccount( id ).getAccountType() );
        // Destroying that session through ExpandableHttpSessionListener must delete the temp
        // account as well.
        new ExpandableHttpSessionListener().sessionDestroyed( new HttpSessionEvent( request.session.proxy() ) );
        assertNull( UserManager.getInstance().getUserAccount( id ) );
    }

    @Test
    public void signUpAddsLoginToAccount() throws Exception
    {
        // An account for signup.used is created first, so the second request collides with it.
        UsersTestServer.createUser( "signup.used" );
        String settings = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.AUTHENTICATION_SETTINGS.getKey() );
        ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), "[{'provider':'product'}]" );
        try
        {
            Request newLogin = new Request( "/test/signup" );
            // The mocked principal supplies the login name that sign-up adds.
            newLogin.principal = () -> "signup.new";
            // The result names source and login ID, system:signup.new, yet afterwards no active
            // account is found for that login.
            assertEquals( "system:signup.new", call( newLogin ).text() );
            assertNull( UserManager.getInstance().findActiveUserAccount( "system", "signup.new" ) );

            Request usedLogin = new Request( "/test/signup" );
            usedLogin.principal = () -> "signup.used";
            // A login already in use is refused with a ClientMessageException, and TestServlet
            // returns its message.
            assertTrue( call( usedLogin ).text().contains( "\"signup.used\" is already used" ) );
        }
        finally
        {
            ConfigurationManager.getInstance().getCurrent().put( ConfigKey.AUTHENTICATION_SETTINGS.getKey(), settings );
        }
    }

    @Test
    public void webUserInfo() throws Exception
    {
        Request request = new Request( "/any" );
        request.principal = () -> "alice";
        // createWebUserInfo builds the info from a mocked request whose principal is alice and
        // returns true.
        assertTrue( WebUserInfoFactory.createWebUserInfo( request.proxy(), new Response().proxy() ) );
        WebUserInfo info = WebUserInfoFactory.getSessionWebUserInfo();
        assertEquals( "alice", info.getWebUserName() );
        assertTrue( info.isWebUserInRole( "admin" ) );
        assertFalse( info.isWebUserInRole( "other" ) );
        WebUserInfoFactory.destroyWebUserInfo();
    }

    private static Response call( Request request ) throws Exception
    {
        return HttpMocks.call( dispatcher, request );
    }

    private static Request basic( String user, String password )
    {
        Request request = new Request( "/secure" );
        // HTTP Basic header: Base64 of user:password in UTF-8. For example, bob:secret gives
        // "Basic Ym9iOnNlY3JldA==".
        request.headers.put( "Authorization", "Basic " + Base64.getEncoder().encodeToString( (user + ":" + password).getBytes( StandardCharsets.UTF_8 ) ) );
        return request;
    }

    private static GUID createUser( String source, String loginID, MutableUserData data )
    {
        // Creates a Standard account with one login (source, loginID) and the given data, and
        // returns its ID for later lookups.
        return UserManager.getInstance().createUserAccount( UserAccountType.Standard, data, new LoginSettings( source, loginID, null ) ).getID();
    }

    private static Cookie cookie( Response response, String name )
    {
        // reduce keeps the last cookie of that name, so a cookie set twice yields the later one.
        // It returns null if none was set.
        return response.cookies.stream().filter( c -> c.getName().equals( name ) ).reduce( ( a, b ) -> b ).orElse( null );
    }

    private static String md5( String text ) throws Exception
    {
        byte[] digest = MessageDigest.getInstance( "MD5" ).digest( text.getBytes( StandardCharsets.UTF_8 ) );
        // Signum 1 makes the digest a positive number, and %032x pads it to 32 hex digits. A
        // digest starting with byte 0x0a therefore gives "0a..." rather than "a...".
        return String.format( "%032x", new BigInteger( 1, digest ) );
    }

    private static byte[] ntlmAuthenticateMessage( String user )
    {
        byte[] name = user.getBytes( StandardCharsets.UTF_16LE );
        // 64 header bytes followed by the name in UTF-16LE, so carol takes 10 bytes.
        byte[] message = new byte[64 + name.length];
        System.arraycopy( "NTLMSSP\0".getBytes( StandardCharsets.ISO_8859_1 ), 0, message, 0, 8 );
        message[8] = 3;
        message[32] = message[40] = message[48] = 64; // offsets of domain, user and host
        // Only the user field gets a length, and only its low byte is set. Domain and host
        // therefore stay empty, and the name must fit in 255 bytes.
        message[36] = (byte)name.length;
        System.arraycopy( name, 0, message, 64, name.length );
        return message;
    }

    /**
     * "/secure" needs a login; "/test/..." runs the login functions that a login page calls.
     */
    private static class TestServlet implements PluginServlet
    {
        private final String pathSpec;

        TestServlet( String pathSpec )
        {
            this.pathSpec = pathSpec;
        }

        @Override
        public String getPathSpec()
        {
            return pathSpec;
        }

        @Override
        public void init( ServletConfig config )
        {
        }

        @Override
        public void service( HttpServletRequest request, HttpServletResponse response ) throws IOException
        {
            String result;
            // The switch key is servlet path plus path info. /test with path info /logout gives
            // /test/logout; /secure without path info gives /secure.
            switch( request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo()) )
            {
                case "/secure":
                    // With no current user, AccessDeniedException is thrown, which reaches the
                    // client as the 401 challenge that basicLogin checks.
                    if( UserManager.getInstance().getCurrentUserAccountID() == null )
                    {
                        throw new AccessDeniedException();
                    }
                    result = LoginProcessor.getCurrent().getLoginID();
                    break;
                case "/test/logout":
                    LoginManager.userLoggedOut( request, response );
                    result = "";
                    break;
                case "/test/temp":
                    // Logs in a temp user named kiosk-1 with the display name Kiosk One; the new
                    // account ID is the body.
                    result = LoginManager.loginTempUser( request, response, "kiosk-1", "Kiosk One" ).toString();
                    break;
                case "/test/signup":
                    GUID alice = UsersTestServer.getFirstUser().getID();
                    // the login of the servlet container, not offered by the configuration of this test
                    AuthenticationDescription system = new AuthenticationDescription( new ServletAuthenticationProvider(), new HashMap<>(), "system",
                                                                                      AuthenticationDescription.BasicSupport.No );
                    // Starts adding a login of the system source to the first user's account, then
                    // reads the result within the same request.
                    LoginManager.startAddSignUpMode( request, system, alice );
                    try
                    {
                        LoginSettings settings = LoginManager.getAddSignUpModeResult( request );
                        result = settings.getLoginSource() + ":" + settings.getLoginID();
                    }
                    catch( ClientMessageException e )
                    {
                        // A refused login, such as one already in use, is returned as its error
                        // message.
                        result = e.getMessage();
                    }
                    break;
                default:
                    result = "";
            }
            // Every case ends here; unknown paths write an empty body.
            response.getOutputStream().write( result.getBytes( StandardCharsets.UTF_8 ) );
        }

        @Override
        public void destroy()
        {
        }
    }
}
