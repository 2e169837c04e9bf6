package com.inet.search.index;

import com.inet.annotations.JsonData;
import com.inet.cache.MemorySize;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Bon;
import com.inet.lib.json.JsonTypeResolver;
import com.inet.lib.util.IOFunctions;
import com.inet.search.index.dataseries.DataSeries;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Extended set of IDs for nodes.
 *
 * @param <ID> ID
 */
class DiskExtendedSet<ID extends Comparable<ID>> implements Saveable, IdCollection {

  /**
   * Aligned base size of one set object, added once by memorySizeFor before any page is counted.
   */
  private static final int OBJECT_SIZE = MemorySize.alignObjectSize( 28L );

  private static final SetPage[] EMPTY_PAGES = new SetPage[0];

  /**
   * Aligned size of one SetPage object, multiplied by the page count in memorySizeFor.
   */
  private static final int PAGE_OBJECT_SIZE = MemorySize.alignObjectSize( 49L );

  @Nonnull
  private final WeakReference<NodeStore<ID>> indexRef;

  /**
   * The pages might be null and only the fileID is set.
   */
  private volatile SetPage<ID>[] pages;

  @Nullable
  private final Class<?> idType;

  private Integer fileID;

  /**
   * Create DiskExtendedSet without values.
   *
   * @param indexRef owning index
   */
  DiskExtendedSet( @Nonnull WeakReference<NodeStore<ID>> indexRef ) {
    this.indexRef = indexRef;
    this.pages = EMPTY_PAGES;
    this.idType = null;
  }

  /**
   * Create DiskExtendedSet with only one page.
   *
   * @param indexRef owning index
   * @param values page values of only one page
   * @throws IOException declared for callers
   */
  DiskExtendedSet( @Nonnull WeakReference<NodeStore<ID>> indexRef, Object[] values ) throws IOException {
    this.indexRef = indexRef;
    this.pages = new SetPage[]{new SetPage<>( values )};
    this.idType = null;
  }

  /**
   * Create DiskExtendedSet whose pages are loaded later from a file.
   *
   * @param indexRef owning index
   * @param fileID the file ID to read from later
   * @param idType class of the ID
   */
  DiskExtendedSet( @Nonnull WeakReference<NodeStore<ID>> indexRef, @Nonnull Integer fileID,
      @Nonnull Class<?> idType ) {
    this.indexRef = indexRef;
    this.fileID = fileID;
    this.idType = idType;
  }

  /**
   * Get all pages and make sure that they are loaded.
   *
   * @return all pages
   */
  private @Nonnull SetPage<ID>[] getPages() {
    // Double-checked loading: pages is null only after construction from a fileID. The volatile
    // field publishes the fully loaded array, and the lock makes only one thread load it.
    SetPage[] ps = pages;
    if( ps == null ) {
      synchronized( this ) {
        ps = pages;
        if( ps == null ) {
          pages = ps = loadPages();
        }
      }
    }
    return ps;
  }

  @SuppressWarnings("unchecked")
  private @Nonnull SetPage<ID>[] loadPages() {
    // Copied to a local so the anonymous resolver below can capture it.
    final Class<?> idType = this.idType;
    try {
      return readFileChannel( channel -> {
        // the last 4 bytes hold the start position of the page array
        final int pos = (int)channel.size() - 4;
        channel.position( pos );
        final int start = IOFunctions.readInt( channel );
        channel.position( start );
        // Everything between the array start and the trailing int is the page array.
        final byte[] buffer = new byte[pos - start];
        channel.read( ByteBuffer.wrap( buffer ) );
        JsonTypeResolver tr = new JsonTypeResolver() {
          @Override
          protected @Nonnull Type getGenericType( Object instance, Field field ) {
            // SetPage.start is declared with the generic ID, so the resolver supplies the concrete
            // ID class to deserialize it with.
            if( "start".equals( field.getName() ) ) {
              return idType;
            }
            return super.getGenericType( instance, field );
          }
        };

        return new Bon().fromBinary( buffer, SetPage[].class, null, tr );
      } );
    } catch( Throwable e ) {
      IndexSearchEngine.LOGGER.error( e );
      indexRef.get().handleLoadError( e );
      return EMPTY_PAGES;
    }
  }

  /**
   * Get the file ID.
   *
   * @return file ID
   */
  Integer getFileID() {
    return fileID;
  }

  /**
   * Get all values from the first page.
   *
   * @return values
   */
  @Nonnull
  Object[] getFirstPageValues() {
    // Requires at least one page; a set created without values has none.
    SetPage<ID> page = getPages()[0];
    // The values array may have spare capacity, so only the first count entries are copied.
    return Arrays.copyOf( page.values, page.count );
  }

  /**
   * Read data from a {@link FileChannel}. The channel is opened for this call.
   *
   * @param reader function for read from the file channel
   * @return data
   */
  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "no user input is used.")
  private <T> T readFileChannel( ChannelReader<T> reader ){
    T value;
    String fileStr = indexRef.get().fileNameFor( fileID );
    // the semaphore is looked up by the path of the file
    try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( fileStr ) ) {
      synchronized( semaphore ) {
        try( final FileChannel channel = FileChannel.open( Paths.get( fileStr ), StandardOpenOption.READ ) ) {
          value = reader.read( channel );
        } catch( Throwable e ) {
          IndexSearchEngine.LOGGER.error( e + ": with file: " + fileStr );
          // The file path is logged before the failure is rethrown to the caller.
          throw ErrorCode.throwAny( e );
        }
      }
    }
    return value;
  }

  public @Nonnull ChangeResult addId( @Nonnull ID id ) {
    // findPageIndex returns -1 only when there are no pages, and it has already loaded them.
    int index = findPageIndex( id );
    if( index >= 0 ) {
      SetPage[] ps = pages;
      SetPage<ID> p = ps[index];
      // add the id to this page
      if( p.add( id, this ) ) {
        // A page holds at most 1024 IDs. At 1025 it splits into 512 left and 513 right.
        if( p.count > 1024 ) {
          // the size exceeds the limit, split the page
          SetPage rightPage = p.split();

          // expand the pages array by one
          pages = IndexNode.insertInto( ps, index + 1, rightPage );
        }
        return getChangeResult();
      }
      return ChangeResult.NoChanges;
    }

    // No pages yet. Add the first one
    SetPage<ID> page = new SetPage<>( id );
    pages = new SetPage[]{page};
    return getChangeResult();
  }

  @Override
  public @Nonnull ChangeResult delete( @Nonnull Object id ) {
    // Unchecked cast; an ID of the wrong class fails when it is compared.
    return removeId( (ID)id );
  }

  public @Nonnull ChangeResult removeId( @Nonnull ID id ) {
    int index = findPageIndex( id );
    if( index >= 0 ) {
      SetPage<ID> p = pages[index];
      if( p.remove( id, this ) ) {
        return getChangeResult();
      }
    }
    return ChangeResult.NoChanges;
  }

  @Override
  public @Nonnull ChangeResult insert( @Nonnull Object id ) {
    return addId( (ID)id );
  }

  @Override
  public boolean contains( @Nonnull Object id ) {
    int index = findPageIndex( (ID)id );
    if( index >= 0 ) {
      SetPage<ID> p = pages[index];
      return p.contains( (ID)id, this );
    }
    return false;
  }

  @Override
  public int size() {
    int count = 0;
    // For a page whose values are not loaded, count is the count stored in the file.
    for( SetPage<ID> p : getPages() ) {
      count += p.count;
    }
    return count;
  }

  /**
   * Get an estimate of the memory size.
   *
   * @param idSize size in bytes of a single ID in memory. May differ from the disk space.
   * @return memory size
   */
  @Override
  public int memorySizeFor( final int idSize ) {
    int size = OBJECT_SIZE;
    // A boxed fileID adds one Integer object.
    if( fileID != null ) {
      size += MemorySize.getSizeOfClass( Integer.class );
    }
    SetPage<ID>[] pageArray = pages;
    // Pages not loaded yet: only the base object is counted.
    if( pageArray == null ) {
      return size;
    }
    int pageCount = pageArray.length;
    // Reference array of the pages (4 bytes per slot) plus one object per page.
    size += MemorySize.arraySize( pageCount, 4 ) + pageCount * PAGE_OBJECT_SIZE;
    for( int i = 0; i < pageCount; i++ ) {
      SetPage<ID> p = pageArray[i];
      if( p.values != null ) {
        // The full capacity of the values array is counted, but ID objects only for the used
        // entries.
        size += MemorySize.arraySize( p.values.length, 4 ) + p.count * idSize;
      }
      if( p.data != null ) {
        size += MemorySize.arraySize( p.data.length, 1 );
      }
    }
    return size;
  }

  /**
   * Get the change result depending on the number of pages.
   *
   * @return change result
   */
  private @Nonnull ChangeResult getChangeResult() {
    // A set with at most one page is reported as Changed and no file save is scheduled. Larger
    // sets get a fileID on first use. Changed then signals the new fileID, and ChildChanged means
    // only the file content changed.
    if( getPages().length <= 1 ) {
      return ChangeResult.Changed;
    }

    ChangeResult result = ChangeResult.ChildChanged;
    Integer id = fileID;
    if( id == null ) {
      fileID = id = indexRef.get().nextFileId();
      result = ChangeResult.Changed;
    }
    indexRef.get().scheduleSave( id, this );
    return result;
  }

  /**
   * Release the values of pages that were not accessed for a while.
   */
  private void releaseStalePages() {
    SetPage<ID>[] pages = this.pages;
    if( pages == null ) {
      return;
    }
    int length = pages.length;
    // Single-page sets never release their values.
    if( length < 2 ) {
      return; // single page set, do not release
    }

    long now = System.currentTimeMillis();
    for( int i = 0; i < length; i++ ) {
      // for each page check the age and release the values if it is saved and unmodified
      SetPage<ID> page = pages[i];
      // Values are released only when unread for more than 240000 ms (4 minutes), already written
      // (length > 0) and unmodified, so they can be reloaded from pos and length.
      if( page.values != null && now - page.lastAccess > 240000L && page.length > 0 && !page.modified ) {
        page.values = null;
      }
    }
  }

  @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "no user input is used.")
  @Override
  public void save( Bon oos, final String file ) throws IOException {
    try( final FileChannel channel = FileChannel.open( Paths.get( file ), StandardOpenOption.READ,
        StandardOpenOption.WRITE, StandardOpenOption.CREATE ) ) {
      // save the values of all pages first, then the page array can be saved
      SetPage<ID>[] pages = getPages();
      final int pagesCount = pages.length;
      boolean forceFullSave = false;
      for( int i = 0; i < pagesCount; i++ ) {
        forceFullSave = pages[i].prepareSave( oos, channel, forceFullSave );
      }

      // Pass two assigns positions in page order and writes the data.
      SaveState sp = new SaveState();
      for( int i = 0; i < pagesCount; i++ ) {
        pages[i].flushSave( oos, channel, sp );
      }

      // next is the page array
      final long start = sp.nextPosition;
      channel.position( start );
      final byte[] buffer = oos.toBinary( pages );
      channel.write( ByteBuffer.wrap( buffer ) );

      // next is the start position
      IOFunctions.writeInt( channel, (int)start );
      // clean up
      channel.truncate( start + buffer.length + 4L );
    }

    // Done after writing, so only pages that are saved and unmodified can lose their values.
    releaseStalePages();
  }

  /**
   * Find the page that should contain the given ID. To do this we do a binary search of the pages array using the
   * start values of the pages.
   *
   * @param id to find
   * @return index of the page
   */
  private int findPageIndex( @Nonnull ID id ) {
    SetPage<ID>[] pages = getPages();
    int low = 0;
    int high = pages.length - 1;

    if( high < 0 ) {
      return -1;
    }

    // the right page is the last one! Just find the right one.
    if( pages[high].start.compareTo( id ) <= 0 ) {
      return high;
    }

    high--; // the right page is not the last one. Search in a smaller range
    while( low <= high ) {
      int mid = ( low + high ) >>> 1;
      SetPage<ID> p = pages[mid];
      int compare = p.start.compareTo( id );
      if( compare < 0 ) {
        low = mid + 1;
      } else if( compare > 0 ) {
        high = mid - 1;
      } else {
        return mid; // key found
      }
    }
    // When the search misses, low is the first page whose start exceeds id, and id belongs to the
    // page before it. IDs below the first start go to page 0. Example: starts [10, 50, 90], id 60
    // → 1.
    return low == 0 ? 0 : low - 1; // return the correct index for the case that key was not found.
  }

  @Override
  public @Nonnull Iterator<ID> iterator() {
    return new Iterator<ID>() {

      // Snapshot of the page array; pages added by later splits are not seen.
      private SetPage<ID>[] pages = getPages();

      private int pageCount = pages.length;

      private int pageIndex;

      private Object[] values;

      private int valueCount;

      private int valueIndex;

      private ID nextValue;

      @Override
      public boolean hasNext() {
        if( nextValue != null ) {
          return true;
        }
        while( true ) {
          if( valueIndex < valueCount ) {
            // The value is buffered until next() takes it, so repeated hasNext calls do not skip
            // entries.
            nextValue = (ID)values[valueIndex++];
            return true;
          }
          if( pageIndex >= pageCount ) {
            return false;
          }
          // load values for a new page
          SetPage<ID> p = pages[pageIndex++];
          values = p.getValues( DiskExtendedSet.this );
          // count is read after getValues because loading values resets it to the loaded length.
          valueCount = p.count;
          valueIndex = 0;
        }
      }

      public ID nextValue() {
        if( hasNext() ) {
          ID value = nextValue;
          nextValue = null;
          return value;
        }
        throw new NoSuchElementException();
      }

      @Override
      public ID next() {
        return nextValue();
      }
    };
  }

  @Override
  public @Nonnull DataSeries<ID> asSeries() {
    return new DataSeries<ID>() {

      private SetPage<ID>[] pages = getPages();

      private int nextPage = pages.length - 1;

      private Object[] values;

      private int valueIndex;

      public ID nextValue() {
        // A valueIndex of 0 means the current page is used up. At the end null is returned instead
        // of throwing.
        while( valueIndex <= 0 ) {
          if( nextPage < 0 ) {
            return null;
          }
          // load last value of new page
          SetPage<ID> p = pages[nextPage--];
          values = p.getValues( DiskExtendedSet.this );
          valueIndex = p.count;
        }

        // last value of page
        return (ID)values[--valueIndex];
      }

      @Override
      public ID next() {
        return nextValue();
      }
    };
  }

  /**
   * Reader of a channel.
   *
   * @param <T> result type
   */
  @FunctionalInterface
  private interface ChannelReader<T> {

    /**
     * Read something from a channel.
     *
     * @param channel the channel to read
     * @return some value
     * @throws IOException if reading was not possible.
     */
    public T read( FileChannel channel ) throws IOException;

  }

  @JsonData
  static class SetPage<ID extends Comparable<ID>> {

    /**
     * The start ID of this page. This can be used to find the correct persistent {@link SetPage}.<br>
     */
    @Nonnull
    private ID start;

    /**
     * The position of the page
     */
    private long pos;

    /**
     * Length of the data.
     */
    private int length;

    /**
     * Number of elements in this page. If {@link #values} is <code>null</code>, this is only the initial count until
     * {@link #getValues} is called. After the values are loaded it is the used size of the array {@link #values}.
     */
    private int count;

    /**
     * Runtime data.<br>
     * <code>null</code> if not loaded or released.
     */
    private transient Object[] values;

    /**
     * <code>true</code> if data where changed in memory.
     */
    private transient boolean modified;

    /**
     * Temporary data for writing to file
     */
    private transient byte[] data;

    /**
     * Time of the last access for releasing unused pages.
     */
    private transient long lastAccess;

    /**
     * Empty constructor for deserialization.
     */
    private SetPage() {
      // just for deserialization
    }

    /**
     * Create a new {@link SetPage} with one single value.
     *
     * @param id value of the page
     */
    SetPage( @Nonnull ID id ) {
      this.start = id;
      this.values = new Object[]{id};
      this.count = 1;
      this.modified = true;
    }

    /**
     * Create a new {@link SetPage} with all values.
     *
     * @param values the start array
     */
    SetPage( Object[] values ) {
      this.values = values;
      this.start = (ID)values[0];
      this.count = values.length;
    }

    /**
     * Serialize the values of the page and prepare for {@link #flushSave(Bon, FileChannel, SaveState) saving} the page.
     *
     * @param oos the bon to write values
     * @param channel the {@link FileChannel} to read not loaded values
     * @param forceFullSave true if all data must be written because a previous page was longer than before
     * @return true if space was too small and need forced full save. This is the case when the length of the serialized
     *         bytes is longer than the old space
     * @throws IOException if the data could not be read
     */
    boolean prepareSave( Bon oos, FileChannel channel, boolean forceFullSave ) throws IOException {
      if( modified || forceFullSave ) {
        modified = false;

        getValues( channel ); // load values or return the loaded ones.
        // Trimmed to count so spare capacity is not serialized.
        Object[] v2 = Arrays.copyOf( values, count );
        data = oos.toBinary( v2 );
        int size = data.length;
        // A length of 0 means the page was never written. Data larger than the old slot cannot be
        // written in place.
        if( this.length == 0 || size > this.length ) {
          forceFullSave = true;
        }
      }

      return forceFullSave;
    }

    /**
     * After {@link #prepareSave(Bon, FileChannel, boolean)} the page has to be saved.
     *
     * @param oos the bon must match the one in {@link #prepareSave(Bon, FileChannel, boolean)}
     * @param channel the {@link FileChannel} to write
     * @param sp the place where to save a page
     * @throws IOException if the data could not be written
     */
    void flushSave( Bon oos, FileChannel channel, SaveState sp ) throws IOException {
      // the data is null if the page was not prepared for writing
      byte[] toWrite = data;
      if( toWrite != null ) {
        int size = toWrite.length;
        // After one page moved, all later pages get new positions. Otherwise the data is rewritten
        // in place at the old pos.
        if( sp.lengthAssigned || this.length == 0 || size > this.length ) {
          this.pos = sp.nextPosition;
          // Reserves room for about 1025 IDs at the current average size, the most a page holds
          // before it splits, so it can grow in place. Example: 100 IDs in 800 bytes → 8200-byte
          // slot.
          this.length = Math.max( size, count > 0 ? size * 1025 / count : size * 1024 );
          sp.lengthAssigned = true;
        }
        channel.write( ByteBuffer.wrap( toWrite ), pos );
        data = null; // release the temporary data
      }
      // Advanced by the slot length even for pages not written, so positions stay cumulative.
      sp.nextPosition += length;
    }

    /**
     * Get all values.
     *
     * @param channel the file channel for reading if no values are loaded
     * @return values
     * @throws IOException if file could not be read
     */
    Object[] getValues( FileChannel channel ) throws IOException {
      Object[] v = values;
      if( v == null ) {
        values = v = loadValues( channel );
      }
      return v;
    }

    /**
     * Get all values.
     *
     * @param set the set to use for the file id
     * @return values
     */
    Object[] getValues( DiskExtendedSet<?> set ) {
      // Read by releaseStalePages to find pages unread for a while.
      lastAccess = System.currentTimeMillis();
      Object[] v = values;
      if( v == null ) {
        try {
          v = set.readFileChannel( channel -> {
            return loadValues( channel );
          } );
        } catch( Throwable e ) {
          IndexSearchEngine.LOGGER.error( e );
          set.indexRef.get().handleLoadError( e );
          v = values = new Object[0];
        }
      }
      return v;
    }

    /**
     * Load all values and set {@link #values} and {@link #count}.
     *
     * @param channel the file channel for reading
     * @return the loaded values
     * @throws IOException if the file could not be read
     */
    private @Nonnull Object[] loadValues( FileChannel channel ) throws IOException {
      try {
        channel.position( pos );
        byte[] buffer = new byte[length];
        channel.read( ByteBuffer.wrap( buffer ) );

        // Elements are deserialized as the class of start, and count follows the loaded length.
        Object[] v = values = new Bon().fromBinary( buffer, Object[].class, start.getClass() );
        count = v.length;
        return v;
      } catch( Exception e ) {
        IndexSearchEngine.LOGGER.error( e + ": at pos: " + pos + " -> " + length + " file size: " + channel.size() );
        throw e;
      }
    }

    /**
     * Add a value to the page.
     *
     * @param value to add
     * @param set the set to read values
     * @return true if the call changed something
     */
    boolean add( ID value, DiskExtendedSet<ID> set ) {
      Object[] v = getValues( set );
      int vc = count;
      // Searches only the used part; a negative result means absent and encodes the insertion
      // point.
      int insertionPoint = Arrays.binarySearch( v, 0, vc, value );
      if( insertionPoint < 0 ) {
        insertionPoint = -insertionPoint - 1;
        Object[] target = v;
        // A full array is replaced by one of double size. Only the prefix is copied here; the tail
        // is copied below.
        if( v.length <= vc ) {
          target = new Object[vc == 0 ? 1 : vc * 2];
          System.arraycopy( v, 0, target, 0, insertionPoint );
        }
        if( vc > insertionPoint ) {
          // need to move the current values one place to the right for inserting the new ID
          System.arraycopy( v, insertionPoint, target, insertionPoint + 1, vc - insertionPoint );
        }
        target[insertionPoint] = value;
        values = target;
        count++;
        modified = true;
        // A new smallest ID becomes start, keeping the page keys used by findPageIndex correct.
        if( insertionPoint == 0 ) {
          start = value;
        }
        return true;
      }
      return false;
    }

    /**
     * Remove a value from the page.
     *
     * @param value to remove
     * @param set the set to read values
     * @return true if the call changed something
     */
    private boolean remove( ID value, DiskExtendedSet<ID> set ) {
      Object[] v = getValues( set );
      final int vc = count;
      int idx = Arrays.binarySearch( v, 0, vc, value );
      if( idx >= 0 ) {
        int tailLen = vc - idx - 1;
        // Removing the last entry needs no shift. Removing the only entry leaves start unchanged
        // with count 0.
        if( tailLen > 0 ) {
          System.arraycopy( v, idx + 1, v, idx, tailLen );
          if( idx == 0 ) {
            start = (ID)v[0];
          }
        }
        count--;
        modified = true;
        return true;
      }
      return false;
    }

    /**
     * Test is a value exists in the page.
     *
     * @param value to search
     * @param set the set to read values
     * @return true if the value exists
     */
    boolean contains( ID value, DiskExtendedSet<ID> set ) {
      return Arrays.binarySearch( getValues( set ), 0, count, value ) >= 0;
    }

    /**
     * Split this page into two pages and moves half of the IDs away from this pages to the new one.
     *
     * @return new second part
     */
    @Nonnull
    SetPage<ID> split() {
      SetPage<ID> rightPage = new SetPage<>();

      // split the page
      int rightSize = count / 2;
      // The left page keeps count / 2 entries, the right page the rest (1025 → 512 and 513).
      rightPage.start = (ID)values[rightSize];
      rightPage.count = count - rightSize;
      // The range end may exceed the array length. copyOfRange then pads with nulls, giving the
      // right page spare capacity.
      rightPage.values = Arrays.copyOfRange( values, rightSize, rightSize + count );
      rightPage.modified = true;

      // The left page keeps its array; entries past count are ignored.
      count = rightSize;
      modified = true;
      return rightPage;
    }
  }

  /**
   * State of saving in all pages.
   */
  private static class SaveState {

    /**
     * The position to start saving the next page.
     */
    long nextPosition;

    /**
     * <code>true</code> if a page needed more than the existing space.
     */
    boolean lengthAssigned;
  }
}
