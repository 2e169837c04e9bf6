/*
 * Starts the plugin manager in a temporary folder with the reporting, help and data source
 * plugins, waits until no veto holds the server, and creates two data source configurations. Tests
 * then call the Web API through the core's "/api" servlet with proxy request and response objects
 * built in serve(). The shared static state is the temporary folder, the PostgreSQL fields and the
 * two configurations. There is also one global setting: call() switches "systempermission.enabled"
 * off before every request, and listNeedsThePermission switches it on for its single request. The
 * server is started only if a local install is found, so the test that needs it is skipped when
 * pgData is null.
 */
package com.inet.report.plugins.datasources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.inet.config.ConfigurationManager;
import com.inet.help.api.HelpPageContentProcessor;
import com.inet.help.api.model.VirtualHelpPage;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.veto.VetoManager;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.config.datasource.widget.DriverStyleSheet;
import com.inet.report.config.datasource.widget.DriverStyleSheetFactory;

import jakarta.servlet.ReadListener;
import jakarta.servlet.ServletInputStream;
import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data source plugin, loaded with the stand-ins "reporting" and "help" by the plugin manager from the
 * class path; the Web API is called through the servlet of the core. Two data sources are made by the test:
 * "Sales" on a PostgreSQL server started for the test (if it can be started) and "Warehouse" on MariaDB.
 */
class DatasourcesServerPluginTest {

    /**
     * Static, so one folder holds preferences, app data, plugins and the database for the whole
     * class.
     */
    @TempDir
    static Path tmp;

    /** The programs, folder and port of the PostgreSQL server; pgData is null if none could be started. */
    static String pgBin;
    static Path   pgData;
    /**
     * Chosen before startPostgres, which passes it to the server and must know it before the
     * start.
     */
    static int    pgPort;

    static DataSourceConfiguration sales;
    static DataSourceConfiguration warehouse;

    @BeforeAll
    static void loadPlugins() throws Exception {
        // These properties are set before the plugin manager starts, so all preferences and data
        // land in the temporary folder.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        // The JDK's file-based preferences keep system nodes in a ".systemPrefs" folder under
        // systemRoot, so that folder is made beforehand.
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Plugins are registered by class name before init. init then starts them from the class
        // path.
        spm.setPluginDir( tmp.toString() );
        spm.addExtractedPlugin( "com.inet.report.ReportingServerPlugin" );
        spm.addExtractedPlugin( "com.inet.help.HelpServerPlugin" );
        spm.addExtractedPlugin( DatasourcesServerPlugin.class.getName() );
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while( VetoManager.getInstance().isCurrentlyVetoed() ) {
            // Polls every 10 ms with no time limit until the veto ends.
            Thread.sleep( 10 );
        }

        pgPort = freePort();
        startPostgres();
        // Sales is created even when no server started, so only the test that needs a live
        // connection is skipped.
        sales = create( "Sales", "PostgreSQL", "127.0.0.1", pgPort, "postgres" );
        warehouse = create( "Warehouse", "MariaDB", "localhost", 3306, "stock" );
    }

    @AfterAll
    static void stop() throws Exception {
        ServerPluginManager.getInstance().reset();
        if( pgData != null ) {
            // "-m immediate" stops the server at once, and this runs only if startPostgres
            // succeeded.
            run( pgBin + "pg_ctl", "-D", pgData.toString(), "-m", "immediate", "stop" );
        }
    }

    @Test
    void listNeedsThePermission() {
        // serve is used instead of call so the setting stays on, and the servlet throws
        // AccessDeniedException straight out of service().
        ConfigurationManager.getInstance().getCurrent().put( "systempermission.enabled", "true" );
        assertThrows( AccessDeniedException.class, () -> serve( "GET", "/datasources/list", null ) );
    }

    @Test
    void listGivesTheDatasources() throws Exception {
        List<Map<String, Object>> list = list( null );
        Map<String, Object> entry = byTitle( list, "Warehouse" );
        assertEquals( warehouse.getUID().toString(), entry.get( "uuid" ) );
        assertEquals( "MariaDB", entry.get( "type" ) );
        // The test expects "System" in the permissions field of this entry.
        assertEquals( "System", entry.get( "permissions" ) );
        // Port comes back as a string. The "user" property set in create() is not part of this
        // map.
        assertEquals( Map.of( "Host", "localhost", "Port", "3306", "Database", "stock" ), entry.get( "additionalInformation" ) );
        assertEquals( "PostgreSQL", byTitle( list, "Sales" ).get( "type" ) );
    }

    @Test
    void searchFindsTheDatasourceByItsDatabase() throws Exception {
        List<Map<String, Object>> found = list( "{\"filter\":\"stock\"}" );
        // the import test may have added a copy of Warehouse
        assertEquals( Set.of( "Warehouse" ), found.stream().map( e -> e.get( "title" ) ).collect( Collectors.toSet() ) );
    }

    @Test
    void exportAndImport() throws Exception {
        String body = "{\"filter\":\"stock\"}";
        // The same filter as the list call limits the export to Warehouse, whose database is
        // "stock".
        String xml = call( "POST", "/datasources/export", body );
        assertTrue( xml.contains( "name=\"Warehouse\"" ), xml );
        assertFalse( xml.contains( "name=\"Sales\"" ), xml );

        // The exported XML is sent back as the import body, and the answer lists the imported
        // configurations.
        List<Map<String, Object>> imported = json( call( "POST", "/datasources/import", xml ) );
        assertEquals( 1, imported.size() );
        assertEquals( "Warehouse", imported.get( 0 ).get( "title" ) );
        // The import gets a new uuid rather than the exported one.
        assertNotEquals( warehouse.getUID().toString(), imported.get( 0 ).get( "uuid" ) );
        // The original plus one copy: each import adds one more configuration with database
        // "stock".
        assertEquals( 2, list( body ).size() );
        // an import that asks for indented JSON imports too
        assertEquals( 1, json( call( "POST", "/datasources/import?pretty=true", xml ) ).size() );
        assertEquals( 3, list( body ).size() );
    }

    @Test
    void detailsOfADatasource() throws Exception {
        // GET on a uid returns one JSON object, not a list.
        Map<String, Object> details = new Json().fromJson( call( "GET", "/datasources/" + sales.getUID(), null ), Map.class );
        assertEquals( "Sales", details.get( "title" ) );
        assertEquals( "PostgreSQL", details.get( "type" ) );
        assertEquals( "postgres", ((Map<?, ?>)details.get( "additionalInformation" )).get( "Database" ) );
        // serve returns the status code as text for an error, so an id that is not a GUID yields
        // "404".
        assertEquals( "404", call( "GET", "/datasources/notaguid!", null ).substring( 0, 3 ) );
    }

    @Test
    void validateFailsWithTheMessageOfTheDriver() throws Exception {
        // freePort closes its socket again, so nothing listens on that port and the driver's
        // connection is refused.
        DataSourceConfiguration wrongPort = create( "Closed", "PostgreSQL", "127.0.0.1", freePort(), "postgres" );
        Map<String, Object> result = new Json().fromJson( call( "GET", "/datasources/" + wrongPort.getUID() + "/validate", null ), Map.class );
        assertEquals( Boolean.FALSE, result.get( "success" ) );
        assertTrue( ((String)result.get( "message" )).contains( "refused" ), result.toString() );
    }

    @Test
    void validateSucceedsAgainstTheServer() throws Exception {
        // Skips instead of failing when startPostgres found no install or could not start it.
        assumeTrue( pgData != null, "no PostgreSQL server could be started" );
        Map<String, Object> result = new Json().fromJson( call( "GET", "/datasources/" + sales.getUID() + "/validate", null ), Map.class );
        assertEquals( Boolean.TRUE, result.get( "success" ), result.toString() );
    }

    @Test
    void helpListsTheDrivers() throws Exception {
        // Takes the first registered VirtualHelpPage as the driver list page.
        VirtualHelpPage listPage = ServerPluginManager.getInstance().get( VirtualHelpPage.class ).get( 0 );
        List<HelpPage> drivers = listPage.getChildPages();
        assertEquals( List.of( "DefaultDriver", "MariaDB", "PostgreSQL" ), drivers.stream().map( HelpPage::getTitle ).collect( Collectors.toList() ) );

        Document doc = Jsoup.parse( "<h1>Drivers</h1><abbr>DATASOURCE-LIST-OF-DRIVERS</abbr>" );
        for( HelpPageContentProcessor processor : ServerPluginManager.getInstance().get( HelpPageContentProcessor.class ) ) {
            // Every registered processor sees the page key, the document and the child pages, and
            // one of them replaces the abbr marker with a list of links.
            processor.process( listPage.getKey(), doc, drivers, Locale.ENGLISH );
        }
        // The link targets must be the page keys, in the same order as the child pages.
        assertEquals( drivers.stream().map( HelpPage::getKey ).collect( Collectors.toList() ), doc.select( ".datasource-drivers li a" ).eachAttr( "href" ) );

        // the page of a driver, as the help makes it from the key of the link
        HelpPage postgres = drivers.get( 2 );
        // Index 2 is PostgreSQL, following the order asserted above.
        VirtualHelpPage page = ((VirtualHelpPage)postgres).getSpecificHelpPage( postgres.getKey(), Locale.ENGLISH );
        try( InputStream in = page.getResourceForName( postgres.getKey() ).openStream() ) {
            Document driverPage = Jsoup.parse( new String( in.readAllBytes(), StandardCharsets.US_ASCII ) );
            assertEquals( "PostgreSQL", driverPage.select( "h1" ).text() );
            assertEquals( List.of( "Connection", "Login" ), driverPage.select( "h3" ).eachText() );
            assertEquals( List.of( "Host", "Port", "Database", "User", "Password" ), driverPage.select( "tbody th" ).eachText() );
        }
    }

    /**
     * Creates and stores a data source of a driver style sheet.
     */
    static DataSourceConfiguration create( String name, String driver, String host, int port, String database ) {
        // The new configuration is filled from a driver style sheet, and saving it at the end
        // makes it visible to the Web API.
        DataSourceConfiguration dsc = DataSourceConfigurationManager.createDataSourceConfiguration( name, 1 );
        // Picks the style sheet by display name, and get() throws NoSuchElementException if no
        // sheet has that name.
        DriverStyleSheet sheet = Arrays.stream( DriverStyleSheetFactory.getInstance( Locale.ENGLISH ).getDriverStyleSheets() ).filter( s -> s.getDisplayName().equals( driver ) ).findFirst().get();
        // The sheet defaults are applied first, so the properties added below replace them.
        dsc.putStylesheetDefaultValues( sheet );
        dsc.addProperty( "Host", host );
        dsc.addProperty( "Port", String.valueOf( port ) );
        dsc.addProperty( "Database", database );
        // Matches the superuser "test" that initdb creates with trust authentication, so no
        // password is set.
        dsc.addProperty( "user", "test" );
        DataSourceConfigurationManager.saveDataSourceConfiguration( dsc );
        return dsc;
    }

    /**
     * Lists the data sources through the Web API, as the user with the permission.
     */
    static List<Map<String, Object>> list( String body ) throws Exception {
        // A null body sends an empty request body, which lists all data sources.
        return json( call( "POST", "/datasources/list", body ) );
    }

    @SuppressWarnings( "unchecked" )
    static List<Map<String, Object>> json( String json ) {
        return new Json().fromJson( json, List.class );
    }

    static Map<String, Object> byTitle( List<Map<String, Object>> list, String title ) {
        // Fails the test with the titles present when none matches.
        return list.stream().filter( e -> title.equals( e.get( "title" ) ) ).findFirst().orElseThrow( () -> new AssertionError( title + " not in " + list ) );
    }

    /**
     * Calls the Web API with the system permissions switched off, so everybody has the permission.
     */
    static String call( String method, String path, String body ) throws Exception {
        // Written before every request, which undoes the "true" left by listNeedsThePermission
        // whatever order the tests run in.
        ConfigurationManager.getInstance().getCurrent().put( "systempermission.enabled", "false" );
        return serve( method, path, body );
    }

    /**
     * Calls the Web API servlet of the core. Returns the body, or the status code for an error.
     */
    static String serve( String method, String path, String body ) throws Exception {
        // Picks the registered PluginServlet whose path spec is "/api", and get() throws if there
        // is none.
        PluginServlet servlet = ServerPluginManager.getInstance().get( PluginServlet.class ).stream().filter( s -> s.getPathSpec().equals( "/api" ) ).findFirst().get();
        // A null body becomes an empty stream, so reads end at once.
        ByteArrayInputStream in = new ByteArrayInputStream( body == null ? new byte[0] : body.getBytes( StandardCharsets.UTF_8 ) );
        ServletInputStream input = new ServletInputStream() {
            @Override
            public int read() throws IOException {
                return in.read();
            }

            @Override
            public boolean isFinished() {
                // The stream counts as finished once every byte of the body has been read.
                return in.available() == 0;
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setReadListener( ReadListener listener ) {
            }
        };
        // Answers each request method by name. The query string is cut from the path info and the
        // URI. getParameter returns "true" only when the path ends with "?<name>=true", so
        // "/datasources/import?pretty=true" gives "true" for "pretty". Methods returning boolean
        // answer false, because a null from a proxy cannot stand in for a primitive return; all
        // others answer null.
        HttpServletRequest request = (HttpServletRequest)Proxy.newProxyInstance( DatasourcesServerPluginTest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, ( proxy, m, args ) -> switch( m.getName() ) {
            case "getMethod" -> method;
            case "getPathInfo" -> path.replaceAll( "\\?.*", "" );
            case "getRequestURI" -> "/api" + path.replaceAll( "\\?.*", "" );
            case "getParameter" -> path.endsWith( "?" + args[0] + "=true" ) ? "true" : null;
            case "getInputStream" -> input;
            case "getLocale" -> Locale.ENGLISH;
            case "getDateHeader", "getIntHeader" -> -1L;
            default -> m.getReturnType() == boolean.class ? false : null;
        } );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A one-element array lets the response proxy lambda record the status.
        int[] status = { 200 };
        ServletOutputStream output = new ServletOutputStream() {
            @Override
            public void write( int b ) {
                out.write( b );
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener( WriteListener listener ) {
            }
        };
        HttpServletResponse response = (HttpServletResponse)Proxy.newProxyInstance( DatasourcesServerPluginTest.class.getClassLoader(), new Class<?>[] { HttpServletResponse.class }, ( proxy, m, args ) -> switch( m.getName() ) {
            case "getOutputStream" -> output;
            // Both record the code given as first argument. Without either call the status stays
            // 200.
            case "setStatus", "sendError" -> status[0] = (Integer)args[0];
            default -> m.getReturnType() == boolean.class ? false : null;
        } );
        servlet.service( request, response );
        // The body is returned only for status 200; any other status is returned as its number,
        // such as "404".
        return status[0] == 200 ? out.toString( StandardCharsets.UTF_8 ) : String.valueOf( status[0] );
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick a free port, and closing the socket releases it for the
        // caller.
        try( ServerSocket socket = new ServerSocket( 0 ) ) {
            return socket.getLocalPort();
        }
    }

    /**
     * Starts a PostgreSQL server of Debian's package on a free loopback port with the login "test" without password;
     * as root it runs as the user "postgres".
     */
    static void startPostgres() throws Exception {
        // Each subfolder stands for an installed version. With none, the method returns and pgData
        // stays null.
        File[] versions = new File( "/usr/lib/postgresql" ).listFiles();
        if( versions == null || versions.length == 0 ) {
            return;
        }
        // the user "postgres" must reach and write the folder
        tmp.toFile().setExecutable( true, false );
        Path dir = Files.createDirectories( tmp.resolve( "pg" ) );
        dir.toFile().setWritable( true, false );
        dir.toFile().setExecutable( true, false );
        Path data = dir.resolve( "data" );
        // listFiles gives no order, so with several versions installed any one of them may be
        // used.
        pgBin = versions[0].getPath() + "/bin/";
        // initdb makes the cluster with superuser "test" and trust authentication. pg_ctl then
        // starts it and waits with -w, using the chosen port, its socket in dir and loopback only.
        // The && skips the start if initdb fails, and pgData is set only when both commands
        // succeed.
        if( run( pgBin + "initdb", "-D", data.toString(), "-U", "test", "-A", "trust" ) && run( pgBin + "pg_ctl", "-D", data.toString(), "-w", "-l", dir.resolve( "log" ).toString(), "-o", "-p " + pgPort + " -k " + dir + " -c listen_addresses=127.0.0.1", "start" ) ) {
            pgData = data;
        }
    }

    /**
     * Runs a command, as the user "postgres" when the test runs as root.
     */
    static boolean run( String... command ) throws Exception {
        List<String> cmd = new ArrayList<>();
        // As root the command is prefixed with runuser, so it runs as the user "postgres".
        if( "root".equals( System.getProperty( "user.name" ) ) ) {
            cmd.addAll( List.of( "runuser", "-u", "postgres", "--" ) );
        }
        cmd.addAll( Arrays.asList( command ) );
        // Output and errors go together into pg.out, which each run overwrites.
        Process process = new ProcessBuilder( cmd ).redirectErrorStream( true ).redirectOutput( tmp.resolve( "pg.out" ).toFile() ).start();
        // Returns false on a timeout of 60 seconds or a nonzero exit. The && skips exitValue when
        // the process is still running.
        return process.waitFor( 60, TimeUnit.SECONDS ) && process.exitValue() == 0;
    }
}
