/*
 * Keeps an in-memory copy of a resource zip of translation properties and writes it back. loadZip
 * reads every entry as raw bytes. setLabel parses an entry into Properties the first time it is
 * edited, applies the change, and drops files left with no keys. save writes all entries to a
 * temporary zip and moves it over the real one, or deletes the zip when no entries remain. Before
 * each move or delete attempt the translation cache is cleared. changedBundles collects names of
 * bundles whose files were created or emptied.
 */
package com.inet.classloader.translations;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.io.FastByteArrayInputStream;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.SystemEventLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Handle the storage to the zip file.
 *
 */
class TranslationZipStore {

    private final String bundleName;

    @Nonnull
    private final File zipFile;

    /**
     * Values are byte[] for entries not touched since loading, or Properties for edited ones; save
     * and setLabel branch on this type.
     */
    private final HashMap<String, Object> entries = new HashMap<>();

    private final HashSet<String> changedBundles = new HashSet<>();

    TranslationZipStore( @Nonnull String bundleName ) {
        this.bundleName = bundleName;
        this.zipFile = ResourceTools.getResourceZip( bundleName );
    }

    @Nonnull
    File getFile() {
        return zipFile;
    }

    /**
     * Must run before setLabel and save, because save writes only what is in entries and would
     * otherwise drop the zip's existing files. A missing zip leaves entries empty.
     */
    void loadZip() {
        if( !zipFile.isFile() ) {
            return;
        }

        try( ZipInputStream zip = new ZipInputStream( new FastBufferedInputStream( new FileInputStream( zipFile ) ) ) ) {
            for( ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                byte[] bytes = IOFunctions.readBytes( zip );
                entries.put( name, bytes );
            }
        } catch( IOException e ) {
            // A read error is logged, and the entries read so far are kept.
            ResourceManager.LOG.error( e );
        }
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "The file is a well known ressource, determined internally without user interaction.")
    void save() throws IOException {
        if( entries.size() != 0 ) {
            // The temporary file sits next to the target; any leftover from an earlier run is
            // deleted first.
            File tempFile = new File( zipFile + ".temp.zip" );
            tempFile.delete();
            try( ZipOutputStream zout = new ZipOutputStream( new FastBufferedOutputStream( new FileOutputStream( tempFile ) ) ) ) {
                for( Map.Entry<String, Object> entry : entries.entrySet() ) {
                    Object value = entry.getValue();
                    zout.putNextEntry( new ZipEntry( entry.getKey() ) );
                    // Untouched entries are written back byte for byte; edited ones are
                    // reserialized from their Properties.
                    if( value.getClass() == byte[].class ) {
                        zout.write( (byte[])value );
                    } else {
                        Properties store = (Properties)value;
                        store.store( zout, null );
                    }
                    zout.closeEntry();
                }
            }

            // retry the move a few times if it fails
            int maxRetry = 5;
            // Up to five attempts with no pause between them. The last failure is rethrown, and
            // then the change is not logged.
            for( int i = 0; i < maxRetry; i++ ) {
                try {
                    LoaderUtils.clearTranslationCache( bundleName );
                    // REPLACE_EXISTING lets the finished temporary zip replace the old file in one
                    // move.
                    Files.move( tempFile.toPath(), zipFile.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING );
                    break;
                } catch( IOException e ) {
                    if( i == maxRetry - 1 ) {
                        throw e;
                    }
                }
            }
        } else {
            int maxRetry = 5;
            for( int i = 0; i < maxRetry; i++ ) {
                try {
                    LoaderUtils.clearTranslationCache( bundleName );
                    // Returns normally once the file is gone, so later attempts do not fail.
                    Files.deleteIfExists( zipFile.toPath() );
                } catch( IOException e ) {
                    if( i == maxRetry - 1 ) {
                        throw e;
                    }
                }
            }
        }
        SystemEventLog.TranslationsChanged.log( bundleName );
    }

    void setLabel( TranslationKey label, String translation ) {
        String resourceFilename = label.getResourceFilename();
        Object object = entries.get( resourceFilename );
        Properties store;
        if( object == null ) {
            store = new Properties();
            entries.put( resourceFilename, store );
            // A file that did not exist before marks its bundle as changed.
            changedBundles.add( label.bundleName );
        } else if( object.getClass() == byte[].class ) {
            store = new Properties();
            try {
                // Parsed only on first edit; a parse error is logged and leaves an empty or
                // partial store.
                store.load( new FastByteArrayInputStream( (byte[])object ) );
            } catch( IOException e ) {
                ResourceManager.LOG.error( e );
            }
            entries.put( resourceFilename, store );
        } else {
            store = (Properties)object;
        }
        // An empty or null translation removes the key instead of storing an empty value.
        if( StringFunctions.isEmpty( translation ) ) {
            store.remove( label.key );
        } else {
            store.setProperty( label.key, translation );
        }
        // A file left with no keys is removed from entries so save omits it; when none remain,
        // save deletes the whole zip.
        if( store.size() == 0 ) {
            entries.remove( resourceFilename );
            changedBundles.add( label.bundleName );
        }
    }

    @Nonnull
    Set<String> getChangedBundles() {
        // The live set, which is never cleared here, so it grows over the life of this store.
        return changedBundles;
    }
}
