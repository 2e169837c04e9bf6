package com.inet.shared.servlet;

import com.inet.classloader.BaseLocator;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.http.error.HttpFailedException;
import com.inet.http.error.ServletErrorHandler;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.fs.ResourceFile;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Helper to send binary data and Last modified handling
 */
public class ServletUtils
{

    /**
     * This is null until setServletContext is called.
     */
    private static ServletContext servletContext;

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance.
     */
    private static final ThreadLocal<SimpleDateFormat> dateFormatter = new ThreadLocal<>();

    // internal names not to pass through the request
    private static final String[] reservedParameterNames = new String[]{"RequestPage", "context", "application_context",
                                                                        "http_server_port", "http_server"};

    /**
     * Set the last modified header and check whether the content was modified since the client's cached version.
     *
     * @param request to check the If-Modified-Since header
     * @param response to the client with the last modified field
     * @param lastModified the time stamp of the file to load in milliseconds
     * @return true if the content is not modified and the status 304 was set
     */
    public static boolean checkLastModified( HttpServletRequest request, HttpServletResponse response,
                                             long lastModified )
    {
        // Ten minutes is 1000 * 60 * 10 = 600000 ms.
        return checkLastModified( request, response, lastModified, 1000l * 60l * 10l );// 10min
    }

    /**
     * Set the last modified header and check whether the content was modified since the client's cached version.
     *
     * @param request to check the If-Modified-Since header
     * @param response to the client with the last modified field
     * @param lastModified the time stamp of the file to load in milliseconds
     * @param cacheTime the number of millis used to set the expiresHeader
     * @return true if the content is not modified and the status 304 was set
     */
    public static boolean checkLastModified( HttpServletRequest request, HttpServletResponse response,
                                             long lastModified, long cacheTime )
    {
        SimpleDateFormat formatter = getFormatter();
        Date lastDate = new Date( lastModified );
        response.setHeader( "last-modified", formatter.format( lastDate ) );

        // An Expires header the caller set earlier is not overwritten.
        if( cacheTime > 0 && !response.containsHeader( "Expires" ) )
        {
            setExpirationHeader( response, cacheTime );
        }

        String checkHeader = request.getHeader( "If-Modified-Since" );
        // The If-Modified-Since check runs only when cacheTime is above one second. With a
        // cacheTime of 1000 ms or less the header is ignored, and only the ETag check below can
        // still give a 304.
        if( checkHeader != null && cacheTime > 1000 )
        {
            try
            {
                // Compared in whole seconds because the HTTP date format carries no milliseconds.
                // For example, lastModified 1500 ms and a header that parses to 1000 ms both give
                // 1, so the result is 304.
                if( formatter.parse( checkHeader ).getTime() / 1000 != lastDate.getTime() / 1000 )
                {
                    // file has changed in seconds
                }
                else
                {
                    // No Data changed
                    try
                    {
                        // If the response is already committed, setting the status fails. The
                        // method still returns true so the caller sends no body.
                        response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
                    }
                    catch( IllegalStateException ex )
                    {
                        // response could be send already since from begin
                        LogManager.getConfigLogger().debug( ex );
                    }
                    return true;
                }
            }
            catch( ParseException e )
            {
                // no changes
            }
        }

        String etagHeader = request.getHeader( "If-None-Match" );
        // This matches only when an ETag was set on the response before this call, and only on
        // exact string equality.
        if( etagHeader != null && etagHeader.equals( response.getHeader( "ETag" ) ) )
        {
            response.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
            return true;
        }
        return false;
    }

    /**
     * copy all data from a connection to the OutputStream
     *
     * @param con to read from the InputStream
     * @param os send data to this OutputStream
     * @throws IOException if an IO error occurs during data transport.
     */
    public static void sendBinaryData( URLConnection con, OutputStream os ) throws IOException
    {
        sendBinaryData( con.getInputStream(), os );
    }

    /**
     * Copy all data from a input stream to the OutputStream, in case of client aborts IO exception in the servlet code,
     * it will not throw an exception.
     *
     * @param is to read from the InputStream
     * @param os send data to this OutputStream
     * @throws IOException if an IO error occurs during data transport.
     */
    public static void sendBinaryData( InputStream is, OutputStream os ) throws IOException
    {
        // The input stream is closed in every case, including a client abort. The output stream
        // stays open for the caller.
        try (InputStream in = is)
        {
            IOFunctions.copyData( in, os );
        }
        catch( IOException ex )
        {// this can happen when the client disconnect in the middle of a transfer
            // A client disconnecting mid-transfer is swallowed; every other IOException is
            // rethrown.
            if( !ServletErrorHandler.isClientAbort( ex ) )
            {
                throw ex;
            }
        }
    }

    /**
     * Send a static file from a file object via URL to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time.
     *
     * @param url the url to the file
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
                        justification = "The caller must validate the passed URL.")
    public static void sendStaticContent( URL url, HttpServletRequest request, HttpServletResponse response )
       throws IOException
    {
        if( url == null )
        {
            sendFileNotExist( request, response );
        }
        else
        {
            sendStaticContent( url.openConnection(), request, response );
        }
    }

    /**
     * Send a static file from a file object to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time.
     *
     * @param file the file object
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    public static void sendStaticContent( ResourceFile file, HttpServletRequest request, HttpServletResponse response )
       throws IOException
    {
        if( file == null )
        {
            sendFileNotExist( request, response );
        }
        else
        {
            String mimeType = MimeTypes.getMimeType( file.getName() );
            try
            {
                // A FileNotFoundException from getInputStream is answered with a 404.
                try (InputStream in = file.getInputStream())
                {
                    sendStaticContent( mimeType, file.lastModified(), file.length(), in, request, response );
                }
            }
            catch( FileNotFoundException e )
            {
                // the file object does not exist
                sendFileNotExist( request, response );
            }
            file.getName();
        }
    }

    /**
     * Send a static file from a file object to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time.
     *
     * @param file the file object
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    public static void sendStaticContent( File file, HttpServletRequest request, HttpServletResponse response )
       throws IOException
    {
        if( file == null )
        {
            sendFileNotExist( request, response );
            return;
        }

        String mimeType = MimeTypes.getMimeType( file.getName() );
        if( "HEAD".equals( request.getMethod() ) )
        {
            if( file.exists() )
            {
                // The stream is null here. That is allowed because the HEAD branch of the called
                // method returns before the stream is read.
                sendStaticContent( mimeType, file.lastModified(), file.length(), null, request, response);
            }
            else
            {
                sendFileNotExist( request, response );
            }
            return;
        }

        // A FileNotFoundException from opening the file becomes a 404 instead of an error.
        try (FileInputStream inp = new FileInputStream( file ))
        {
            sendStaticContent( mimeType, file.lastModified(), file.length(), inp, request, response );
        }
        catch( FileNotFoundException e )
        {
            // the file object does not exist
            sendFileNotExist( request, response );
        }
    }

    /**
     * Send a static file from a file object to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time and mime type.
     *
     * @param entry the file object
     * @param request the request data
     * @param response the response object to send data to the client
     * @see MimeTypes#getMimeType(String)
     * @throws IOException if writing to the response failed
     */
    public static void sendStaticContent( PersistenceEntry entry, HttpServletRequest request,
                                          HttpServletResponse response ) throws IOException
    {
        if( entry == null )
        {
            sendFileNotExist( request, response );
        }
        else
        {
            String mimeType = MimeTypes.getMimeType( entry.getName() );
            // The entry's stream is closed after sending. A FileNotFoundException from opening or
            // sending gives a 404.
            try (InputStream inputStream = entry.getInputStream())
            {
                sendStaticContent( mimeType, entry.lastModified(), entry.size(), inputStream, request, response );
            }
            catch( FileNotFoundException e )
            {
                // the file object does not exist
                sendFileNotExist( request, response );
            }
        }
    }

    /**
     * Send a static content from a url connection to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time.
     *
     * @param con the file connection to read the content from.
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    public static void sendStaticContent( URLConnection con, HttpServletRequest request, HttpServletResponse response )
       throws IOException
    {
        // The mime type comes from the URL's file part, and the length and date are those reported
        // by the connection.
        try (InputStream in = con.getInputStream())
        {
            sendStaticContent( MimeTypes.getMimeType( con.getURL().getFile() ), con.getLastModified(),
                               con.getContentLength(), in, request, response );
        }
    }

    /**
     * Send a static content from a url connection to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time.
     *
     * @param mimeType mime type to send
     * @param lastModified the last modified date of the file
     * @param length the length of the file, is used to prevent delays if the client wait for the default flush of the
     *            response
     * @param is the stream to read the data from.
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    public static void sendStaticContent( String mimeType, long lastModified, long length, InputStream is,
                                          HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        sendStaticContent( mimeType, lastModified, length, is, request, response, response.getOutputStream() );
    }

    /**
     * Send a static content from a url connection to the client using the HttpServletResponse.
     * <p>
     * This method set mime type and last modified time.
     *
     * @param mimeType mime type to send
     * @param lastModified the last modified date of the file
     * @param length the length of the file, is used to prevent delays if the client wait for the default flush of the
     *            response
     * @param is the stream to read the data from.
     * @param request the request data
     * @param response the response object to send data to the client
     * @param outputStream the response outputStream, must be attached to the response
     * @throws IOException if writing to the response failed
     */
    public static void sendStaticContent( String mimeType, long lastModified, long length, InputStream is,
                                          HttpServletRequest request, HttpServletResponse response,
                                          OutputStream outputStream ) throws IOException
    {
        if( mimeType != null )
        {
            // Clears any character encoding set earlier, so the response uses exactly the given
            // mime type rather than one with a stale charset appended.
            response.setCharacterEncoding( (String)null );
            response.setContentType( mimeType );
        }
        // A 304 returns before a content length is set or any body is written.
        if( checkLastModified( request, response, lastModified ) )
        {
            return;
        }
        // A length of 0 or a negative length, such as the -1 a URLConnection reports when the size
        // is unknown, leaves Content-Length unset.
        if( length > 0 )
        {
            response.setContentLengthLong( length );
        }
        // A HEAD request gets headers only. This is why the HEAD callers may pass a null stream.
        if( "HEAD".equals( request.getMethod() ) )
        {
            return;
        }

        sendBinaryData( is, outputStream );
        outputStream.flush();
    }

    /**
     * Send dynamic content from a stream to the client using the HttpServletResponse.
     *
     * @param mimeType mime type to send
     * @param length the length of the file, is used to prevent delays if the client wait for the default flush of the
     *            response
     * @param is the stream to read the data from.
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    public static void sendDynamicContent( String mimeType, long length, InputStream is, HttpServletRequest request,
                                           HttpServletResponse response ) throws IOException
    {
        if( mimeType != null )
        {
            response.setContentType( mimeType );
        }
        // A zero cache time marks dynamic content as not cacheable.
        setExpirationHeader( response, 0 );
        // Here HEAD returns before the content length is set, unlike the static variant, so a HEAD
        // answer for dynamic content has no Content-Length.
        if( "HEAD".equals( request.getMethod() ) )
        {
            return;
        }
        if( length > 0 )
        {
            response.setContentLengthLong( length );
        }
        OutputStream outputStream = response.getOutputStream();
        sendBinaryData( is, outputStream );
        outputStream.flush();
    }

    /**
     * If the file cannot be found, send a 'File not found' message to the response.
     *
     * @param request the request data
     * @param response the response object to send data to the client
     * @throws IOException if writing to the response failed
     */
    public static void sendFileNotExist( HttpServletRequest request, HttpServletResponse response ) throws IOException
    {
        // The request URI is HTML-encoded before it is embedded in the page.
        String requestURI = StringFunctions.encodeHTML( request.getRequestURI() );
        String nf = "<html><head><title>File not found: " +
                    requestURI + "</title></head>\n" +
                    "<body><h1>404 File not found: " +
                    requestURI +
                    "</h1></body></html>";
        try
        {
            response.setContentType( "text/html; charset=utf-8" );
            response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        }
        catch( IllegalStateException exception )
        {
            // already send/closed can be ignored
        }
        // The body is written even when the status could not be set.
        response.getOutputStream().write( nf.getBytes( StandardCharsets.UTF_8 ) );
    }

    /**
     * get the servlet context.
     *
     * @return the servlet context
     */
    public static ServletContext getServletContext()
    {
        return servletContext;
    }

    /**
     * Set the servlet context.
     *
     * @param context the servlet context
     */
    public static void setServletContext( ServletContext context )
    {
        servletContext = context;
    }

    /**
     * Get the thread local date formatter, is created when needed.
     *
     * @return SimpleDateFormat
     */
    public static SimpleDateFormat getFormatter()
    {
        SimpleDateFormat formatter = dateFormatter.get();
        if( formatter == null )
        {
            // This is the HTTP date format. The US locale keeps day and month names in English,
            // and the time zone is fixed to GMT to match the literal suffix.
            formatter = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US );
            formatter.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
            dateFormatter.set( formatter );
        }
        return formatter;
    }

    /**
     * Get the request page.
     *
     * @param req the request
     * @return the web request page.
     */
    public static @Nullable String getRequestPage( HttpServletRequest req )
    {
        // A null or empty value is returned as is; only a non-empty value is checked.
        String retval = req.getParameter( "RequestPage" );
        if( !StringFunctions.isEmpty( retval ) )
        {
            String port = ProxyHttpServletRequest.getHttpServerPort( req ).toString();
            String context = req.getContextPath();
            String localURL = port + context;
            if( !isLocalRedirect( retval, port, context ) )
            {
                // The attribute marks that this request has already failed once. The first bad
                // value throws a 500. Any later call on the same request returns the server base
                // plus the context path instead of the rejected value.
                if( req.getAttribute( "RequestPage" ) == null )
                {
                    req.setAttribute( "RequestPage", Boolean.TRUE );
                    throw new HttpFailedException( HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                                                   "Invalid RequestPage parameter: " + retval );
                }
                return localURL;
            }
        }
        return retval;
    }

    private static boolean isLocalRedirect( @Nonnull String url, @Nonnull String httpServletBasePath,
                                     @Nonnull String contextPath )
    {
        // backslashes and control characters are not accepted
        for( int i = 0; i < url.length(); i++ )
        {
            char ch = url.charAt( i );
            // Backslashes and control characters are rejected before URL parsing, so they never
            // reach the resolver.
            if( ch == '\\' || ch < 32 )
                return false;
        }
        try
        {
            URL httpServletBase = new URL( httpServletBasePath );
            // A relative value is resolved against the server base plus the context path. An
            // absolute value replaces the base entirely and must then pass the protocol, host and
            // port check below.
            URL reportURL = new URL( new URL( httpServletBasePath + contextPath ), url );

            // same
            if( !( httpServletBase.getProtocol().equalsIgnoreCase( reportURL.getProtocol() ) &&
                   httpServletBase.getHost().equalsIgnoreCase( reportURL.getHost() ) &&
                   getEffectivePort(httpServletBase) == getEffectivePort(reportURL)))
                return false;
            // no user info
            if( reportURL.getUserInfo() != null )
                return false;
            // valid path
            String path = reportURL.getPath();
            // The '/' suffix keeps a context "/app" from matching "/application". An empty context
            // path accepts any path on the same origin.
            return contextPath.isEmpty() || path.equals( contextPath ) || path.startsWith( contextPath + '/' );
        }
        catch( MalformedURLException e )
        {
            return false;
        }
    }

    private static int getEffectivePort( @Nonnull URL url )
    {
        int port = url.getPort();
        return port >= 0 ? port : url.getDefaultPort();
    }

    /**
     * Create a new redirect URL whereby eventual query parameters are reused as parameters for the new URL.
     *
     * @param req the request has the scheme, host, port etc. for the main report page
     * @param jnlpLink URL to the jnlp file
     * @return the URL as string
     */
    public static String createRedirectURL( @Nonnull HttpServletRequest req, String jnlpLink )
    {
        return createRedirectURL( req, jnlpLink, req.getQueryString() );
    }

    /**
     * Create a new redirect URL whereby eventual query parameters are reused as parameters for the new URL.
     *
     * @param req the request has the scheme, host, port etc. for the main report page
     * @param jnlpLink URL to the jnlp file
     * @param queryParameters to rout to the redirect URL
     * @return the URL as string
     */
    public static String createRedirectURL( @Nonnull HttpServletRequest req, String jnlpLink,
                                            @Nullable String queryParameters )
    {
        try
        {
            // An absolute link is kept in normalized form. On failure it is treated as relative to
            // the request. If that fails too, or the request URI is null, the link is used as
            // given.
            jnlpLink = new URL( jnlpLink ).toString(); // ensure a correctly encoded URL
        }
        catch( MalformedURLException e )
        {
            try
            {
                String requestURI = req.getRequestURI();
                if( requestURI != null )
                {
                    // Keeps the request URI up to and including the last '/', so a relative link
                    // resolves in the same directory. For example, "/app/view/page" with "x.jnlp"
                    // gives "<server>/app/view/x.jnlp".
                    int pos = requestURI.lastIndexOf( '/' );
                    if( pos >= 0 )
                    {
                        requestURI = requestURI.substring( 0, pos + 1 );
                    }
                    URL baseURL = new URL( ProxyHttpServletRequest.getHttpServerPort( req ) + requestURI );
                    jnlpLink = new URL( baseURL, jnlpLink ).toString(); // ensure a correctly encoded URL
                }
            }
            catch( MalformedURLException e2 )
            {
                // ignore
            }
        }

        if( queryParameters != null )
        {
            LinkedHashMap<String, String> newQueryParam = parseQueryParameters( queryParameters );
            // If every request parameter was empty or reserved, the link is returned unchanged,
            // including any query it already had.
            if( newQueryParam.size() > 0)
            {
                int pos = jnlpLink.indexOf( '?' );
                String base;
                if( pos < 0 )
                {
                    base = jnlpLink;
                }
                else
                {
                    base = jnlpLink.substring( 0, pos );
                    // The link's own query parameters are added last, so they override same-named
                    // request parameters. The keys already in the map keep their position. For
                    // example, request "a=1&b=2" with link "x?b=9" gives "x?a=1&b=9".
                    newQueryParam.putAll( parseQueryParameters( jnlpLink.substring( pos + 1 ) ) );
                }
                StringBuilder retval = new StringBuilder( base );
                retval.append( '?' );
                for( Map.Entry<String,String> entry: newQueryParam.entrySet() )
                {
                    retval.append( entry.getKey() ).append( '=' ).append( entry.getValue() ).append( '&' );
                }
                // Removes the trailing '&'. There is always one, because the map is non-empty
                // here.
                retval.deleteCharAt( retval.length() - 1 );
                jnlpLink = retval.toString();
            }
        }
        return jnlpLink;
    }

    /**
     * Get the session cookie of the current session as "name=id".
     *
     * @param req the request, can be null
     * @return the cookie string or null if there is no session
     */
    public static @Nullable String getSessionClientCookie(HttpServletRequest req)
    {
        if( req == null )
            return null;
        // Passing false means no session is created just to read its id.
        HttpSession session = req.getSession( false );
        if( session == null )
            return null;
        ServletContext context = req.getServletContext();
        if( context == null )
            return null;
        String cookie = context.getSessionCookieConfig().getName();
        if( cookie == null )
        {
            // The standard servlet session cookie name is used when none is configured.
            cookie = "JSESSIONID";
        }
        return cookie + "=" + session.getId();
    }

    /**
     * Parse a query string to map of parameter names->parameter value.
     */
    private static LinkedHashMap<String, String> parseQueryParameters( String queryParameters )
    {
        // Keys and values are copied without URL decoding, so they stay encoded as they arrived. A
        // key given twice keeps its first position and its last value.
        String[] split = queryParameters.split( "&" );
        LinkedHashMap<String, String> newQueryParam = new LinkedHashMap<>();
        for( int i = 0; i < split.length; i++ )
        {
            String parameter = split[i];
            if( parameter.length() == 0 )
                continue;
            String key;
            String value;
            int pos = parameter.indexOf( '=' );
            if( pos >= 0 )
            {
                key = parameter.substring( 0, pos );
                value = parameter.substring( pos + 1 );
            }
            else
            {
                key = parameter;
                value = "";
            }
            for( int j = 0; j < reservedParameterNames.length; j++ )
            {
                if( key.equals( reservedParameterNames[j] ) )
                {
                    break;
                }
                // The put sits inside the loop and runs only once the last reserved name has been
                // compared without a match, so a key is kept only when it equals none of them.
                // This relies on reservedParameterNames being non-empty; with an empty array no
                // parameter would ever be kept.
                if( j == reservedParameterNames.length - 1 )
                {
                    newQueryParam.put( key, value );
                }
            }
        }
        return newQueryParam;
    }

    /**
     * Get a Property object containing all request parameters.
     *
     * @param req servlet request with the parameters
     * @return Properties with all parameters
     */
    public static @Nonnull Properties getAllParameters( @Nonnull HttpServletRequest req )
    {
        Logger log = LogManager.getApplicationLogger();
        Properties retval = new Properties();
        try
        {
            for( Enumeration<String> en = req.getParameterNames(); en.hasMoreElements(); )
            {
                String name = en.nextElement();
                // Only the first value of a multi-valued parameter is kept.
                String strval = req.getParameter( name );
                if( log.isDebug() )
                {
                    log.debug( "Property:" + name + "=" + strval );
                }
                if( strval != null )
                {
                    retval.put( name, strval );
                }
            }
        }
        catch( Throwable e )
        {
            log.debug( e );
        }
        return retval;
    }

    private static boolean configurationLoaded;

    /**
     * Load and activate a configuration set from web.xml parameter or configuration dialog.
     *
     * @param config the servlet configuration to construct the ServletEngine from.
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD",
                        justification = "The loaded config file will not send to any client.")
    public static void loadConfigurationFromWebXml( ServletConfig config )
    {
        // The flag is set before any work is done, so a failed load is not retried on later calls.
        if( configurationLoaded )
        {
            return;
        }
        configurationLoaded = true;
        ServletContext context = config.getServletContext();
        // set configuration loaded from the webserver
        String conffile = context.getInitParameter( "clearreports.config" );
        if( conffile != null )
        {
            try
            {
                ConfigurationManager manager = ConfigurationManager.getInstance();

                // now get the scope and filename
                int pipeIdx = conffile.indexOf( '/' );
                // A value without '/' skips this branch and falls through to the
                // "clearreports.configfile" parameter.
                if( pipeIdx != -1 )
                {
                    int scope;
                    // get the scope
                    String scopename = conffile.substring( 0, pipeIdx );
                    if( scopename.equalsIgnoreCase( "USER" ) )
                    {
                        scope = 2;
                    }
                    else if( scopename.equalsIgnoreCase( "SYSTEM" ) )
                    {
                        scope = 1;
                    }
                    else
                    {
                        // auto detection if user specified scope wrong
                        if( ConfigurationManager.isReadable( 1 )
                            && ConfigurationManager.isWriteable( 1 ) )
                        {
                            scope = 1;
                        }
                        else
                        {
                            scope = 2;
                        }
                    }
                    // fall back if the scope is neither readable nor writeable
                    if( !( ConfigurationManager.isReadable( scope )
                           || ConfigurationManager.isWriteable( scope ) ) )
                    {
                        scope = 4;
                    }

                    // now get the filename, this means configurationname
                    String configname = conffile.substring( pipeIdx + 1 );
                    Configuration conn = manager.get( scope, configname );
                    if( conn == null )
                    {
                        // try using the initial configuration and import data
                        ResourceFile f = BaseLocator.getBaseDirectory().createChild( "initial_configuration.properties" );
                        InputStream in;
                        // A file named initial_configuration.properties in the base directory
                        // takes precedence over the classpath resource "configuration_<name>.xml".
                        if( f.exists() )
                        {
                            in = f.getInputStream();
                        }
                        else
                        {
                            in = ServletUtils.class.getClassLoader().getResourceAsStream( "configuration_" //$NON-NLS-1$
                                                                                         + configname + ".xml" ); //$NON-NLS-1$
                        }
                        // import data if available
                        if( in != null )
                        {
                            Logger logger = LogManager.getConfigLogger();
                            try
                            {
                                logger.info( "Import Servlet Configuration: " + configname ); //$NON-NLS-1$
                                // The import is only tried in a writeable scope. Otherwise an
                                // error is logged and the lookup below still runs.
                                if( ConfigurationManager.isWriteable( scope ) )
                                {
                                    manager.importFromStream( scope, configname, in );
                                }
                                else
                                {
                                    logger.error( "Could not create specified configuration in non writable scope '" //$NON-NLS-1$
                                                  + ConfigurationManager.getScopeName( scope )
                                                  + "': " //$NON-NLS-1$
                                                  + configname );
                                }
                            }
                            catch( Throwable th )
                            {
                                logger.error( "Could not create specified configuration: " + configname ); //$NON-NLS-1$
                            }
                            finally
                            {
                                // Closed whether the import succeeded, was skipped or threw.
                                in.close();
                            }

                            // set the current configuration to imported
                            // configuration
                            conn = manager.get( scope, configname );
                        }
                        if( conn == null )
                        {
                            // if the specified scope and name does not
                            // exists nor the resources to initial configure it
                            // -> then create a new configuration
                            conn = manager.create( scope, configname );
                        }
                    }
                    // should set the current configuration
                    manager.setCurrent( conn );
                    LogManager.getConfigLogger().info( "Using the configuration :" //$NON-NLS-1$
                                                       + ConfigurationManager.getScopeName( conn.getScope() )
                                                       + "/" //$NON-NLS-1$
                                                       + conn.getName() );
                    // A successful configuration from "clearreports.config" means the
                    // "clearreports.configfile" parameter is never read. An exception above falls
                    // through to it instead.
                    return;
                }
            }
            catch( Exception ex )
            {
                Logger logger = LogManager.getConfigLogger();
                logger.error( "Problem in setting the configuration." ); //$NON-NLS-1$
                logger.error( ex );
            }
        }

        conffile = context.getInitParameter( "clearreports.configfile" );
        // An empty value is ignored just like a missing one.
        if( conffile != null && conffile.length() > 0 )
        {
            LogManager.getConfigLogger().info( "Using properties file for the configuration :" + conffile );
            ConfigurationManager manager = ConfigurationManager.getInstance();
            // now, attempt to load the configuration from file
            URL url = IOFunctions.getURLFromString( conffile );
            if( url != null )
            {
                try
                {
                    LogManager.getConfigLogger()
                        .info( "manually importing " + conffile + " and using as configuration..." );
                    InputStream in = url.openStream();
                    String name = "<imported config>";
                    // The file is imported under a fixed name in scope 4 and then made current.
                    manager.importFromStream( 4, name, in );
                    manager.setCurrent( manager.get( 4, name ) );
                }
                catch( IOException | SecurityException ex )
                {
                    LogManager.getConfigLogger().error( ex );
                }
            }
            else
            {
                LogManager.getConfigLogger().warn( "could not find properties file at location given: " + conffile );
            }
        }
    }

    /**
     * Helper to set the content disposition for a given file name.
     *
     * @param response the response to set the header
     * @param fileName the preferred file name
     * @param inline true if the browser should open the file with a inline plugin if available
     */
    @SuppressFBWarnings(value = {"HTTPONLY_COOKIE", "INSECURE_COOKIE"},
                        justification = "Cookie needs to be readable by client javascript to get the information whether a download really started.")
    public static void setContentDisposition( @Nonnull HttpServletResponse response, @Nonnull String fileName,
                                              boolean inline )
    {
        // Both the quoted filename and, when it differs, the RFC 5987 filename* form are sent, so
        // clients that understand only one of them still get a name.
        String disposition = (inline ? "inline" : "attachment") + ';'
           + "filename=" + "\"" + EncodingFunctions.encodeHttpHeader( fileName, false ) + "\"";
        String fileNameUTF8 = EncodingFunctions.encodeHttpHeader( fileName, true );
        if( fileName != fileNameUTF8 )
        {
            disposition += ';' + "filename*=UTF-8''" + fileNameUTF8;
        }
        response.setHeader( "Content-Disposition", disposition );

        if( !inline )
        {
            // The cookie lets page scripts see that a download has started. Its path is "/" so it
            // is visible site-wide.
            Cookie cookie = new Cookie( "i-net-content-download", "true" );
            cookie.setPath( "/" );
            response.addCookie( cookie );
        }
    }

    /**
     * Helper method to send bytes of a file asynchronous to the client.
     *
     * @param file the file to send
     * @param request the servlet request
     * @param response the servlet request
     * @param onSuccess the callback method if the content could delivered (can be null)
     * @param onError the callback method if the content could be not delivered (can be null), first parameter is the
     *            error
     * @throws IOException if the content cannot be send
     */
    public static void asyncSendStaticContent( File file, @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response, @Nullable Runnable onSuccess,
                                               @Nullable Consumer<Throwable> onError ) throws IOException
    {
        // A null file still counts as handled: a 404 is sent and onSuccess is called, not onError.
        if( file == null )
        {
            sendFileNotExist( request, response );
            if( onSuccess != null )
            {
                onSuccess.run();
            }
            return;
        }
        String mimeType = MimeTypes.getMimeType( file.getName() );
        if( "HEAD".equals( request.getMethod() ) )
        {
            if( file.exists() )
            {
                sendStaticContent( mimeType, file.lastModified(), file.length(), null, request, response );
            }
            else
            {
                sendFileNotExist( request, response );
            }
            if( onSuccess != null )
            {
                onSuccess.run();
            }
        }
        else
        {
            FileInputStream inp;
            try
            {
                inp = new FileInputStream( file );
            }
            catch( FileNotFoundException e )
            {
                // the file object does not exist
                sendFileNotExist( request, response );
                // An unopenable file sends a 404 and then reports the error through onError.
                if( onError != null )
                {
                    onError.accept( e );
                }
                return;
            }
            asyncSendStaticContent( mimeType, file.lastModified(), file.length(), inp, request, response, onSuccess,
                                    onError );
        }
    }

    /**
     * Helper method to send bytes of a input stream asynchronous to the client.
     *
     * @param mimeType the mime type or null
     * @param lastModified last modified time of the file to set HTTP headers
     * @param contentLength the expected content length, can be 0 to support HEAD request
     * @param is the input stream to send to the client
     * @param request the servlet request
     * @param response the servlet request
     * @param onSuccess the callback method if the content could delivered (can be null)
     * @param onError the callback method if the content could be not delivered (can be null), first parameter is the
     *            error
     * @throws IOException if the content cannot be send
     */
    public static void asyncSendStaticContent( String mimeType, long lastModified, long contentLength,
                                               @Nonnull InputStream is, @Nonnull HttpServletRequest request,
                                               @Nonnull HttpServletResponse response, @Nullable Runnable onSuccess,
                                               @Nullable Consumer<Throwable> onError ) throws IOException
    {
        if( mimeType != null )
        {
            response.setContentType( mimeType );
        }
        // Unlike the synchronous variant, the character encoding is not cleared before the content
        // type is set.
        if( checkLastModified( request, response, lastModified ) )
        {
            // A 304 or HEAD answer completes synchronously and reports success right away.
            is.close();
            if( onSuccess != null )
            {
                onSuccess.run();
            }
            return;
        }
        if( contentLength > 0 )
        {
            response.setContentLengthLong( contentLength );
        }
        if( "HEAD".equals( request.getMethod() ) )
        {
            if( onSuccess != null )
            {
                onSuccess.run();
            }
            return;
        }
        // The body is sent from here on by AsyncContentSender, which receives the stream and both
        // callbacks.
        new AsyncContentSender( is, request, response, onSuccess, onError );
    }

    /**
     * Get the length of the context path. This path is calculated from the request of the current servlet.
     *
     * @param request request of the current servlet.
     * @return the length
     */
    public static int getContextPathLength( @Nonnull HttpServletRequest request )
    {
        int len = request.getContextPath().length();
        String fpath = request.getHttpServletMapping().getPattern();
        if( fpath.endsWith( "/*" ) )
        {
            len += fpath.length() - 2;
        }
        return len;
    }

    /**
     * Set the HTTP header for the expiration time.
     *
     * @param res the http servlet response
     * @param cacheTime the number of millis used to set the expiresHeader
     */
    public static void setExpirationHeader( HttpServletResponse res, long cacheTime )
    {
        // A cache time of 0 disables caching with all three headers. Any other value sets an
        // absolute Expires date of now plus cacheTime; a negative value gives a date in the past.
        if( cacheTime == 0 )
        {
            res.setHeader( "Cache-Control", "no-cache, no-store, must-revalidate" );
            res.setHeader( "Pragma", "no-cache" );
            res.setHeader( "Expires", "0" );
        }
        else
        {
            SimpleDateFormat formatter = getFormatter();
            res.setHeader( "Expires", formatter.format( new Date( System.currentTimeMillis() + cacheTime ) ) );
        }
    }
}
