/*
 * Stand-in for the driver style sheets of the reporting host (plugin "reporting"), which is not part of this tree: one
 * property of a JDBC driver as the data source dialog shows it.
 */
package com.inet.report.config.datasource.widget;

/**
 * A property of a driver style sheet. The display names are null: the dialog and the help translate the name and the
 * group themselves.
 */
public class DriverProperty
{
    /**
     * The type of a property that is neither shown nor described.
     */
    static final int        TYPE_HIDDEN = 9;

    private final String    name;

    private final String    defaultValue;

    private final String    group;

    private final String    help;

    private final int       type;

    /**
     * Creates a property.
     *
     * @param name the name, the key of the value in the data source
     * @param defaultValue the default value
     * @param group the group it is shown in
     * @param help the description
     * @param type the type, {@link #TYPE_HIDDEN} or 0 for text
     */
    DriverProperty( String name, String defaultValue, String group, String help, int type )
    {
        this.name = name;
        this.defaultValue = defaultValue;
        this.group = group;
        this.help = help;
        this.type = type;
    }

    /**
     * @return the name, the key of the value in the data source
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the default value
     */
    public String getDefaultValue()
    {
        return defaultValue;
    }

    /**
     * @return the display name; null, so the name is translated by the caller
     */
    public String getDisplayName()
    {
        return null;
    }

    /**
     * @return the group it is shown in
     */
    public String getGroup()
    {
        return group;
    }

    /**
     * @return the display name of the group; null, so the group is translated by the caller
     */
    public String getGroupDisplayName()
    {
        return null;
    }

    /**
     * @return the description
     */
    public String getHelp()
    {
        return help;
    }

    /**
     * @return the type, {@link #TYPE_HIDDEN} or 0 for text
     */
    public int getType()
    {
        return type;
    }
}
