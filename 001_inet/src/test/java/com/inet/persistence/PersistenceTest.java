/*
 * Exercises the file persistence under AppDataPath and the encrypting wrapper around one of its
 * entries. The static setup redirects preferences and app data to a temp folder. Only when the
 * plugin manager is still in PRE_INIT does it start the manager in recovery mode with a plugin
 * folder there, so a manager already started in this JVM is reused. The tests resolve entries by
 * path, then write, search, move and delete them. They also store text encrypted and read it back
 * as a string, a stream and random access, and parse an encryption header that arrives in several
 * pieces.
 */
package com.inet.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.ConfigurationManager;
import com.inet.persistence.crypto.EncryptedPersistenceEntry;
import com.inet.persistence.crypto.EncryptionData;
import com.inet.plugin.ServerPluginManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.CleanupMode;
import org.junit.jupiter.api.io.TempDir;

/**
 * The file persistence in the app data folder and the encrypted entries on it.
 */
public class PersistenceTest {

    /** Not deleted: the search indexes of the started plugins may still be written when the tests end */
    @TempDir( cleanup = CleanupMode.NEVER )
    static Path tmp;

    @BeforeAll
    public static void init() throws Exception {
        // without the .systemPrefs folder the JDK falls back to the system preferences in java.home
        Files.createDirectories( tmp.resolve( "system/.systemPrefs" ) );
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The state check keeps init from running a second time when another test class in the JVM
        // already started the manager.
        if( spm.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT ) {
            // as the recovery manager, so the server does not ask for a trial license
            ConfigurationManager.setRecoveryMode( true );
            spm.setPluginDir( tmp.resolve( "plugins" ).toString() );
            spm.init();
        }
    }

    @Test
    public void fileEntries() {
        // Entries are resolved by relative name, and getPath shows them with a leading slash from
        // the persistence root.
        PersistenceEntry dir = Persistence.getInstance().resolve( "users" );
        PersistenceEntry json = dir.resolve( "_abc/abc/abc.json" );
        // An entry that was never written reads as null, not as an empty string.
        assertNull( json.getString() );
        json.setString( "{}" );
        // Written under the same folder as the json entry, so the search below must choose between
        // the two files.
        dir.resolve( "_abc/abc/photo.binary" ).setBytes( new byte[] { 1, 2 } );
        assertEquals( "/users/_abc/abc/abc.json", json.getPath() );
        assertEquals( "abc", json.getParent().getName() );
        assertEquals( List.of( "/users/_abc/abc/photo.binary" ),
                      dir.search( "_???/abc/*.binary" ).stream().map( PersistenceEntry::getPath ).collect( Collectors.toList() ) );

        // moveTo takes an absolute persistence path. The json object still points at the old path,
        // which no longer exists afterwards.
        dir.resolve( "_abc/abc" ).moveTo( "/users/_abc/xyz" );
        assertFalse( json.exists() );
        assertEquals( "{}", dir.resolve( "_abc/xyz/abc.json" ).getString() );
        // A colon in a name and a step up with .. are both refused with IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> dir.resolve( "a:b" ) );
        assertThrows( IllegalArgumentException.class, () -> dir.resolve( "../x" ) );

        // deleteTree removes the folder together with everything below it.
        dir.deleteTree();
        assertFalse( dir.exists() );
    }

    @Test
    public void encryptedEntry() throws Exception {
        // A fixed 16-byte salt, so each new wrapper built with the same password can read what an
        // earlier one wrote.
        byte[] salt = "0123456789abcdef".getBytes( StandardCharsets.UTF_8 );
        PersistenceEntry raw = Persistence.getInstance().resolve( "secret.bin" );
        // Only the wrapper encrypts. raw is the same underlying entry and is read below without
        // decryption.
        new EncryptedPersistenceEntry( raw, "pw".toCharArray(), salt ).setString( "a secret text of more than one block" );
        // ISO-8859-1 maps every byte to one char, so any binary content converts to a string
        // without loss.
        String stored = new String( raw.getBytes(), StandardCharsets.ISO_8859_1 );
        // The stored bytes start with a readable "%inetEnc-" marker and must not contain the plain
        // text.
        assertTrue( stored.startsWith( "%inetEnc-" ) );
        assertFalse( stored.contains( "secret" ) );

        assertEquals( "a secret text of more than one block", new EncryptedPersistenceEntry( raw, "pw".toCharArray(), salt ).getString() );
        assertEquals( "a secret text of more than one block", new String( new EncryptedPersistenceEntry( raw, "pw".toCharArray(), salt ).getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        // Random access works on the decrypted text: after seek(2), the six bytes at positions 2
        // to 7 of "a secret text..." spell "secret".
        try( RandomAccessRead read = new EncryptedPersistenceEntry( raw, "pw".toCharArray(), salt ).getRandomAccessRead() ) {
            byte[] buffer = new byte[6];
            read.seek( 2 );
            assertEquals( 6, read.readCompletely( buffer ) );
            assertEquals( "secret", new String( buffer, StandardCharsets.UTF_8 ) );
        }

        // Content written through raw has no marker, and the wrapper returns it unchanged.
        raw.setString( "plain" );
        assertEquals( "plain", new EncryptedPersistenceEntry( raw, "pw".toCharArray(), salt ).getString() );
    }

    @Test
    public void headerReadInPieces() throws Exception {
        // A header for AES/GCM/NoPadding built from four given bytes. What the bytes mean is not
        // checked.
        byte[] header = EncryptionData.create( "AES/GCM/NoPadding", new byte[] { 1, 2, 3, 4 } ).getFileHeader();
        // each read ends at a piece, as on a buffered network stream
        InputStream in = new BufferedInputStream( new SequenceInputStream( Collections.enumeration( List.of( new ByteArrayInputStream( header, 0, 5 ),
                        new ByteArrayInputStream( header, 5, 15 ), new ByteArrayInputStream( header, 20, header.length - 22 ),
                        new ByteArrayInputStream( header, header.length - 2, 2 ) ) ) ) );
        // The header is split into pieces of 5, 15, length-22 and 2 bytes, and each read ends at a
        // piece boundary. get must therefore gather several reads and still report the full header
        // size.
        EncryptionData data = EncryptionData.get( in );
        assertTrue( data.isEncrypted() );
        assertEquals( "AES/GCM/NoPadding", data.getAlgorithm() );
        assertEquals( header.length, data.getHeaderSize() );
    }
}
