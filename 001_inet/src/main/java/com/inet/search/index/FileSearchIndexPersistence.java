/*
 * Keeps search indexes in a directory: each tag gets a NodeStore rooted in that directory, index
 * attributes are stored as JSON in "index.data", and the presence of a ".needReindex" marker file
 * signals that a rebuild is required. With a null directory, several operations do nothing or
 * return null. copy and replaceWith form a pair: copy prepares an empty sibling directory named
 * with the suffix "_copy", and replaceWith later moves that directory over the current one after
 * pointing the existing tags back at the current path.
 */
package com.inet.search.index;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.io.FastBufferedOutputStream;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Persistence using files.
 * 
 * @param <ID> the ID type
 */
public class FileSearchIndexPersistence<ID> implements SearchIndexPersistence<ID> {

  /**
   * Set by setEngine; createTag hands whatever engine is set at that moment to each new NodeStore.
   */
  private IndexSearchEngine<ID> engine;

  private File indexDir;

  /**
   * @param indexDir place for persisted indexes.
   */
  public FileSearchIndexPersistence( File indexDir ) {
    this.indexDir = indexDir;
  }

  @Override
  public void setEngine( IndexSearchEngine<ID> engine ) {
    this.engine = engine;
  }

  /**
   * Create the index of a tag.
   */
  @Override
  public TagIndex<ID> createTag( @Nonnull SearchTag tag ) throws IOException {
    return new NodeStore<ID>( engine, indexDir, tag );
  }

  /**
   * Delete a tag from the file system.
   */
  @Override
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
  public void deleteTag( String tag ) {
    File tagDir = new File( indexDir, tag );
    IOFunctions.deleteDir( tagDir );
  }

  @Override
  public boolean needReindex() {
    return indexDir != null && new File( indexDir, ".needReindex" ).exists();
  }

  @Override
  public void markForReindex() throws IOException {
    if( indexDir != null ) {
      new File( indexDir, ".needReindex" ).createNewFile();
    }
  }

  @Override
  public Map<String, String> loadIndexAttributes() {
    if( indexDir == null ) {
      return null;
    }
    File indexData = new File( indexDir, "index.data" );
    try( InputStream input = new FastBufferedInputStream( new FileInputStream( indexData ) ) ) {
      // Any failure, including a missing or unreadable file, falls through to the catch and yields
      // an empty map, while a null directory yields null.
      Map<String, String> indexAttributes = new Json().fromJson( input, HashMap.class );
      return indexAttributes;
    } catch( Throwable e ) {
      return new HashMap<>();
    }
  }

  @Override
  public void saveIndexAttributes( @Nonnull Map<String, String> attribute ) throws IOException {
    indexDir.mkdirs();
    File indexData = new File( indexDir, "index.data" );
    try( OutputStream output = new FastBufferedOutputStream( new FileOutputStream( indexData ) ) ) {
      new Json().toJson( attribute, output );
    }
  }

  @Override
  public String getName() {
    if( indexDir != null ) {
      return indexDir.getName();
    }
    return null;
  }

  @Override
  public void saveOutstanding() {
    if( indexDir != null ) {
      NodeStore.saveOutstanding();
    }
  }

  @Override
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "No user input is used")
  public SearchIndexPersistence<ID> copy() throws IOException {
    File newIndexDir;
    if( indexDir != null ) {
      indexDir.mkdirs();
      // The copy directory is a sibling built from the path string, for example "/data/idx"
      // becomes "/data/idx_copy".
      newIndexDir = new File( indexDir + "_copy" );
      // The current directory is marked for reindex, and any leftover copy directory is deleted so
      // the copy starts empty.
      new File( indexDir, ".needReindex" ).createNewFile();
      IOFunctions.deleteDir( newIndexDir );
    } else {
      newIndexDir = null;
    }
    return new FileSearchIndexPersistence<>( newIndexDir );
  }

  @Override
  public void replaceWith( SearchIndexPersistence<ID> copy, Map<SearchTag, TagIndex<ID>> searchTags )
      throws IOException {
    if( indexDir != null ) {
      // The argument must be a FileSearchIndexPersistence, as returned by copy; any other type
      // fails with a ClassCastException.
      FileSearchIndexPersistence<ID> fileCopy = (FileSearchIndexPersistence<ID>)copy;
      // first make sure everything was saved
      NodeStore.saveOutstanding();
      // let all tags use this index directory
      for( TagIndex<ID> tagIndex : searchTags.values() ) {
        // Api tags are skipped, because only the other tags are cast to NodeStore to be
        // redirected.
        if( tagIndex.getDataType() != SearchDataType.Api ) {
          ((NodeStore<ID>)tagIndex).setDirectory( indexDir );
        }
      }
      // There are up to five attempts, and each one deletes the current directory and then moves
      // the copy onto it. On DirectoryNotEmptyException, pending saves are flushed and the
      // directory is deleted again; if that deletion fails, a garbage collection and finalization
      // run before the next try. After five failed attempts the method returns without an error.
      for( int i = 0; i < 5; i++ ) {
        delete();
        try {
          // replace myself
          Files.move( fileCopy.indexDir.toPath(), indexDir.toPath(), StandardCopyOption.REPLACE_EXISTING );
          return;
        } catch( DirectoryNotEmptyException e ) {
          // try again
          NodeStore.saveOutstanding();
          try {
            IOFunctions.deleteDir( indexDir.toPath() );
          } catch( IOException ex ) {
            IndexSearchEngine.LOGGER.error( ex );
            System.gc();
            System.runFinalization();
          }
        }
      }
    }
  }

  @Override
  public void delete() {
    if( indexDir != null ) {
      IOFunctions.deleteDir( indexDir );
    }
  }
}
