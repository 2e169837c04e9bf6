/*
 * Pairs a possibly null key with a display label; identity rests on the key alone, so equals and
 * hashCode ignore the label.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * A key with its translated display name. Two instances are equal if their keys are equal.
 */
@JsonData
public class LocalizedKey
{

    @Nullable
    private String key;

    @Nullable
    private String label;

    /**
     * Create a new instance
     *
     * @param key the key
     * @param label the display name
     */
    public LocalizedKey( @Nullable String key, @Nullable String label )
    {
        this.key = key;
        this.label = label;
    }

    /**
     * The key
     *
     * @return the key
     */
    public String getKey()
    {
        return key;
    }

    /**
     * The translated display name
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return label;
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        // The classes must match exactly, so a ConfigAction and a ConfigSearchSuggestion with the
        // same key differ; two null keys count as equal.
        return obj != null && obj.getClass() == getClass() && Objects.equals( key, ((LocalizedKey)obj).key );
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode( key );
    }

    @Override
    public String toString()
    {
        // Prints as key=label, with a null part printed as "null".
        return key + "=" + label;
    }
}
