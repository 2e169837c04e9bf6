/*
 * Routes every request below the context to one PluginServlet extension, chosen by the longest
 * path spec that matches the servlet path plus the path info. init sorts the extensions by spec
 * length, initializes them, publishes them in the static volatile list and builds one
 * DynamicFilterChain whose last step is dispatch. service wraps the request for proxies, stores
 * the request and its locale for the thread, and runs that chain. dispatch applies the login
 * through LoginManager, rewrites the servlet path and path info with DispatchedRequest, and turns
 * an AccessDeniedException into either an error page or a forced login with one retry; forward
 * reuses the lookup and the rewrite without filters or login.
 */
package com.inet.http;

import com.inet.authentication.base.LoginManager;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.DynamicFilterChain;
import com.inet.http.servlet.SessionStore;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.shared.servlet.ServletUtils;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The servlet of the web server, mapped to "/*". It sends each request through one {@link DynamicFilterChain} to the
 * {@link PluginServlet} with the longest path spec that matches the path of the request. Before the plugin servlet
 * runs, the login of the session or of the request is applied; if the servlet throws an {@link AccessDeniedException}
 * while nobody is logged in, a login is requested from the client.
 */
public class PluginDispatcherServlet extends HttpServlet
{
    /**
     * The initialized plugin servlets, the longest path spec first.
     */
    private static volatile List<PluginServlet> servlets = new ArrayList<>();

    /**
     * Created in init, so service relies on init having run; destroy checks it for null because
     * init can fail before it is set.
     */
    private DynamicFilterChain                  filterChain;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        List<PluginServlet> list = DynamicExtensionManager.getInstance().get( PluginServlet.class );
        // Longest spec first lets findServlet return the first hit: with "/a" and "/a/b", the path
        // "/a/b/c" reaches "/a/b". List.sort is stable, so specs of equal length keep the order of
        // the extension list.
        list.sort( Comparator.comparingInt( ( PluginServlet servlet ) -> servlet.getPathSpec().length() ).reversed() );
        for( PluginServlet servlet : list )
        {
            // Every servlet is initialized before the list is published, so no request sees a
            // servlet whose init has not run; if one init throws, servlets keeps its previous
            // list.
            servlet.init( config );
        }
        servlets = list;
        // dispatch is the end of the chain, so it runs only when the chain reaches its end.
        filterChain = new DynamicFilterChain( ( request, response ) -> dispatch( (HttpServletRequest)request, (HttpServletResponse)response ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest req, HttpServletResponse res ) throws ServletException, IOException
    {
        // The possibly wrapped request is used from here on, so the thread state, the filters and
        // the plugin servlet all see the same object.
        HttpServletRequest request = ProxyHttpServletRequest.wrapRequestIfNeeded( req );
        SessionStore.setHttpServletRequest( request );
        ClientLocale.setThreadLocale( request );
        filterChain.doFilter( request, res );
    }

    /**
     * The end of the filter chain: apply the login and call the plugin servlet.
     *
     * @param request the request
     * @param response the response
     * @throws ServletException on servlet errors
     * @throws IOException on I/O errors
     */
    private static void dispatch( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        String pathInfo = request.getPathInfo();
        String path = request.getServletPath() + (pathInfo == null ? "" : pathInfo);
        PluginServlet servlet = findServlet( path );
        if( servlet == null )
        {
            // Without a matching servlet, the two favicon paths are still answered from the
            // application description and every other path gets the not-found response.
            switch( path )
            {
                case "/favicon.ico":
                    sendFavicon( request, response, false );
                    return;
                case "/favicon.icns":
                    sendFavicon( request, response, true );
                    return;
                default:
                    ServletUtils.sendFileNotExist( request, response );
                    return;
            }
        }
        try
        {
            // On false the request ends here and no plugin servlet is called.
            if( !LoginManager.initHttpRequest( request, response ) )
            {
                return;
            }
            // Created once so that the retry after a forced login sees the same servlet path and
            // path info as the first call.
            HttpServletRequest dispatched = new DispatchedRequest( request, servlet.getPathSpec(), path );
            try
            {
                servlet.service( dispatched, response );
            }
            catch( AccessDeniedException e )
            {
                // a logged in user has no permission, else the client is asked for a login
                if( UserManager.getInstance().getCurrentUserAccountID() != null )
                {
                    ServletErrorHandler.sendErrorPage( request, response, e );
                }
                else if( LoginManager.forceLogin( request, response ) )
                {
                    // The retry runs outside the inner try, so a second denial is not handled
                    // there; it reaches the outer catch only if it is a RuntimeException. If
                    // forceLogin returns false, nothing more is sent.
                    servlet.service( dispatched, response );
                }
            }
        }
        catch( RuntimeException e )
        {
            // Unchecked exceptions from the login or the servlet become an error page, while
            // ServletException and IOException still propagate to the container.
            ServletErrorHandler.sendErrorPage( request, response, e );
        }
    }

    /**
     * Find the servlet with the longest path spec for the path.
     *
     * @param path the path below the context path
     * @return the servlet or null
     */
    private static @Nullable PluginServlet findServlet( @Nonnull String path )
    {
        // The volatile list is read once when the loop starts, so a destroy that replaces it
        // meanwhile doesn't affect this search.
        for( PluginServlet servlet : servlets )
        {
            // A spec matches if the path equals it, continues with a slash after it, or the spec
            // ends with a slash and is longer than "/": "/ws" matches "/ws" and "/ws/a" but not
            // "/wsx"; "/login/" matches "/login/x"; "/" matches only "/".
            String spec = servlet.getPathSpec();
            // the path spec "/" is the root alone
            if( path.startsWith( spec ) && (path.length() == spec.length() || path.charAt( spec.length() ) == '/' || spec.endsWith( "/" ) && spec.length() > 1) )
            {
                return servlet;
            }
        }
        // null leaves the fallback to the caller: a favicon or not-found in dispatch, not-found in
        // forward.
        return null;
    }

    /**
     * Forward a request to the plugin servlet of another path. The filters and the login are not applied again.
     *
     * @param path the new path below the context path, for example "/login/"
     * @param request the current request
     * @param response the current response
     * @throws ServletException on servlet errors
     * @throws IOException on I/O errors
     */
    public static void forward( @Nonnull String path, HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        // The lookup uses only the given path; DispatchedRequest replaces the servlet path and
        // path info of the current request.
        PluginServlet servlet = findServlet( path );
        if( servlet == null )
        {
            ServletUtils.sendFileNotExist( request, response );
            return;
        }
        servlet.service( new DispatchedRequest( request, servlet.getPathSpec(), path ), response );
    }

    /**
     * Send the favicon of the application.
     *
     * @param request the current request
     * @param response the current response
     * @param icns true for the icns format of traditional macOS, else the ico format
     * @throws IOException on I/O errors
     */
    public static void sendFavicon( HttpServletRequest request, HttpServletResponse response, boolean icns ) throws IOException
    {
        URL url = ApplicationDescription.get().getRemoteGuiInformation().getFaviconURL( icns );
        ServletUtils.sendStaticContent( url, request, response );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void destroy()
    {
        // Each servlet is destroyed before the list is emptied; after that, lookups find nothing.
        for( PluginServlet servlet : servlets )
        {
            servlet.destroy();
        }
        servlets = new ArrayList<>();
        if( filterChain != null )
        {
            filterChain.destroy();
        }
    }

    /**
     * The request as the plugin servlet sees it: the path spec is the servlet path and the rest is the path info.
     */
    private static class DispatchedRequest extends HttpServletRequestWrapper
    {
        private final String servletPath;

        private final String pathInfo;

        DispatchedRequest( HttpServletRequest request, String pathSpec, String path )
        {
            super( request );
            this.servletPath = pathSpec;
            // The path info is the remainder after the spec, or null when the path equals it: spec
            // "/ws" with path "/ws/a" gives "/a", and spec "/login/" with "/login/x" gives "x"
            // without a leading slash.
            this.pathInfo = path.length() > pathSpec.length() ? path.substring( pathSpec.length() ) : null;
        }

        @Override
        public String getServletPath()
        {
            return servletPath;
        }

        @Override
        public String getPathInfo()
        {
            return pathInfo;
        }
    }
}
