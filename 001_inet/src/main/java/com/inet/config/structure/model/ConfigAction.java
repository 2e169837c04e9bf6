/*
 * A button action whose key identifies it when the client sends a click back. It inherits key-only
 * equality, so all keyless actions of this class are equal to each other.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nullable;

/**
 * An action that the client offers as a button. A click sends the key of the action to the structure.
 */
@JsonData
public class ConfigAction extends LocalizedKey
{

    /**
     * Create a new instance
     *
     * @param key the key of the action
     * @param label the display name
     */
    public ConfigAction( @Nullable String key, String label )
    {
        super( key, label );
    }

    /**
     * Create an action without a key, which the client handles itself
     *
     * @param label the display name
     */
    public ConfigAction( String label )
    {
        this( null, label );
    }
}
