/*
 * Exercises the caches in com.inet.cache: the timed MemoryStoreMap, disk swapping in
 * DiskBufferedOutputStream and HardDiskStoreMap, and the named PersistenceStoreMap that is read
 * again after reopening. It also covers DatabaseStoreMap on an in-memory H2 database, the free
 * disk space check, ShutdownManager in a child JVM and Java serialization of SerializableImage.
 * init runs once before all tests, points preferences and application data into a temporary
 * directory, and starts the plugin manager only if it is still uninitialised. Each test builds and
 * closes its own store.
 */
package com.inet.cache;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.cache.image.SerializableImage;
import com.inet.cache.shutdown.ShutdownFinalizer;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.config.ConfigurationManager;
import com.inet.lib.io.DiskBufferedOutputStream;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The caches: memory with timeouts, swap to disk, persistent store, database swap, disk check, shutdown hooks and
 * serializable images.
 */
public class CacheTest {

    @TempDir
    static Path tmp;

    @BeforeAll
    public static void init() {
        // Preferences and application data go into the temporary directory, so the tests neither
        // read nor write the real user or system settings.
        System.setProperty( "java.util.prefs.userRoot", tmp.resolve( "user" ).toString() );
        System.setProperty( "java.util.prefs.systemRoot", tmp.resolve( "system" ).toString() );
        System.setProperty( "AppDataPath", tmp.resolve( "data" ).toString() );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The plugin manager is a singleton, so it is set up only while still PRE_INIT and not a
        // second time in the same JVM.
        if( spm.getState() == ServerPluginManager.ServerPluginManagerState.PRE_INIT ) {
            ConfigurationManager.setRecoveryMode( true );
            spm.setPluginDir( tmp.resolve( "plugins" ).toString() );
            spm.init();
        }
    }

    @Test
    public void memoryStoreMapTimeout() throws Exception {
        MemoryStoreMap<String, String> map = new MemoryStoreMap<>( 1, false );
        List<String> timedOut = new CopyOnWriteArrayList<>();
        // The listener may be called outside the test thread, hence the CopyOnWriteArrayList.
        map.addTimeoutListener( ( key, value ) -> timedOut.add( key + "=" + value ) );
        map.put( "a", "b" );
        assertEquals( "b", map.get( "a" ) );
        // Right after put, the timeout of the entry lies in the future.
        assertTrue( map.timeout( "a" ) > System.currentTimeMillis() );
        // After 1200 ms the entry must be gone from get and reported once to the listener as a=b.
        Thread.sleep( 1200 );
        assertNull( map.get( "a" ) );
        assertEquals( List.of( "a=b" ), timedOut );
    }

    @Test
    public void swapToDisk() throws Exception {
        // 5,242,897 bytes filled from seed 1, so each run uses the same data.
        byte[] data = new byte[5 * 1024 * 1024 + 17];
        new Random( 1 ).nextBytes( data );
        try( DiskBufferedOutputStream out = new DiskBufferedOutputStream() ) {
            // Writes in 64 KiB chunks: 80 full chunks cover 5,242,880 bytes, and Math.min limits
            // the last write to 17.
            for( int i = 0; i < data.length; i += 65536 ) {
                out.write( data, i, Math.min( 65536, data.length - i ) );
            }
            assertEquals( data.length, out.getSize() );
            try( InputStream in = out.getInputStream() ) {
                assertArrayEquals( data, in.readAllBytes() );
            }
        }

        HardDiskStoreMap<Integer, byte[]> map = new HardDiskStoreMap<>( CacheStrategy.Normal );
        map.put( 1, data );
        map.swapAll();
        // After swapAll, the swap size must exceed the raw data, the entry is no longer in memory,
        // and get still reads it back intact.
        assertTrue( map.getSwapSize() > data.length );
        assertNull( map.getIfInMemory( 1 ) );
        assertArrayEquals( data, map.get( 1 ) );
        map.close();
    }

    @Test
    public void persistenceStoreMap() throws Exception {
        BufferedImage image = new BufferedImage( 4, 3, BufferedImage.TYPE_INT_ARGB );
        // A pixel whose alpha is below 0xFF checks that the alpha channel survives storing.
        image.setRGB( 1, 2, 0x80FF0000 );
        PersistenceStoreMap map = PersistenceStoreMap.createPersistenceStoreMap( "cachetest", LogManager.getApplicationLogger() );
        map.put( PersistenceKey.create( "removed" ), new SerializableImage( new BufferedImage( 30, 30, BufferedImage.TYPE_INT_RGB ), null ) );
        map.put( PersistenceKey.create( "image" ), new SerializableImage( image, null ) );
        // Both entries reach the file before one is removed, so compact has space to reclaim.
        map.swapAll();
        map.remove( PersistenceKey.create( "removed" ) );
        // moves the data of "image" to the start of the file
        map.compact();
        map.close();

        // Opening the store under the same name reads the file left by map: only image remains,
        // with its pixel unchanged.
        PersistenceStoreMap map2 = PersistenceStoreMap.createPersistenceStoreMap( "cachetest", LogManager.getApplicationLogger() );
        assertEquals( 1, map2.size() );
        SerializableImage read = (SerializableImage)map2.get( PersistenceKey.create( "image" ) );
        assertEquals( 0x80FF0000, read.getBufferedImage().getRGB( 1, 2 ) );
        map2.close();
    }

    @Test
    public void databaseStoreMap() throws Exception {
        // the table is created with the syntax of MS SQL Server
        String url = "jdbc:h2:mem:cachetest;DB_CLOSE_DELAY=-1;MODE=MSSQLServer";
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive between the connections the
        // factory opens and closes, so stored rows survive.
        ConnectionFactory factory = new ConnectionFactory() {
            @Override
            public Connection create() throws java.sql.SQLException {
                return DriverManager.getConnection( url );
            }

            @Override
            public String getKey() {
                return url;
            }
        };
        DatabaseStoreMap<String, String> map = new DatabaseStoreMap<>( factory );
        map.put( "key", "a value" );
        // swapAll writes the entry to the database, and the returned count must be positive.
        assertTrue( map.swapAll() > 0 );
        assertNull( map.getIfInMemory( "key" ) );
        // Counting rows over a separate connection shows that the entry is in the DATACACHE table,
        // not only in memory.
        try( Connection con = factory.create(); ResultSet rs = con.createStatement().executeQuery( "SELECT COUNT(*) FROM DATACACHE" ) ) {
            rs.next();
            assertEquals( 1, rs.getInt( 1 ) );
        }
        assertEquals( "a value", map.get( "key" ) );
        map.close();
    }

    @Test
    public void notEnoughDiskSpace( @TempDir File dir ) {
        // 1024 bytes are available, so there is no exception. 10L << 40 is 10,995,116,277,760
        // bytes, which the check refuses with an IllegalStateException.
        CacheManager.checkHardDiskSpace( 1024, dir );
        IllegalStateException ex = assertThrows( IllegalStateException.class, () -> CacheManager.checkHardDiskSpace( 10L << 40, dir ) );
        assertTrue( ex.getMessage().startsWith( "Not enough free disk space." ), ex.getMessage() );
    }

    @Test
    public void shutdownFinalizersInOrder() throws Exception {
        File marked = tmp.resolve( "delete-on-shutdown.txt" ).toFile();
        Files.writeString( marked.toPath(), "x" );
        // Shutdown finalizers run only when a JVM exits, so ShutdownMain runs in a child JVM
        // started with the same java.
        String java = Path.of( System.getProperty( "java.home" ), "bin", "java" ).toString();
        // The code sources of the test class and of ShutdownManager come first, followed by the
        // current class path.
        String classPath = Path.of( ShutdownMain.class.getProtectionDomain().getCodeSource().getLocation().toURI() ) + File.pathSeparator
            + Path.of( ShutdownManager.class.getProtectionDomain().getCodeSource().getLocation().toURI() ) + File.pathSeparator
            + System.getProperty( "java.class.path" );
        // Error output is merged into stdout, so anything printed there would break the comparison
        // with "first second".
        Process process = new ProcessBuilder( java, "-cp", classPath, ShutdownMain.class.getName(), marked.getPath() )
            .redirectErrorStream( true ).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while the
        // parent waits.
        String output = new String( process.getInputStream().readAllBytes() ).trim();
        assertTrue( process.waitFor( 60, TimeUnit.SECONDS ) );
        assertEquals( "first second", output );
        // The file named by deleteOnShutdown must be gone after the child exits.
        assertFalse( marked.exists() );
    }

    /**
     * Registers two finalizers in the wrong order and a file to delete, then exits.
     */
    public static class ShutdownMain {
        /**
         * Registers order 2 before order 1 and returns. When the JVM exits, the finalizers must
         * print "first" and then "second", in ascending order.
         */
        public static void main( String[] args ) {
            ShutdownManager.add( new ShutdownFinalizer() {
                @Override
                public void onShutdown() {
                    System.out.print( "second" );
                }

                @Override
                public int order() {
                    return 2;
                }
            } );
            ShutdownManager.add( new ShutdownFinalizer() {
                @Override
                public void onShutdown() {
                    System.out.print( "first " );
                }

                @Override
                public int order() {
                    return 1;
                }
            } );
            // args[0] is the marker file path passed by the parent process.
            ShutdownManager.deleteOnShutdown( args[0] );
        }
    }

    @Test
    public void serializableImage() throws Exception {
        BufferedImage image = new BufferedImage( 5, 5, BufferedImage.TYPE_INT_ARGB );
        // A new ARGB image is all zeros, so after the round trip (0,0) reads 0 and only (2,3)
        // carries the set value.
        image.setRGB( 2, 3, 0x4000FF00 );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
            // The image makes a round trip through Java serialization in memory.
            out.writeObject( new SerializableImage( image, null ) );
        }
        try( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ) ) {
            SerializableImage read = (SerializableImage)in.readObject();
            assertEquals( 0x4000FF00, read.getRGB( 2, 3 ) );
            assertEquals( 0, read.getRGB( 0, 0 ) );
        }
    }
}
