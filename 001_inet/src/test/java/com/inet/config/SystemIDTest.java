/*
 * Checks that SystemID reads the uuid of the partition mounted on "/" from lsblk. A fake lsblk
 * script is placed first on the PATH of a child JVM, which runs Print, and the test searches the
 * child's output. A child process is needed because the running JVM's PATH cannot be changed.
 */
package com.inet.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.EnabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The id of the host on Linux: the uuid of the partition mounted on "/", as lsblk lists it.
 */
public class SystemIDTest {

    @TempDir
    Path tmp;

    /**
     * Prints the ids of the system.
     */
    public static class Print {

        /**
         * @param args not used
         */
        public static void main( String[] args ) {
            // The child JVM runs this; List.toString gives the form "ids=[...]" that the test
            // searches for.
            System.out.println( "ids=" + SystemID.get() );
        }
    }

    @Test
    @EnabledOnOs( OS.LINUX )
    public void partitionUuidOfRoot() throws Exception {
        // lsblk of this test lists the root partition and no uuid for the other disks
        Path lsblk = tmp.resolve( "lsblk" );
        // A header row, a disk with no mount point or uuid, a /boot partition and the root. Only
        // the uuid of the "/" row may be reported, so the /boot uuid 1111 must be ignored.
        Files.writeString( lsblk, "#!/bin/sh\necho 'KNAME MOUNTPOINT PARTUUID'\necho 'sda'\necho 'vda1 /boot 1111'\necho 'vda2 / b4416bd7-2cdc-48c2'\n" );
        Files.setPosixFilePermissions( lsblk, PosixFilePermissions.fromString( "rwxr-xr-x" ) );
        ProcessBuilder builder = new ProcessBuilder( System.getProperty( "java.home" ) + File.separator + "bin" + File.separator + "java", "-cp",
                                                     System.getProperty( "java.class.path" ), Print.class.getName() ).redirectErrorStream( true );
        // tmp comes before the inherited PATH, so the fake lsblk is found ahead of the real one.
        builder.environment().put( "PATH", tmp + File.pathSeparator + System.getenv( "PATH" ) );
        Process process = builder.start();
        // The output is read fully before waitFor, so the child cannot block on a full pipe.
        String output = new String( process.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
        assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        assertEquals( 0, process.exitValue(), output );
        assertTrue( output.contains( "ids=[b4416bd7-2cdc-48c2]" ), output );
    }
}
