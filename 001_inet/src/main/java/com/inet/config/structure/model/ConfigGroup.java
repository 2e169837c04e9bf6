package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This model represents a grouping of categories, it is only used for display
 */
@JsonData
public class ConfigGroup extends SortID
{

    /**
     * Marked transient, so it is left out of the serialized form. It is null when the constructor
     * without an icon was used.
     */
    @Nullable
    private transient URL iconURL;

    /**
     * Constructor
     *
     * @param sortid an ID used to sort this ConfigGroups between other ConfigGroups
     * @param key the unique key
     * @param shortDisplayName The name to display in a short representation
     */
    public ConfigGroup( int sortid, @Nonnull String key, @Nonnull String shortDisplayName )
    {
        // No icon is set, so getIconURL returns null.
        super( sortid, key, shortDisplayName );
    }

    /**
     * Constructor with icon
     *
     * @param sortid an ID used to sort this ConfigGroups between other ConfigGroups
     * @param key the unique key
     * @param shortDisplayName The name to display in a short representation
     * @param iconURL the url of the icon
     */
    public ConfigGroup( int sortid, @Nonnull String key, @Nonnull String shortDisplayName, @Nullable URL iconURL )
    {
        super( sortid, key, shortDisplayName );
        this.iconURL = iconURL;
    }

    /**
     * The icon URL
     *
     * @return the icon Url
     */
    @Nullable
    public URL getIconURL()
    {
        return iconURL;
    }

};
