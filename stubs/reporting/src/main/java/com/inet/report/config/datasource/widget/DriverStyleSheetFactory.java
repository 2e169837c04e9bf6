/*
 * Stand-in for the driver style sheets of the reporting host (plugin "reporting"), which is not part of this tree. It
 * knows the JDBC drivers of PostgreSQL and MariaDB and a default driver for any other; its texts are English.
 */
package com.inet.report.config.datasource.widget;

import com.inet.report.config.datasource.DataSourceConfiguration;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The driver style sheets.
 */
public class DriverStyleSheetFactory
{
    private final DriverStyleSheet[] sheets;

    /**
     * Creates the style sheets.
     */
    private DriverStyleSheetFactory()
    {
        DriverStyleSheet defaultDriver = new DriverStyleSheet( "DefaultDriver", "", "", "Any JDBC driver on the class path, given by its class and URL.", Arrays.asList(
            new DriverProperty( "driverClassName", "", "Connection", "The class name of the JDBC driver.", 0 ),
            new DriverProperty( "url", "", "Connection", "The JDBC URL of the database.", 0 ),
            new DriverProperty( "user", "", "Login", "The user name for the login.", 0 ),
            new DriverProperty( "password", "", "Login", "The password of the user.", 0 ) ) );
        sheets = new DriverStyleSheet[] { defaultDriver, //
            server( "MariaDB", "org.mariadb.jdbc.Driver", "jdbc:mariadb://%Host%:%Port%/%Database%", "3306" ), //
            server( "PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://%Host%:%Port%/%Database%", "5432" ) };
    }

    /**
     * Creates the style sheet of a database server.
     *
     * @param name the name of the database
     * @param driver the class of the JDBC driver
     * @param url the URL pattern
     * @param port the default port
     * @return the style sheet
     */
    private static DriverStyleSheet server( String name, String driver, String url, String port )
    {
        List<DriverProperty> properties = Arrays.asList( //
            new DriverProperty( "Host", "localhost", "Connection", "The name or IP address of the " + name + " server.", 0 ),
            new DriverProperty( "Port", port, "Connection", "The TCP port of the server.", 0 ),
            new DriverProperty( "Database", "", "Connection", "The name of the database.", 0 ),
            new DriverProperty( "user", "", "Login", "The user name for the login.", 0 ),
            new DriverProperty( "password", "", "Login", "The password of the user.", 0 ),
            new DriverProperty( "savePassword", "true", "Login", "Whether the password is stored.", DriverProperty.TYPE_HIDDEN ) );
        return new DriverStyleSheet( name, driver, url, "Connects to a " + name + " server with its JDBC driver " + driver + ".", properties );
    }

    /**
     * Returns the style sheets for a locale.
     *
     * @param locale the locale of the texts
     * @return the factory
     */
    public static @Nonnull DriverStyleSheetFactory getInstance( Locale locale )
    {
        return new DriverStyleSheetFactory();
    }

    /**
     * @return all style sheets, the default driver first
     */
    public @Nonnull DriverStyleSheet[] getDriverStyleSheets()
    {
        return sheets.clone();
    }

    /**
     * Returns the style sheet of the driver of a data source.
     *
     * @param dsc the data source
     * @return the first style sheet with the driver class of the data source, or null if there is none
     */
    public @Nullable DriverStyleSheet getDriverStylesheetByDataSourceConfiguration( @Nonnull DataSourceConfiguration dsc )
    {
        String driver = dsc.getProperty( "driverClassName" );
        return Arrays.stream( sheets ).filter( sheet -> !sheet.getDriverClassName().isEmpty() && sheet.getDriverClassName().equals( driver ) ).findFirst().orElse( null );
    }

    /**
     * @return the style sheet of the default driver
     */
    public @Nonnull DriverStyleSheet getDefaultDriverStyleSheet()
    {
        return sheets[0];
    }
}
