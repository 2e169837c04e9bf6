package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Groups of Properties, not really usable... needs some cleanup ^^
 */
@JsonData
public class ConfigPropertyGroup extends SortID
{

    /**
     * Column set of a property group
     */
    @JsonData
    public enum COLUMN_SET
    {
        /**
         * No columns on the property group
         */
        none,

        /**
         * Two columns on the property group
         */
        twoColumns,

        /**
         * Two indented columns on the property group
         */
        twoColumnsIntended
    };

    /**
     * Defaults to none. There is no getter here, so it is changed only through setColumnSet.
     */
    private COLUMN_SET columnSet = COLUMN_SET.none;

    /**
     * Stays null for groups created without an action.
     */
    private ConfigAction action;

    /**
     * Create a new instance
     * 
     * @param sortid the sort id
     * @param key the key
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key )
    {
        // Chains to the full constructor with a null name and a null action.
        this( sortid, key, null );
    }

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param name the optional name
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key, @Nullable String name )
    {
        this( sortid, key, name, null );
    }

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param name the optional name
     * @param action an optional ConfigAction
     */
    public ConfigPropertyGroup( int sortid, @Nonnull String key, @Nullable String name, @Nullable ConfigAction action )
    {
        super( sortid, key, name );
        this.action = action;
    }

    /**
     * The config action
     *
     * @return the action or null
     */
    @Nullable
    public ConfigAction getAction()
    {
        return action;
    }

    /**
     * @param columnSet to set
     */
    public void setColumnSet( COLUMN_SET columnSet )
    {
        // Null is accepted and replaces the none default.
        this.columnSet = columnSet;
    }
}
