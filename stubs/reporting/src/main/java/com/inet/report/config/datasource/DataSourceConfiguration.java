/*
 * Stand-in for the data source configurations of the reporting host (plugin "reporting"), which is not part of this
 * tree: a named JDBC connection with its driver properties, kept in the server configuration.
 */
package com.inet.report.config.datasource;

import com.inet.id.GUID;
import com.inet.report.config.datasource.widget.DriverProperty;
import com.inet.report.config.datasource.widget.DriverStyleSheet;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A data source: its name, id, scope and properties. The properties "driverClassName" and "url" name the JDBC driver
 * and its URL, in which "%name%" stands for the value of the property "name"; "user" and "password" are the login.
 */
public class DataSourceConfiguration
{
    private static final Pattern      PLACEHOLDER       = Pattern.compile( "%([^%]+)%" );

    private final String              configurationName;

    private final GUID                uid;

    private final int                 scope;

    private final Map<String, String> properties        = new LinkedHashMap<>();

    private final Set<GUID>           allowedUserGroups = new HashSet<>();

    /**
     * Creates a data source.
     *
     * @param configurationName the name
     * @param uid the id
     * @param scope the scope, see {@link DataSourceConfigurationManager}
     */
    DataSourceConfiguration( @Nonnull String configurationName, @Nonnull GUID uid, int scope )
    {
        this.configurationName = configurationName;
        this.uid = uid;
        this.scope = scope;
    }

    /**
     * Returns the name.
     *
     * @return the name
     */
    public @Nonnull String getConfigurationName()
    {
        return configurationName;
    }

    /**
     * Returns the id.
     *
     * @return the id
     */
    public @Nonnull GUID getUID()
    {
        return uid;
    }

    /**
     * Returns the scope.
     *
     * @return the scope, see {@link DataSourceConfigurationManager}
     */
    public int getScope()
    {
        return scope;
    }

    /**
     * Returns the user groups that may use a data source of the scope 7; changes to the set change the data source.
     *
     * @return the ids of the groups
     */
    public @Nonnull Set<GUID> getAllowedUserGroups()
    {
        return allowedUserGroups;
    }

    /**
     * Returns the names of all properties.
     *
     * @return the names in the order they were added
     */
    public @Nonnull String[] getDriverSpecificProperties()
    {
        return properties.keySet().toArray( new String[0] );
    }

    /**
     * Returns a property.
     *
     * @param name the name
     * @return the value or null
     */
    public @Nullable String getProperty( @Nonnull String name )
    {
        return properties.get( name );
    }

    /**
     * Sets a property.
     *
     * @param name the name
     * @param value the value
     */
    public void addProperty( @Nonnull String name, @Nonnull String value )
    {
        properties.put( name, value );
    }

    /**
     * Sets the driver, the URL and the default value of every property of a driver style sheet.
     *
     * @param sheet the style sheet
     */
    public void putStylesheetDefaultValues( @Nonnull DriverStyleSheet sheet )
    {
        addProperty( "driverClassName", sheet.getDriverClassName() );
        addProperty( "url", sheet.getUrl() );
        for( int i = 0; i < sheet.getPropertyCount(); i++ )
        {
            DriverProperty property = sheet.getDriverProperty( i );
            addProperty( property.getName(), property.getDefaultValue() );
        }
    }

    /**
     * Opens a connection to the database with the driver, the URL and the login of the properties.
     *
     * @return the connection
     * @throws SQLException if the driver is missing or the connection fails
     */
    public @Nonnull Connection getConnection() throws SQLException
    {
        String driver = properties.getOrDefault( "driverClassName", "" );
        try
        {
            Class.forName( driver );
        }
        catch( ClassNotFoundException e )
        {
            throw new SQLException( "JDBC driver not found: " + driver, e );
        }
        Matcher matcher = PLACEHOLDER.matcher( properties.getOrDefault( "url", "" ) );
        StringBuilder url = new StringBuilder();
        while( matcher.find() )
        {
            matcher.appendReplacement( url, Matcher.quoteReplacement( properties.getOrDefault( matcher.group( 1 ), "" ) ) );
        }
        matcher.appendTail( url );
        Properties login = new Properties();
        login.setProperty( "user", properties.getOrDefault( "user", "" ) );
        login.setProperty( "password", properties.getOrDefault( "password", "" ) );
        return DriverManager.getConnection( url.toString(), login );
    }
}
