/*
 * A property that offers a list of keyed, labelled options; its type and value go to
 * ConfigProperty, and it has no placeholder.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property whose value is chosen from options.
 */
@JsonData
public class SelectConfigProperty extends ConfigProperty
{

    /**
     * The given list is kept as it is, not copied, so later changes by the caller show through
     * getOptions.
     */
    private List<LocalizedKey> options;

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param type the type, for example {@link #SELECT_EDIT}
     * @param name the display name
     * @param value the value
     * @param tooltip the tooltip
     * @param options the options
     */
    public SelectConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String name, @Nullable Object value,
                                 @Nullable String tooltip, List<LocalizedKey> options )
    {
        // The placeholder is always null for this kind of property.
        super( sortid, key, type, name, value, tooltip, null );
        this.options = options;
    }

    /**
     * The options
     *
     * @return the options
     */
    public List<LocalizedKey> getOptions()
    {
        return options;
    }
}
