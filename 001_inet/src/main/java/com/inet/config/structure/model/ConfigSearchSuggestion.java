/*
 * Pairs the key that a search input leads to with its shown label; it equals another suggestion
 * only when the keys match.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

/**
 * A suggestion of a {@link ConfigPage} for a search input.
 */
@JsonData
public class ConfigSearchSuggestion extends LocalizedKey
{

    /**
     * Create a new instance
     *
     * @param key the key that the suggestion leads to
     * @param label the display name
     */
    public ConfigSearchSuggestion( String key, String label )
    {
        super( key, label );
    }
}
