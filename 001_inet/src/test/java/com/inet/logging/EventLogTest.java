package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Iterator;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * C42: a system event is written to the event log and read back.
 */
public class EventLogTest
{

    @TempDir
    static Path tmp;

    @BeforeAll
    static void prefsInTempFolder()
    {
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
    }

    @Test
    public void systemEventWrittenAndReadBack() throws Exception
    {
        if( ServerPluginManager.getInstance().getCorePluginId() == null )
        {
            ServerPluginManager.getInstance().setCorePluginId( "inetcore" );
        }
        SystemEventLog.ServerStarted.log( "24.4" );
        SystemEventLog.ConfigurationChanged.log( "a, \"b\"\nc" );

        File csv = new File( System.getProperty( "AppDataPath" ), "eventlog/system.csv" );
        assertTrue( LoggingTest.waitFor( () -> LoggingTest.read( csv ).contains( "ConfigurationChanged" ) ), csv.toString() );
        try( InputStream in = new FileInputStream( csv ) )
        {
            Iterator<String[]> rows = EventLogFileArchiver.getEvents( in );
            String[] row = rows.next();
            assertTrue( Long.parseLong( row[0] ) > 0 );
            assertEquals( "ServerStarted", row[2] );
            assertEquals( "Server started, version 24.4", row[3] );
            row = rows.next();
            assertEquals( "ConfigurationChanged", row[2] );
            assertEquals( "Configuration changed: a, \"b\"\nc", row[3] );
            assertTrue( !rows.hasNext() );
        }
    }
}
