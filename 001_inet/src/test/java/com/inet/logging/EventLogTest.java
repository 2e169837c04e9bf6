/*
 * Logs two system events and reads the CSV event log back through EventLogFileArchiver.getEvents.
 * Preferences and the data folder point into a temporary folder. The CSV is located inside the
 * folder of the file persistence, which the test expects Persistence.getInstance to be. As the
 * file may be written after log returns, the test polls until the second event shows up before
 * parsing.
 */
package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.persistence.Persistence;
import com.inet.persistence.file.FilePersistence;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A system event is written to the event log and read back.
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
        // A core plugin id is set only when none exists, so a value set elsewhere is kept.
        if( ServerPluginManager.getInstance().getCorePluginId() == null )
        {
            ServerPluginManager.getInstance().setCorePluginId( "inetcore" );
        }
        SystemEventLog.ServerStarted.log( "24.4" );
        // Comma, quotes and newline exercise the CSV quoting on write and read.
        SystemEventLog.ConfigurationChanged.log( "a, \"b\"\nc" );

        File csv = ((FilePersistence)Persistence.getInstance()).getPersistenceFolder().resolve( "eventlog/system.csv" ).toFile();
        // The quotes appear doubled in the file, the CSV form of a quote inside a field; the file
        // path is the failure message.
        assertTrue( LoggingTest.waitFor( () -> LoggingTest.read( csv ).contains( "a, \"\"b\"\"" ) ), csv.toString() );
        List<String> rows = new ArrayList<>();
        try( InputStream in = new FileInputStream( csv ) )
        {
            for( Iterator<String[]> it = EventLogFileArchiver.getEvents( in ); it.hasNext(); )
            {
                String[] row = it.next();
                // Column 0 holds a positive number, column 2 the event name and column 3 the
                // message text.
                assertTrue( Long.parseLong( row[0] ) > 0 );
                rows.add( row[2] + ": " + row[3] );
            }
        }
        assertTrue( rows.contains( "ServerStarted: Server started, version 24.4" ), rows.toString() );
        // The multi-line message with quotes must come back unchanged after parsing.
        assertTrue( rows.contains( "ConfigurationChanged: Configuration changed: a, \"b\"\nc" ), rows.toString() );
    }
}
