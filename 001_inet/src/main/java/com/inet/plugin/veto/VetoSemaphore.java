/*
 * Serves both as the completion signal a VetoPower returns and as the live status that VetoManager
 * exposes; the extension sets message and percentage while it works and completes the future to
 * end the veto.
 */
package com.inet.plugin.veto;

import com.inet.classloader.I18nMessages;

import java.util.concurrent.CompletableFuture;

/**
 * A running veto. It ends when it is completed.
 */
public class VetoSemaphore extends CompletableFuture<Void> implements VetoStatus
{
    private final I18nMessages msg;

    private volatile String    messageKey;

    private volatile Object[]  messageArgs;

    private volatile int       percentage;

    /**
     * Create a semaphore.
     * 
     * @param msg the messages for the status
     */
    public VetoSemaphore( I18nMessages msg )
    {
        this.msg = msg;
    }

    /**
     * Set the status message.
     * 
     * @param key the key of the message
     * @param args the arguments of the message
     */
    public void setStatusMessage( String key, Object... args )
    {
        // Arguments are written before the key and getStatusMessage reads the key first, so a
        // reader that sees a new key also sees its arguments.
        messageArgs = args;
        messageKey = key;
    }

    /**
     * @return the translated status message or null if none is set
     */
    public String getStatusMessage()
    {
        String key = messageKey;
        return key == null ? null : msg.getMsg( key, messageArgs );
    }

    /**
     * Set the progress.
     * 
     * @param percentage the progress from 0 to 100
     */
    public void setStatusPercentage( int percentage )
    {
        this.percentage = percentage;
    }

    /**
     * The status message with the progress.
     */
    @Override
    public String getMessage()
    {
        // Example: with the translated message "Building index" and percentage 40 the result is
        // "Building index (40%)"; the percentage is shown as stored, without a range check.
        return getStatusMessage() + " (" + percentage + "%)";
    }
}
