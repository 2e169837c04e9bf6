package com.inet.shared.servlet;

import com.inet.lib.util.EncodingFunctions;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpSession;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * A wrapper which handles the "X-Forwarded-Context" header to determine the context path.
 * This header is sent by an proxy which rewrites path addresses.
 */
public class ProxyHttpServletRequest extends HttpServletRequestWrapper
{
  private String cachedRequestUri;

  private HttpSession sessionOverride;

  ProxyHttpServletRequest( HttpServletRequest request )
  {
    super( request );
  }

  /**
   * Wrap the passed request to behave like the proxied request if the request is not already an {@link ProxyHttpServletRequest}.
   *
   * @param request Servlet Request
   * @return the request that can return the proxied data.
   */
  @Nonnull
  public static ProxyHttpServletRequest wrapRequestIfNeeded( @Nonnull HttpServletRequest request )
  {
    if( request instanceof ProxyHttpServletRequest )
    {
      return (ProxyHttpServletRequest)request;
    }
    return new ProxyHttpServletRequest( request );
  }

  /**
   * {@inheritDoc}
   * <p>
   * This includes the proxy context path.
   *
   * @see #getContextPath()
   */
  @Override
  public String getRequestURI()
  {
    if( cachedRequestUri == null )
    {
      cachedRequestUri = buildRequestUri();
    }
    return cachedRequestUri;
  }

  @Nonnull
  private String buildRequestUri()
  {
    String encodedApplicationPath;
    String proxyContextPath;
    try
    {
      // try to get the context parameter and the proxy context path
      encodedApplicationPath = getParameter( "context" );
      proxyContextPath = getProxyContext( this );
    }
    catch( Throwable throwable )
    {
      encodedApplicationPath = null;
      proxyContextPath = null;
    }

    if( encodedApplicationPath != null && proxyContextPath != null )
    {
      if( encodedApplicationPath.length() > 0 && !encodedApplicationPath.startsWith( "/" ) )
      {
        encodedApplicationPath = "/" + encodedApplicationPath;
      }
      return proxyContextPath + EncodingFunctions.encodeUrlPath( encodedApplicationPath );
    }
    else if( proxyContextPath != null )
    {

      String applicationContextPath = super.getContextPath();
      String applicationPath = super.getRequestURI();
      if( !applicationPath.startsWith( applicationContextPath ) )
      {
        // the request URI may contain the context path in encoded form
        applicationContextPath = EncodingFunctions.encodeUrlPath( applicationContextPath );
      }
      return proxyContextPath + applicationPath.substring( applicationContextPath.length() );
    }
    return super.getRequestURI();
  }

  /**
   * {@inheritDoc}
   * <p>
   * This includes the proxy context path.
   */
  @Override
  public String getContextPath()
  {
    String context = getProxyContext( this );
    if( context == null )
    {
      return super.getContextPath();
    }
    return context;
  }

  /**
   * {@inheritDoc}
   * <p>
   * This includes the proxy context path.
   */
  @Override
  public StringBuffer getRequestURL()
  {
    StringBuffer url = getHttpServerPort( this );
    url.append( getRequestURI() );
    return url;
  }

  /**
   * {@inheritDoc}
   * <p>
   * Return false if the proxy request was not secure.
   */
  @Override
  public boolean isSecure()
  {
    StringBuffer url = getHttpServerPort( this );
    return url.toString().startsWith( "https:" );
  }

  /**
   * {@inheritDoc}
   * <p>
   * Allow overwriting the session.
   */
  @Override
  public HttpSession getSession()
  {
    if( sessionOverride != null )
    {
      return sessionOverride;
    }
    return super.getSession();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Allow overwriting the session.
   */
  @Override
  public HttpSession getSession( boolean create )
  {
    if( sessionOverride != null )
    {
      return sessionOverride;
    }
    return super.getSession( create );
  }

  /**
   * Set a session for all instances of {@link ProxyHttpServletRequest}.
   *
   * @param request request to apply
   * @param session session to set
   */
  public static void setSession( ServletRequest request, HttpSession session )
  {
    while( request instanceof HttpServletRequestWrapper )
    {

      if( request instanceof ProxyHttpServletRequest )
      {
        ((ProxyHttpServletRequest)request).sessionOverride = session;
      }
      request = ((HttpServletRequestWrapper)request).getRequest();
    }
  }

  /**
   * Gets the application context from parameter or header values.
   *
   * @param req the incoming REST call
   * @return the proxy context path
   */
  public static String getProxyContext( @Nonnull HttpServletRequest req )
  {
    try
    {
      // 1. try the parameter value
      String bcontext = req.getParameter( "application_context" );
      if( bcontext == null )
      {
        // 2. try the header
        bcontext = req.getHeader( "X-Forwarded-Context" );
      }
      if( bcontext == null )
      {
        // 3. try the alternative header
        bcontext = req.getHeader( "X-Forwarded-Prefix" );
      }
      if( bcontext != null )
      {
        if( bcontext.endsWith( "/" ) )
        {
          bcontext = bcontext.substring( 0, bcontext.length() - 1 );
        }
        if( bcontext.length() > 0 && !bcontext.startsWith( "/" ) )
        {
          bcontext = "/" + bcontext;
        }
      }
      return bcontext;
    }
    catch( Throwable e )
    {
      return null;
    }
  }

  /**
   * Get the context path for the proxied request. If no proxy context can be found the application context
   * path will be returned.
   *
   * @see HttpServletRequest#getContextPath()
   * @param req the request to check
   * @return the logical path.
   */
  public static @Nullable String getContextPath( @Nonnull HttpServletRequest req )
  {
    String context = getProxyContext( req );
    if( context == null )
    {
      return req.getContextPath();
    }
    return context;
  }

  /**
   * Gets the uri for the proxied protocol and server.
   *
   * @param req the incoming REST call
   * @return the proxy uri
   */
  @SuppressFBWarnings(value = "SERVLET_SERVER_NAME", justification = "Jetty already response with 'Bad Message 400 reason: No Host'")
  public static StringBuffer getHttpServerPort( @Nonnull HttpServletRequest req )
  {
    return new HttpServerPortResolver().getHttpServerPort( req );
  }

  /**
   * check if the the request is an proxy request
   *
   * @param request request to check
   * @return true if the request is an proxy request
   */
  public static boolean isProxyRequest( @Nonnull HttpServletRequest request )
  {
    return request.getHeader( "X-Forwarded-Host" ) != null || request.getHeader( "X-Forwarded-Server" ) != null;
  }

  /**{@inheritDoc} */
  @Override
  public String getServletPath()
  {
    try
    {
      return super.getServletPath();
    }
    catch( IllegalArgumentException iae )
    {
      // fall back to the request URI without the context path
      return getRequestURI().substring( ServletUtils.getContextPathLength( this ) );
    }
  }
}
