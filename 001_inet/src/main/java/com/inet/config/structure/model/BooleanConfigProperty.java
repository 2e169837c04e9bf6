package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;

/**
 * Definition for the visualization of a bool
 */
@JsonData
public class BooleanConfigProperty extends ConfigProperty {

    /**
     * Never null after construction; a null text becomes an empty string.
     */
    private String postText;

    /**
     * Neither constructor sets this, so it stays 0 until setLevel is called.
     */
    private int level;

    /**
     * Create a new Boolean property.
     *
     * @param sortid  sort id
     * @param key     unique key within ConfigPropertyGroup
     * @param text    the text that is directly after the checkbox
     * @param preText the text in of the property name
     * @param tooltip additional text to show as title
     * @param value   the preselected value, stored in lower case; can be null
     */
    public BooleanConfigProperty( int sortid, @Nonnull String key, String text, String preText, String tooltip, Object value )
    {
        // The value is stored as a lowercase string, so Boolean.TRUE and "TRUE" both become
        // "true"; null stays null. preText is passed as the label and text becomes postText.
        super( sortid, key, "Boolean", preText, value == null ? null : value.toString().toLowerCase(), tooltip, null );
        this.postText = text == null ? "" : text;
    }

    /**
     * Create a new Boolean property.
     *
     * @param sortid   sort id
     * @param key      unique key within ConfigPropertyGroup
     * @param dataType the data type of the property
     * @param text     the text that is directly after the checkbox
     * @param preText  the text in of the property name
     * @param tooltip  additional text to show as title
     * @param value    the preselected value, stored in lower case; can be null
     */
    public BooleanConfigProperty( int sortid, @Nonnull String key, @Nonnull String dataType, String text, String preText,
            String tooltip, Object value )
    {
        // Same normalization as the other constructor, but the caller chooses the data type
        // instead of "Boolean".
        super( sortid, key, dataType, preText, value == null ? null : value.toString().toLowerCase(), tooltip, null );
        this.postText = text == null ? "" : text;
    }

    /**
     * Get the text behind the checkbox.
     * 
     * @return the text
     */
    public String getPostText()
    {
        return postText;
    }

    /**
     * Get the advanced level of this property.
     * 
     * @return the level
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * Set the advanced level of this property.
     * 
     * @param level the level
     */
    public void setLevel( int level )
    {
        this.level = level;
    }

}
