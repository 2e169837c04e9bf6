/*
 * Restricts an MRU list to File entries. Pushes reject non-File values, getFiles copies the stored
 * entries into a File array, and the overridden string conversions map files to canonical paths
 * and paths back to files.
 */
package com.inet.lib.io;

import java.io.File;
import java.io.IOException;

public class FileMRU extends MRU {

    public FileMRU( File file ) {
        super( file );
    }

    public FileMRU( File file, int numEntries ) {
        super( file, numEntries );
    }

    public File[] getFiles() {
        Object[] old = getMRUEntries();
        File[] result = new File[old.length];
        System.arraycopy( old, 0, result, 0, result.length );
        return result;
    }

    public void pushEntry( File newFile ) {
        super.pushEntry( newFile );
    }

    @Override
    public void pushEntry( Object newFile ) {
        if( !( newFile instanceof File ) )
            throw new IllegalArgumentException();
        super.pushEntry( newFile );
    }

   public File popFile() {
        return (File)super.popEntry();
   }

   @Override
   protected Object fromString( String s ) {
        File file = new File( s );
        // Directories and missing paths both fail isFile, so they yield null rather than a File.
        if( !file.isFile() ) {
            return null;
        }
        return file;
   }

   @Override
protected String toString( Object o ) {
        try {
            // The canonical form makes two spellings of one path give the same string; if
            // resolving it fails, the raw path is used.
            return ( (File)o ).getCanonicalPath();
        } catch( IOException ioe ) {
            return ( (File)o ).getPath();
        }
   }
}
