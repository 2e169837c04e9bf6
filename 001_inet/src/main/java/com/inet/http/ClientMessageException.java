/*
 * An unchecked exception with a message for the user of the client and a flag that tells whether
 * that message is HTML, which decides whether it is left unencoded when shown.
 */
package com.inet.http;

/**
 * An exception whose message is meant for the user of the client and is shown without a stack trace.
 */
public class ClientMessageException extends RuntimeException
{
    private final boolean html;

    /**
     * Create an exception with a plain text message.
     *
     * @param message the message for the client
     */
    public ClientMessageException( String message )
    {
        // Plain text is the default, so the message is encoded.
        this( message, false );
    }

    /**
     * Create an exception for the client.
     *
     * @param message the message for the client
     * @param html true if the message is HTML and must not be encoded
     */
    public ClientMessageException( String message, boolean html )
    {
        super( message );
        this.html = html;
    }

    /**
     * Whether the message is HTML.
     *
     * @return true if the message is HTML
     */
    public boolean isHtml()
    {
        return html;
    }
}
