/*
 * Stand-in for the driver style sheets of the reporting host (plugin "reporting"), which is not part of this tree: how
 * the data source dialog shows a JDBC driver.
 */
package com.inet.report.config.datasource.widget;

import java.util.List;

/**
 * A JDBC driver with its URL pattern and properties. In the URL, "%name%" stands for the value of the property "name".
 */
public class DriverStyleSheet
{
    private final String               displayName;

    private final String               driverClassName;

    private final String               url;

    private final String               description;

    private final List<DriverProperty> properties;

    /**
     * Creates a style sheet.
     *
     * @param displayName the name of the driver
     * @param driverClassName the class of the JDBC driver
     * @param url the URL pattern
     * @param description the description
     * @param properties the properties in the order they are shown
     */
    DriverStyleSheet( String displayName, String driverClassName, String url, String description, List<DriverProperty> properties )
    {
        this.displayName = displayName;
        this.driverClassName = driverClassName;
        this.url = url;
        this.description = description;
        this.properties = properties;
    }

    /**
     * @return the name of the driver
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the class of the JDBC driver
     */
    public String getDriverClassName()
    {
        return driverClassName;
    }

    /**
     * @return the URL pattern
     */
    public String getUrl()
    {
        return url;
    }

    /**
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @return the count of properties
     */
    public int getPropertyCount()
    {
        return properties.size();
    }

    /**
     * @param index the index
     * @return the property at the index
     */
    public DriverProperty getDriverProperty( int index )
    {
        return properties.get( index );
    }
}
