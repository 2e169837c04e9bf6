/*
 * Checks that a registered data: handler serves base64 and percent-encoded URLs, that ZIP
 * detection on a FastBufferedInputStream leaves the stream readable from its first byte, and that
 * FileMRU keeps a bounded, persisted list of recent files. A static temporary folder, injected
 * before the @BeforeAll method runs, receives the preference roots and the application data path.
 * This way logging triggered by these calls never touches real settings. Each FileMRU reading is a
 * fresh instance, so the assertions prove what was stored in the file, not what one object holds
 * in memory.
 */
package com.inet.lib.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.lib.io.data.Handler;
import com.inet.lib.util.IOFunctions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data: URL handler, the buffered streams with the ZIP sniffing and the list of recently used files.
 */
public class IOHelpersTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void tempSettings() {
        // the logging reads the configuration: keep it out of the real settings
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
    }

    @Test
    public void dataUrl() throws Exception {
        // Registration has to come first: the plain new URL( "data:..." ) further down resolves
        // its handler through this protocol.
        URLProtocolManager.register( "data", new Handler() );
        URL url = IOFunctions.getDataUrl( "text/plain", "Hello".getBytes( StandardCharsets.UTF_8 ) );
        // The helper encodes the bytes as base64 and puts the given MIME type in front.
        assertEquals( "data:text/plain;base64,SGVsbG8=", url.toString() );
        try( InputStream in = url.openStream() ) {
            assertEquals( "Hello", IOFunctions.readString( in, StandardCharsets.UTF_8 ) );
        }
        // Without ;base64 the payload is percent-encoded; %C3%A4 are the two UTF-8 bytes of the
        // umlaut, and the charset parameter stays part of the content type.
        URLConnection con = new URL( "data:text/plain;charset=UTF-8,a%20%C3%A4" ).openConnection();
        assertEquals( "text/plain;charset=UTF-8", con.getContentType() );
        assertEquals( "a \u00e4", IOFunctions.readString( con.getInputStream(), StandardCharsets.UTF_8 ) );
    }

    @Test
    public void bufferedStreamsAndZipSniffing( @TempDir File dir ) throws Exception {
        File zip = new File( dir, "a.zip" );
        // A 16 byte buffer is smaller than the 100 byte entry, so the output crosses several
        // buffer flushes.
        try( ZipOutputStream out = new ZipOutputStream( new FastBufferedOutputStream( Files.newOutputStream( zip.toPath() ), 16 ) ) ) {
            out.putNextEntry( new ZipEntry( "x.txt" ) );
            out.write( new byte[100] );
        }
        // The sniffing has to peek and then go back within this 16 byte buffer.
        try( FastBufferedInputStream in = new FastBufferedInputStream( Files.newInputStream( zip.toPath() ), 16 ) ) {
            assertTrue( IOFunctions.isZipFile( in ) );
            // the sniffing leaves the stream at its start
            ByteArrayOutputStream copy = new ByteArrayOutputStream();
            IOFunctions.copyData( in, copy );
            // A byte for byte copy of the whole file proves that no header bytes were consumed by
            // isZipFile.
            assertArrayEquals( Files.readAllBytes( zip.toPath() ), copy.toByteArray() );
        }
        // A short non-ZIP input must be rejected, using the constructor without a buffer size.
        assertFalse( IOFunctions.isZipFile( new FastBufferedInputStream( new FastByteArrayInputStream( "ERROR".getBytes() ) ) ) );
    }

    @Test
    public void recentlyUsedFiles( @TempDir File dir ) throws Exception {
        File store = new File( dir, "mru.txt" );
        // File.equals compares path strings, so the expected files use canonical form to compare
        // with the files read back from the store.
        File a = File.createTempFile( "a__", ".txt", dir ).getCanonicalFile();
        File b = File.createTempFile( "b__", ".txt", dir ).getCanonicalFile();
        File c = File.createTempFile( "c__", ".txt", dir ).getCanonicalFile();
        // Capacity 2 means that after pushing a, b, c, b only the two most recent remain.
        FileMRU mru = new FileMRU( store, 2 );
        mru.pushEntry( a );
        mru.pushEntry( b );
        mru.pushEntry( c );
        mru.pushEntry( b );
        // Pushing b again moves it to the front instead of listing it twice, and a fell out when c
        // came in, giving b, c.
        assertArrayEquals( new File[] { b, c }, new FileMRU( store, 2 ).getFiles() );
        // a file that no longer exists is dropped on reading
        c.delete();
        assertArrayEquals( new File[] { b }, new FileMRU( store, 2 ).getFiles() );
    }
}
