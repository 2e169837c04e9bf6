/*
 * Runs a small server class in a fresh JVM to check that the process supervisor restarts the sub
 * process when it exits with 100. A marker file is the only state shared between the runs. The
 * first run creates the file and asks for a restart; the second finds the file and exits with 7.
 * The test then asserts that the outer process ends with 7 and that its output reports both sub
 * process exit codes.
 */
package com.inet.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The process supervisor: the server runs in a sub process that is started again on the restart exit code.
 */
public class ProcessStarterTest {

    @TempDir
    Path tmp;

    /**
     * A server that asks for a restart on its first run and exits with 7 on its second.
     */
    public static class Main {

        /**
         * @param args the marker file of the first run
         * @throws Exception never
         */
        public static void main( String[] args ) throws Exception {
            // A true result means this JVM acted as the supervisor and the sub processes have
            // already run, so main ends here; the code below runs in the sub process.
            if( ProcessStarter.start( Main.class, args, null, "inetcore" ) ) {
                return;
            }
            // Every run gets the same arguments, so the file on disk is what tells the second run
            // apart from the first.
            Path marker = Path.of( args[0] );
            if( Files.exists( marker ) ) {
                System.exit( 7 );
            }
            Files.createFile( marker );
            System.exit( 100 );
        }
    }

    @Test
    public void relaunchOnExitCode100() throws Exception {
        // The preferences roots point into the temporary folder, so the child JVM writes no
        // preferences outside it.
        Process process = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-cp",
                                              System.getProperty( "java.class.path" ), "-Djava.util.prefs.userRoot=" + tmp.resolve( "user" ),
                                              "-Djava.util.prefs.systemRoot=" + tmp.resolve( "system" ), Main.class.getName(),
                                              tmp.resolve( "marker" ).toString() ).redirectErrorStream( true ).start();
        // The output is read to its end before waiting, so a full pipe cannot block the child; the
        // read ends when the whole process tree closes the stream.
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        assertEquals( 7, process.exitValue(), output );
        assertTrue( output.contains( "Sub process exit code was: 100" ) && output.contains( "Sub process exit code was: 7" ), output );
    }
}
