/*
 * A sortable page of a configuration group that also carries the key of its help page. Ordering
 * and equality come from SortID and LocalizedKey, and the help key plays no part in either.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * A category of a {@link ConfigGroup}: one page of the configuration with its property groups.
 */
@JsonData
public class ConfigCategory extends SortID
{

    private String helpKey;

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the unique key
     * @param label the display name
     * @param helpKey the key of the help page of this category
     */
    public ConfigCategory( int sortid, @Nonnull String key, String label, String helpKey )
    {
        super( sortid, key, label );
        this.helpKey = helpKey;
    }

    /**
     * The key of the help page of this category
     *
     * @return the help key
     */
    public String getHelpKey()
    {
        return helpKey;
    }
}
