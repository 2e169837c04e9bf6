/*
 * Runs RecoveryConfiguration as a separate JVM for each command. All runs share preferences and
 * app data in one static temp folder, so a configuration imported by one run is seen by the next.
 * The test imports a properties file as User/x, lists the configurations, exports x to a file and
 * asks for help. It also checks that a leading plugin id is accepted.
 */
package com.inet.config.recovery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration commands of the Recovery Manager, each run as the command line program.
 */
public class RecoveryConfigurationTest {

    @TempDir
    static Path tmp;

    @Test
    public void importListExportAndHelp() throws Exception {
        Path source = tmp.resolve( "in.properties" );
        Files.writeString( source, "listener.port=9123\n" );
        Path target = tmp.resolve( "out.properties" );

        // "User/x" names the user scope and the configuration x.
        assertTrue( run( "-importConfig", "User/x", source.toString() ).contains( "was successfully imported" ) );
        String list = run( "-listconfigurations" );
        // The list prints scope headings and then each configuration name alone on its line, so an
        // exact line "x" must exist.
        assertTrue( list.contains( "System Scope" ) && list.contains( "User Scope" ) && list.lines().anyMatch( "x"::equals ), list );
        run( "-exportConfig", "User/x", target.toString() );
        // Exported properties files are read as ISO-8859-1, the encoding of java.util.Properties.
        assertTrue( Files.readString( target, StandardCharsets.ISO_8859_1 ).contains( "listener.port=9123" ) );
        assertTrue( run( "-help" ).contains( "-listconfigurations" ) );
        // a first argument that is no option names the core plugin
        assertTrue( run( "inetcore", "-listconfigurations" ).lines().anyMatch( "x"::equals ) );
    }

    /**
     * Run the Recovery Manager with its preferences in the temp folder.
     * @param args the command line arguments
     * @return the output
     */
    private static String run( String... args ) throws IOException, InterruptedException {
        // Uses the java binary and class path of the running JVM. Headless so no window can open,
        // and the same temp roots are passed as -D options so every run sees the same stored
        // configurations.
        List<String> cmd = new ArrayList<>( Arrays.asList( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java",
                                                           "-cp", System.getProperty( "java.class.path" ), "-Djava.awt.headless=true",
                                                           "-Djava.util.prefs.userRoot=" + tmp.resolve( "user" ),
                                                           "-Djava.util.prefs.systemRoot=" + tmp.resolve( "system" ),
                                                           "-DAppDataPath=" + tmp.resolve( "data" ), RecoveryConfiguration.class.getName() ) );
        cmd.addAll( Arrays.asList( args ) );
        Process process = new ProcessBuilder( cmd ).redirectErrorStream( true ).start();
        // the help waits for ENTER between its sections
        process.getOutputStream().write( '\n' );
        // Closing stdin after the one newline makes any further read see end of input instead of
        // waiting.
        process.getOutputStream().close();
        // The output is read fully before waitFor, so the child cannot block on a full pipe.
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        // A nonzero exit fails the test and shows the program output as the message.
        assertEquals( 0, process.exitValue(), output );
        return output;
    }
}
