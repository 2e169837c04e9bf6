package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.Objects;

/**
 * Represents a filter result.
 */
@JsonData
public class FilterResult
{
    private String categoryKey;

    private String categoryLabel;

    private String propertyGroupKey;

    private String propertyGroupLabel;

    private String propertyKey;

    private String propertyLabel;

    /**
     * Creates an empty instance.
     */
    public FilterResult()
    {
    }

    /**
     * Creates a new instance.
     * 
     * @param categoryKey from the category
     * @param categoryLabel from the category
     */
    public FilterResult( String categoryKey, String categoryLabel )
    {
        this.categoryKey = categoryKey;
        this.categoryLabel = categoryLabel;
    }

    /**
     * Sets the property group or null if there is none.
     * 
     * @param key of the group
     * @param label of the group
     */
    public void setPropertyGroup( String key, String label )
    {
        // Both values may be null when the result has no property group.
        this.propertyGroupKey = key;
        this.propertyGroupLabel = label;
    }

    /**
     * Sets the property
     * 
     * @param key of the property
     * @param label of the property
     */
    public void setProperty( String key, String label )
    {
        this.propertyKey = key;
        this.propertyLabel = label;
    }

    public String getCategoryKey()
    {
        return categoryKey;
    }

    public String getCategoryLabel()
    {
        return categoryLabel;
    }

    public String getPropertyGroupKey()
    {
        return propertyGroupKey;
    }

    public String getPropertyGroupLabel()
    {
        return propertyGroupLabel;
    }

    public String getPropertyKey()
    {
        return propertyKey;
    }

    public String getPropertyLabel()
    {
        return propertyLabel;
    }

    @Override
    public boolean equals( Object other )
    {
        // Also returns false for null.
        if( !(other instanceof FilterResult) )
        {
            return false;
        }

        FilterResult o = (FilterResult)other;
        // Two results are equal only if all six keys and labels match; null values count as equal
        // to each other.
        return Objects.equals( categoryKey, o.categoryKey ) && Objects.equals( categoryLabel, o.categoryLabel )
               && Objects.equals( propertyGroupKey, o.propertyGroupKey ) && Objects.equals( propertyGroupLabel,
                                                                                            o.propertyGroupLabel )
               && Objects.equals( propertyKey, o.propertyKey ) && Objects.equals( propertyLabel, o.propertyLabel );

    }

    @Override
    public int hashCode()
    {
        return Objects.hash( categoryKey, categoryLabel, propertyGroupKey, propertyGroupLabel, propertyKey, propertyLabel );
    }
}
