/*
 * Stand-in for the string value of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.xml;

/**
 * A string that is sent as a value between the ad-hoc wizard and the ad-hoc engine.
 */
public class XMLSerializableString
{
    private final String value;

    /**
     * Creates the value.
     *
     * @param value the string
     */
    public XMLSerializableString( String value )
    {
        this.value = value;
    }

    /**
     * Returns the string.
     *
     * @return the string
     */
    public String getValue()
    {
        return value;
    }
}
