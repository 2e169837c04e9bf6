/*
 * Checks that an error logged through LogManager reaches the configured log file as a bracketed
 * "[module,LEVEL,time,id] message" line, and that with the maximum size set to zero further writes
 * roll the file into a numbered zip archive. The static setup points the preference roots and the
 * app data path at a per-class temp folder before any configuration is read. waitFor polls the
 * file system, since the test does not assume a write is finished when the log call returns. read
 * and firstEntry turn every failure into an empty string, so a polled condition simply stays false
 * until the file or archive exists.
 */
package com.inet.logging;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A logger writes "[module,LEVEL,time,id] message" to the log file, which rolls to a zip past its size.
 */
public class LoggingTest
{

    @TempDir
    static Path tmp;

    @BeforeAll
    static void prefsInTempFolder()
    {
        // Runs before the configuration is first used, so preferences and app data are written
        // under the temp folder.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
    }

    static boolean waitFor( BooleanSupplier condition ) throws InterruptedException
    {
        // At most 100 checks with 100 ms sleeps between them, so a condition gets about ten
        // seconds. The check after the loop gives the result, even when it became true during the
        // last sleep.
        for( int i = 0; i < 100 && !condition.getAsBoolean(); i++ )
        {
            Thread.sleep( 100 );
        }
        return condition.getAsBoolean();
    }

    static String read( File file )
    {
        try
        {
            // A missing file reads as "" instead of throwing, so the regex in a polled condition
            // fails quietly until the file appears.
            return file.exists() ? new String( Files.readAllBytes( file.toPath() ), StandardCharsets.UTF_8 ) : "";
        }
        catch( Exception e )
        {
            return "";
        }
    }

    static String firstEntry( File zip )
    {
        try( ZipFile zipFile = new ZipFile( zip ) )
        {
            // Only the name of the first entry is returned. An empty archive makes nextElement
            // throw, and the catch turns that into "".
            return zipFile.entries().nextElement().getName();
        }
        catch( Exception e )
        {
            return "";
        }
    }

    @Test
    public void logFileAndArchive() throws Exception
    {
        File file = tmp.resolve( "logs/server.log" ).toFile();
        Configuration config = ConfigurationManager.getInstance().getCurrent();
        // Sends the log output to a file under the temp folder, in a logs folder that does not
        // exist beforehand.
        config.put( ConfigKey.LOG_FILE, file.getPath() );

        Logger logger = LogManager.getLogger( "org.apache.http.client" );
        logger.error( "boom" );
        // The (?s) flag lets .* span line breaks. The pattern needs a leading byte order mark and
        // the level padded to six characters ("ERROR "). It then needs a time of the form
        // digits/digits digits:dd:dd, an id running up to the closing bracket, and then the
        // message followed by a line break. The file content is passed as the failure message.
        assertTrue( waitFor( () -> read( file ).matches( "(?s)\uFEFF.*\\[Apache Http,ERROR ,\\d+/\\d+ \\d+:\\d\\d:\\d\\d,[^\\]]*\\] boom\\R.*" ) ), read( file ) );

        // past its size the file is archived as zip and starts again
        config.put( ConfigKey.LOG_MAXSIZE, "0" );
        for( int i = 0; i < 200; i++ )
        {
            // Many writes after the size limit changes give the file time to roll while the loop
            // runs.
            logger.error( "line " + i );
        }
        // the archive is written under its final name, so it is read when it is complete
        File zip = new File( file.getPath() + ".1.zip" );
        // The archive must hold the rolled log under its plain name server.log as its first entry.
        assertTrue( waitFor( () -> "server.log".equals( firstEntry( zip ) ) ), firstEntry( zip ) );
    }
}
