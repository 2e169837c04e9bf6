/*
 * Turns an exception from request handling into an HTTP status and a minimal HTML page written
 * straight to the response output stream. sendErrorPage picks the status from the exception type,
 * logs only exceptions that fall to the generic branch and are not a ClientMessageException, and
 * writes nothing at all for aborted clients.
 */
package com.inet.http.error;

import com.inet.error.ServiceUnavailableException;
import com.inet.http.ClientMessageException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.AbstractStaticLogger;
import com.inet.logging.LogManager;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Sends error pages for exceptions of servlets.
 */
public class ServletErrorHandler
{
    private ServletErrorHandler()
    {
        // util class
    }

    /**
     * Check if the exception was thrown because the client has closed the connection.
     *
     * @param th the exception
     * @return true if the client has aborted the request
     * @see AbstractStaticLogger#isClientAbort(Throwable)
     */
    public static boolean isClientAbort( Throwable th )
    {
        return AbstractStaticLogger.isClientAbort( th );
    }

    /**
     * Send an error page for the exception. The status is taken from the exception: {@link HttpFailedException} gives
     * its status code, a {@link SecurityException} 403, a {@link ServiceUnavailableException} 503, a
     * {@link ClientMessageException} the error status already set on the response and any other 500.
     *
     * @param request the current request
     * @param response the response to write the page
     * @param th the exception
     */
    public static void sendErrorPage( HttpServletRequest request, HttpServletResponse response, Throwable th )
    {
        // A client that closed the connection can't receive a page, so nothing is logged or
        // written.
        if( isClientAbort( th ) )
        {
            return;
        }
        int status;
        // The type checks run in order, so an exception matching several branches takes the first.
        if( th instanceof HttpFailedException )
        {
            status = ((HttpFailedException)th).getStatusCode();
        }
        else if( th instanceof SecurityException )
        {
            status = HttpServletResponse.SC_FORBIDDEN;
        }
        else if( th instanceof ServiceUnavailableException )
        {
            status = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }
        else
        {
            // A ClientMessageException keeps an error status already set on the response, so 404
            // stays 404, while a status below 400, such as the default 200, becomes 500.
            status = th instanceof ClientMessageException && response.getStatus() >= 400 ? response.getStatus()
                : HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            if( !(th instanceof ClientMessageException) )
            {
                LogManager.getApplicationLogger().error( th );
            }
        }
        String message = StringFunctions.getUserFriendlyErrorMessage( th );
        // Only a ClientMessageException that reports isHtml keeps its markup; every other message
        // is HTML-encoded before it goes into the page.
        if( !(th instanceof ClientMessageException && ((ClientMessageException)th).isHtml()) )
        {
            message = StringFunctions.encodeHTML( message );
        }
        String page = "<html><head><title>Error " + status + "</title></head>\n<body><h1>" + status + "</h1><p>" + message
            + "</p></body></html>";
        try
        {
            // If the writer was already taken or the response committed, these calls throw
            // IllegalStateException; the catch below then only logs at debug level.
            response.setStatus( status );
            response.setContentType( "text/html; charset=utf-8" );
            response.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
        }
        catch( IOException | IllegalStateException e )
        {
            // the response was already committed or closed
            LogManager.getApplicationLogger().debug( e );
        }
    }
}
