/*
 * Base for client-side extensions: a subclass passes its id once through the protected
 * constructor, and the id then stays fixed.
 */
package com.inet.plugin.extensionpoint.abstracts;

/**
 * Base of the extensions that are sent to the client. The id identifies the extension.
 */
public abstract class AbstractExtension
{
    /**
     * Set once in the constructor and never changed.
     */
    private final String extensionID;

    /**
     * Create an extension.
     * 
     * @param extensionID the id of the extension
     */
    protected AbstractExtension( String extensionID )
    {
        this.extensionID = extensionID;
    }
}
