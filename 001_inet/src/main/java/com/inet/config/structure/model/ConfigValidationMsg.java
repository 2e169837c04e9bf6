package com.inet.config.structure.model;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This model represents a validation message that can be displayed to the user
 */
@JsonData
public class ConfigValidationMsg
{
    /**
     * Type of the message
     */
    @JsonData
    public enum Type
    {
        /**
         * Indicates the user to answer the question with yes or no
         */
        Confirmation,
        /**
         * Inicates the user that the server will restart, without pause between to not make the user wait
         */
        Restart,
        /**
         * Will only send a restart, but the frontend instance will wait to get a down response and therefore force the
         * user to wait for the server to restart
         */
        AskRestart,
        /**
         * Value has been validated and is valid
         */
        Valid,
        /**
         * Value is invalid but publishing is possible
         */
        Invalid,
        /**
         * Value has a warning attached
         */
        Warning,
        /**
         * The message should be showen as popup dialog
         */
        Popup,
        /**
         * The message must be shown if the configuration is opened
         */
        Reload
    }

    @Nonnull
    private final Type type;

    @Nonnull
    private final String msg;

    /**
     * Null when the message is not tied to a property.
     */
    private final String key;

    /**
     * Creates a new instance
     *
     * @param type the type of the message
     * @param msg a user readable message
     * @param key the key of the {@link ConfigKey} that is related to this message, or null if not api related
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nonnull String msg, @Nullable ConfigKey key )
    {
        // Reduces the ConfigKey to its string key. A null key passes through as a null key.
        this( type, msg, key != null ? key.getKey() : null );
    }

    /**
     * Creates a new instance
     *
     * @param type the type of the message
     * @param msg a user readable message
     * @param key the key of the property that is related to this message, or null if not api related
     */
    public ConfigValidationMsg( @Nonnull Type type, @Nonnull String msg, @Nullable String key )
    {
        this.type = type;
        this.msg = msg;
        this.key = key;
    }

    /**
     * get the message
     * 
     * @return msg
     */
    @Nonnull
    public String getMsg()
    {
        return msg;
    }

    /**
     * get the type
     * 
     * @return {@link #type}
     */
    @Nonnull
    public Type getType()
    {
        return type;
    }

    /**
     * key to a property, might be null
     * 
     * @return key or null
     */
    @Nullable
    public String getKey()
    {
        return key;
    }

    @Nonnull
    @Override
    public String toString()
    {
        // Renders as type|msg|key. For example, a warning "Too long" without a key becomes
        // "Warning|Too long|null".
        return type + "|" + msg + "|" + key;
    }

}
