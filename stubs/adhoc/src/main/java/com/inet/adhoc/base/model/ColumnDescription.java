/*
 * Stand-in for the column description of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.model;

/**
 * A column of uploaded CSV data: its name, the type of its values and, for dates, the patterns that read them.
 */
public class ColumnDescription
{
    /** The type of a column whose values are all numbers. */
    public static final int NUMBER = 1;

    /** The type of a column whose values are all dates. */
    public static final int DATE   = 2;

    /** The type of any other column. */
    public static final int STRING = 3;

    private String          name;

    private final int       type;

    private final String[]  patterns;

    private int             usePattern;

    /**
     * Creates a column.
     *
     * @param name the name
     * @param type NUMBER, DATE or STRING
     * @param patterns the date patterns that read every value, null if the column holds no dates
     */
    public ColumnDescription( String name, int type, String[] patterns )
    {
        this.name = name;
        this.type = type;
        this.patterns = patterns;
    }

    /**
     * Returns the type of the values.
     *
     * @return NUMBER, DATE or STRING
     */
    public int getType()
    {
        return type;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the name.
     *
     * @param name the name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * Returns the date patterns that read every value of the column.
     *
     * @return the patterns, null if the column holds no dates
     */
    public String[] getPatterns()
    {
        return patterns;
    }

    /**
     * Returns which of the patterns reads the values.
     *
     * @return the index in the patterns
     */
    public int getUsePattern()
    {
        return usePattern;
    }

    /**
     * Sets which of the patterns reads the values.
     *
     * @param usePattern the index in the patterns
     */
    public void setUsePattern( int usePattern )
    {
        this.usePattern = usePattern;
    }
}
