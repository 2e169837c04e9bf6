/*
 * Holds a single name and text value pair that a takeout section lists; both are set once in the
 * constructor and may be null.
 */
package com.inet.usersandgroups.api.takeout;

import com.inet.annotations.JsonData;

/**
 * An entry of a {@link TakeoutData} with a name and a text value.
 */
@JsonData
public class TextTakeoutDataEntry
{

    private String name;

    private String value;

    /**
     * @param name the name of the entry
     * @param value the value of the entry
     */
    public TextTakeoutDataEntry( String name, String value )
    {
        this.name = name;
        this.value = value;
    }
}
