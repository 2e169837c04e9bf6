package com.inet.permissions;

import com.inet.authentication.LoginProcessor;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginDispatcherServlet;
import com.inet.http.PluginServlet;
import com.inet.http.servlet.SessionStore;
import com.inet.lib.util.EncodingFunctions;
import com.inet.shared.servlet.ServletUtils;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Starting point for anonymous sessions (guest sessions without authentication). The start url of the anonymous session is:<br>
 * <b>http://myhost/myreport/public</b>
 */
public class AnonymousServlet extends HttpServlet implements PluginServlet
{

    /**
     * The prefix '/public' to access a public url pattern.
     */
    public static final String PUBLIC = "/public";

    /**
     * The length of "/public" (7). It is cut out of the request URL when redirecting non-guest
     * users.
     */
    private static final int prefixLength = PUBLIC.length();

    /**
     * The path spec must be '/public' for the initial access.
     *
     * @return '/public'
     */
    @Override
    public @Nonnull String getPathSpec()
    {
        return PUBLIC;
    }

    /**
     * If the current account is not the guest account, the request is redirected to the same URL without the
     * '/public' prefix. Otherwise an anonymous login processor is set if needed and the request is forwarded.
     *
     * @param request servlet request
     * @param res servlet response
     * @throws ServletException thrown if an inet servlet exception occurs
     * @throws IOException thrown if an IO related exception occurs
     */
    @Override
    @SuppressFBWarnings(value = "UNVALIDATED_REDIRECT", justification = "Validation occur in ServletUtils.createRedirectURL")
    public void service( HttpServletRequest request, HttpServletResponse res ) throws ServletException, IOException
    {
        // Users who are not the guest leave the public area. They are redirected to the same URL
        // with "/public" removed.
        if( !LoginManager.isGuestAccount() )
        {
            // create new redirect target
            String requestURL = request.getRequestURL().toString();
            String newTarget;
            String ctxPath = request.getPathInfo();
            if( ctxPath != null )
            {
                // Encoded first so its length matches the encoded form inside the request URL.
                ctxPath = EncodingFunctions.encodeUrlPath( ctxPath );
                // For a URL ending ".../app/public/x" with path info "/x", 2 + 7 characters are
                // cut and "/x" is appended, giving ".../app/x".
                newTarget = requestURL.substring( 0, requestURL.length() - ctxPath.length() - prefixLength ) + ctxPath;
            }
            else
            {
                // Without path info, only the trailing "/public" is dropped.
                newTarget = requestURL.substring( 0, requestURL.length() - prefixLength );
            }
            String targetURL = ServletUtils.createRedirectURL( request, newTarget );
            // an invalid redirect target results in a file not exist response
            try
            {
                res.sendRedirect( targetURL );
            }
            catch( IllegalArgumentException e )
            {
                LoginProcessor.LOGGER.debug( e );
                ServletUtils.sendFileNotExist( request, res );
            }
            return;
        }

        // no anonymous LoginProcessor yet and no logout request: set a new anonymous LoginProcessor
        LoginProcessor processor = LoginProcessor.getCurrent();
        if( processor != null )
        {
            // Unwrapping lets an anonymous processor inside a wrapper be recognised instead of
            // replaced.
            processor = processor.unwrap( AnonymousLoginProcessor.class );
        }
        final String requestString = request.getRequestURI();
        // A processor and user account are set up only once per session. Logout URLs are left
        // alone so they do not immediately log the guest back in.
        if( !(processor instanceof AnonymousLoginProcessor) && !requestString.contains( "/logout/" ) && !requestString.contains( "/logout-" ) )
        {
            processor = new AnonymousLoginProcessor();
            LoginManager.setCurrentLoginProcessor( request, processor );
            LoginManager.initUserAccount( request.getSession() );
        }
        String path = request.getPathInfo();
        if( path == null )
        {
            // Missing path info is treated as the root page.
            path = "/";
        }
        // wrap request to add to the context path "/public"
        request = new HttpServletRequestWrapper( request )
        {
            @Override
            public String getContextPath()
            {
                // Links built from the context path keep the "/public" prefix, so the guest stays
                // in the public area.
                return super.getContextPath() + PUBLIC;
            }
        };
        // Stored after wrapping so later lookups see the "/public" context path.
        SessionStore.setHttpServletRequest( request );
        switch( path )
        {
            case "/favicon.ico":
                // The boolean selects the icns variant of the favicon.
                PluginDispatcherServlet.sendFavicon( request, res, false );
                return;
            case "/favicon.icns":
                PluginDispatcherServlet.sendFavicon( request, res, true );
                return;
            default:
                // Forward the guest access via /public pattern to the normal site
                forward( path, request, res );
                return;
        }
    }

    /**
     * Basic dispatch to forward the request to a specific page element.
     *
     * @param path to the record
     * @param request the HTTP request
     * @param response the HTTP response
     * @throws ServletException thrown if an inet servlet exception occurs
     * @throws IOException thrown if an IO related exception occurs
     */
    protected void forward( String path, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        PluginDispatcherServlet.forward( path, request, response );
    }
}
