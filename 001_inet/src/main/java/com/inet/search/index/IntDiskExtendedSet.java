package com.inet.search.index;

import com.inet.annotations.JsonData;
import com.inet.cache.MemorySize;
import com.inet.error.ErrorCode;
import com.inet.lib.json.Bon;
import com.inet.lib.util.IOFunctions;
import com.inet.search.index.dataseries.DataSeries;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Sorted int set kept in pages of ascending, non-overlapping ids, each page stored in its own slot
 * of one file. The file holds the page slots in order, then the serialized page index, then a
 * 4-byte int with the index start offset.
 */
class IntDiskExtendedSet implements Saveable, IdCollection
{

  @FunctionalInterface
  private static interface ChannelReader<T>
  {
    T read( FileChannel channel ) throws IOException;
  }

  /**
   * Running state shared by the flushSave calls of one save, in page order.
   */
  private static class FlushState
  {
    /**
     * File offset where the next page slot starts; after the last page it is where the page index
     * is written.
     */
    long position;

    /**
     * Set once a page got a new slot. Every later page is then moved too, so the slots stay
     * contiguous and in page order.
     */
    boolean relocated;
  }

  @JsonData
  private static class SetPage
  {

    /**
     * MinID of the values. Will be needed for a faster page lookup.
     */
    private int start;

    /**
     * Byte offset of this page's slot in the file. Only meaningful when length is greater than 0.
     */
    private long pos;

    /**
     * Reserved slot size in bytes, which can be larger than the serialized data. 0 means the page
     * was never written.
     */
    private int length;

    /**
     * Number of valid entries at the front of values; the array may be longer.
     */
    private int count;

    /**
     * Null when the page has not been loaded from file yet or has been evicted; it is loaded again
     * on demand.
     */
    private transient int[] values;

    private transient boolean modified;

    /**
     * Serialized bytes produced by prepareSave and held only until flushSave writes them.
     */
    private transient byte[] data;

    /**
     * Last read time, used by evictStalePages.
     */
    private transient long lastAccess;

    private SetPage()
    {
      // default constructor
    }

    /**
     * new page with a single value.
     *
     * @param id start value
     */
    SetPage( int id )
    {
      start = id;
      values = new int[]{id};
      count = 1;
      modified = true;
    }

    /**
     * create a page from the given values.
     *
     * @param values the list with values
     */
    SetPage( int[] values )
    {
      // The array is used as given, so it must be sorted ascending and not empty.
      this.values = values;
      start = values[0];
      count = values.length;
    }

    /**
     * Serialize the page for save.
     *
     * @param bon Bon
     * @param file current file
     * @param override flag that we need to override all pages
     * @return new flag whether all pages need to override
     * @throws IOException IOException
     */
    boolean prepareSave( Bon bon, FileChannel file, boolean override ) throws IOException
    {
      // With override set, the page is serialized even if unchanged, because it must be written to
      // a new slot.
      if( modified || override )
        {
          modified = false;
          // Loads evicted values from the file that is being saved, so the page can be rewritten
          // elsewhere.
          getValues( file );
          data = bon.toBinary( Arrays.copyOf( values, count) );
          int size = data.length;
          if( length == 0 || size > length )
            {
              override = true; // if page is too big we need to override all following pages, because we append all
                               // changed pages
            }
        }
      return override;
    }

    /**
     * @param bon Bon
     * @param file current file
     * @param state Mutable state
     * @throws IOException by file write
     */
    void flushSave( Bon bon, FileChannel file, FlushState state ) throws IOException
    {
      if( data != null )
        {
          int size = data.length;
          if( state.relocated || length == 0 || size > length )
            {
              pos = state.position;
              // Reserves room to grow to about 1025 values at the current bytes per value. For
              // example, 400 bytes for 100 values reserves 400*1025/100 = 4100 bytes. An empty
              // page reserves size*1024.
              length = Math.max( size, count > 0 ? (size * 1025) / count : size * 1024 );
              state.relocated = true;
            }

          file.write( ByteBuffer.wrap( data ), pos );
          data = null;
        }
      // Counted even when nothing is written, so later relocated pages start after this slot.
      state.position += length;
    }

    /**
     * get the values array.
     *
     * @param file current DB file
     * @return the values
     * @throws IOException IOException
     */
    int[] getValues( FileChannel file ) throws IOException
    {
      int[] arr = values;
      if( arr == null )
        {
          arr = loadValues( file );
        }
      return arr;
    }

    /**
     * @param set current IntDiskExtendedSet
     * @return the converted values
     */
    int[] getValues( IntDiskExtendedSet set )
    {
      // Refreshes the access time before a possible lazy load, so the page is not evicted while in
      // use.
      lastAccess = System.currentTimeMillis();
      int[] arr = values;
      if( arr == null )
        {
          try
            {
              arr = set.readWithChannel( file -> {
                return loadValues( file );
              } );
            }
          catch( Throwable e )
            {
              IndexSearchEngine.LOGGER.error( e );
              set.index.get().handleLoadError( e );
              // A failed load leaves the page empty in memory and records the error on the index,
              // so callers do not get an exception.
              values = arr = new int[0];
            }
        }
      return arr;
    }

    private int[] loadValues( FileChannel file ) throws IOException
    {
      try
        {
          file.position( pos );
          byte[] data = new byte[length];
          file.read( ByteBuffer.wrap( data ) );
          int[] arr = new Bon().fromBinary( data, int[].class );
          values = arr;
          // count is taken from the stored array, which was saved trimmed to count.
          count = arr.length;
          return arr;
        }
      catch( Exception e )
        {
          IndexSearchEngine.LOGGER.error( e + ": at pos: " + pos + " -> " + length + " file size: " + file.size() );
          throw e;
        }
    }

    /**
     * insert value into values array.
     *
     * @param id the value
     * @param set current IntDiskExtendedSet
     * @return true if value was added, false if the value is already in set.
     */
    boolean add( int id, IntDiskExtendedSet set )
    {
      int[] arr = getValues( set );
      int l = count;
      // Only the first count entries are valid. A negative result encodes the insertion point as
      // -(pos)-1.
      int pos = Arrays.binarySearch( arr, 0, l, id );
      if( pos < 0 )
        {
          pos = -pos - 1;
          int[] arr2;
          if( arr.length <= l )
            {
              // The array doubles when full, for example from 4 to 8 slots. Only the prefix before
              // the insertion point is copied here; the tail is copied by the shift below.
              arr2 = new int[l == 0 ? 1 : l * 2];
              System.arraycopy( arr, 0, arr2, 0, pos );
            }
          else
            {
              arr2 = arr;
            }
          if( l > pos )
            {
              System.arraycopy( arr, pos, arr2, pos + 1, l - pos );
            }
          arr2[pos] = id;
          values = arr2;
          count++;
          modified = true;

          // start must stay the page minimum, because findPageIndex searches pages by it.
          if( pos == 0 )
            {
              start = id;
            }
          return true;
        }
      return false;
    }

    /**
     * remove the value from values array.
     *
     * @param id the value
     * @param set current IntDiskExtendedSet
     * @return true if value was removed, false if the value was not in the set
     */
    private boolean remove( int id, IntDiskExtendedSet set )
    {
      int[] arr = getValues( set );
      int l = count;
      int pos = Arrays.binarySearch( arr, 0, l, id );
      if( pos >= 0 )
        {
          l = l - pos - 1;
          if( l > 0 )
            {
              // Shifts the tail left by one. The stale last slot lies beyond count, so it is
              // ignored.
              System.arraycopy( arr, pos + 1, arr, pos, l );
              // Not need to set the count, because this pages wil not grow without a split

              if( pos == 0 )
                {
                  start = arr[0];
                }
            }
          count--;
          modified = true;
          return true;
        }
      return false;
    }

    /**
     * If the value contains in this set.
     *
     * @param id the value
     * @param set current IntDiskExtendedSet
     * @return true if the value was found
     */
    boolean contains( int id, IntDiskExtendedSet set )
    {
      int[] arr = getValues( set );
      return Arrays.binarySearch( arr, 0, count, id ) >= 0;
    }

    /**
     * split the list into two parts.
     *
     * @return new created SetPage
     */
    @Nonnull
    SetPage split()
    {
      SetPage newPage = new SetPage();
      // The lower half stays and the upper half moves to the new page. For example, count 1025
      // keeps 512 entries here and moves 513 entries starting at values[512].
      int pos = count / 2;
      newPage.start = values[pos];
      newPage.count = count - pos;
      newPage.values = Arrays.copyOfRange( values, pos, pos + count );
      newPage.modified = true;
      count = pos;
      modified = true;

      return newPage;
    }
  }

  private static final SetPage[] EMPTY_PAGES = new SetPage[0];

  /**
   * The size of the class without the size of the pages.
   */
  private static final int BASE_SIZE = MemorySize.alignObjectSize( 24L );

  /**
   * The size of a {@link SetPage}.
   */
  private static final int PAGE_SIZE = MemorySize.alignObjectSize( 49L );

  private volatile SetPage[] pages;

  @Nonnull
  private final WeakReference<NodeStore<Integer>> index;

  private Integer fileId;

  IntDiskExtendedSet( @Nonnull WeakReference<NodeStore<Integer>> index )
  {
    this.index = index;
    this.pages = EMPTY_PAGES;
  }

  IntDiskExtendedSet( @Nonnull WeakReference<NodeStore<Integer>> index, int[] ids ) throws IOException
  {
    this.index = index;
    this.pages = new SetPage[]{new SetPage( ids )};
  }

  IntDiskExtendedSet( @Nonnull WeakReference<NodeStore<Integer>> index, @Nonnull Integer fileId )
  {
    this.index = index;
    this.fileId = fileId;
  }

  /**
   * Lazily loads the page index for sets opened by file id. Double-checked locking relies on pages
   * being volatile.
   */
  private @Nonnull SetPage[] ensurePages()
  {
    SetPage[] p = pages;
    if( p == null )
      {
        synchronized( this )
          {
            p = pages;
            if( p == null )
              {
                pages = p = readPages();
              }
          }
      }
    return p;
  }

  private @Nonnull SetPage[] readPages()
  {
    try
      {
        return readWithChannel( ( file ) -> {
          // The last 4 bytes of the file hold the offset of the page index, which runs up to those
          // 4 bytes.
          int indexStart = (int)file.size() - 4;
          file.position( indexStart );
          int dataStart = IOFunctions.readInt( file );
          file.position( dataStart );
          byte[] data = new byte[indexStart - dataStart];
          file.read( ByteBuffer.wrap( data ) );
          return new Bon().fromBinary( data, SetPage[].class );
        } );
      }
    catch( Throwable e )
      {
        IndexSearchEngine.LOGGER.error( e );
        index.get().handleLoadError( e );
        return EMPTY_PAGES;
      }
  }

  /**
   * access to the current fileId.
   *
   * @return current fileId.
   */
  Integer getFileId()
  {
    return fileId;
  }

  /**
   * read all values from current set.
   *
   * @return array of ids
   */
  int @Nonnull [] toArray()
  {
    SetPage[] p = ensurePages();
    int[] result = new int[size()];
    int len = 0;
    for( SetPage page : p )
      {
        int[] values = page.getValues( this );
        int count = page.count;
        System.arraycopy( values, 0, result, len, count );
        len += count;
      }
    return result;
  }

  /**
   * simple access to the current file of this IntDiskExtendedSet
   *
   * @param <T> return type
   * @param command to be executed
   * @return whatever the command returns.
   */
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input is used." )
  private <T> T readWithChannel( ChannelReader<T> command )
  {
    T ret;
    String name = index.get().fileNameFor( fileId );
    try( ThreadUtils.Semaphore semaphore = ThreadUtils.getSemaphore( name ) )
      {
        synchronized( semaphore )
          {
            try( FileChannel file = FileChannel.open( Paths.get( name ), StandardOpenOption.READ ) )
              {
                ret = command.read( file );
              }
            catch( Throwable e )
              {
                IndexSearchEngine.LOGGER.error( e + ": with file: " + name );
                throw ErrorCode.throwAny( e );
              }
          }
      }
    return ret;
  }

  /**
   * add an ID to the index.
   *
   * @param id the ID
   */
  public @Nonnull ChangeResult add3( @Nonnull Integer id )
  {
    int idInt = id;
    int pageIndex = findPageIndex( idInt );
    SetPage[] pages = this.pages;
    // A negative index occurs only when there are no pages yet.
    if( pageIndex < 0 )
      {
        this.pages = pages = new SetPage[]{new SetPage( idInt )};
      }
    else
      {
        SetPage page = pages[pageIndex];
        boolean added = page.add( idInt, this );
        if( !added )
          {
            return ChangeResult.NoChanges;
          }
        // Pages are kept at no more than 1024 values. The new upper page goes right after the old
        // one, so pages stay sorted by start.
        if( page.count > 1024 )
          {
            SetPage page2 = page.split();
            pages = IndexNode.insertInto( pages, pageIndex + 1, page2 );
            this.pages = pages;
          }
      }
    return computeChange();
  }

  /**
   * remove an ID from the index.
   *
   * @param id the ID
   */
  public @Nonnull ChangeResult remove3( @Nonnull Integer id )
  {
    int idInt = id;
    int pageIndex = findPageIndex( idInt );
    if( pageIndex >= 0 )
      {
        SetPage page = pages[pageIndex];
        boolean removed = page.remove( idInt, this );
        // TODO clean pages with size 0
        if( removed )
          {
            return computeChange();
          }
      }
    // value not found, so there is no change
    return ChangeResult.NoChanges;
  }

  @Override
  public boolean contains( @Nonnull Object id )
  {
    int idInt = (Integer)id;
    int pageIndex = findPageIndex( idInt );
    if( pageIndex >= 0 )
      {
        SetPage page = pages[pageIndex];
        return page.contains( idInt, this );
      }
    return false;
  }

  @Override
  public int size()
  {
    int count = 0;
    SetPage[] pages = this.ensurePages();
    for( SetPage page : pages )
      {
        count += page.count;
      }
    return count;
  }

  @Override
  public int memorySizeFor( int flags )
  {
    int size = BASE_SIZE;
    if( fileId != null )
      {
        size += MemorySize.getSizeOfClass( Integer.class );
      }
    SetPage[] pages = this.pages;
    if( pages == null )
      {
        return size;
      }
    int length = pages.length;
    size += MemorySize.arraySize( length, 4 ) + length * PAGE_SIZE;
    for( int i = 0; i < length; i++ )
      {
        SetPage page = pages[i];
        if( page.values != null )
          {
            size += MemorySize.arraySize( page.values.length, 4 );
          }
        if( page.data != null )
          {
            size += MemorySize.arraySize( page.data.length, 1 );
          }
      }
    return size;
  }

  private @Nonnull ChangeResult computeChange()
  {
    ChangeResult result;
    // With more than one page, the set needs its own file. Changed is returned when the file id is
    // first created, ChildChanged after that.
    if( ensurePages().length <= 1 )
      {
        result = ChangeResult.Changed;
      }
    else
      {
        result = ChangeResult.ChildChanged;
        if( fileId == null )
          {
            this.fileId = fileId = index.get().nextFileId();
            result = ChangeResult.Changed;
          }
        // now inform the store that we have changed.
        index.get().scheduleSave( fileId, this );
      }
    return result;
  }

  /**
   * Drops the values of pages that have not been read for 240000 ms (4 minutes), are already on
   * disk and are unmodified. A set with fewer than two pages keeps everything in memory.
   */
  private void evictStalePages()
  {
    SetPage[] pagesLocal = this.pages;
    if( pagesLocal == null )
      {
        return;
      }
    int length = pagesLocal.length;
    if( length < 2 )
      {
        return;
      }
    long time = System.currentTimeMillis();
    for( int i = 0; i < length; i++ )
      {
        SetPage page = pagesLocal[i];
        if( page.values != null )
          {
            if( time - page.lastAccess > 240000L
                && page.length > 0 )
              {
                if( !page.modified )
                  {
                    page.values = null;
                  }
              }
          }
      }
  }

  /**
   * save the IDs into a file.
   *
   * @param store the Bon serializer
   * @param fileName the desired fileName.
   * @throws IOException IOException
   */
  @Override
  @SuppressFBWarnings( value = "PATH_TRAVERSAL_IN", justification = "no user input is used." )
  public void save( Bon store, String fileName ) throws IOException
  {
    try( FileChannel file = FileChannel.open( Paths.get( fileName ), StandardOpenOption.READ, StandardOpenOption.WRITE,
                                              StandardOpenOption.CREATE ) )
      {
        SetPage[] pagesLocal = ensurePages();
        int l = pagesLocal.length;
        // first: assign each modified page a new file position and store the Bon value in data.
        boolean override = false;
        for( int i = 0; i < l; i++ )
          {
            SetPage p = pagesLocal[i];
            override = p.prepareSave( store, file, override );
          }

        // now write all data to the file
        FlushState flushState = new FlushState();
        for( int i = 0; i < l; i++ )
          {
            SetPage p = pagesLocal[i];
            p.flushSave( store, file, flushState );
          }

        // now write the page index and the start position of it
        long indexStart = flushState.position;
        file.position( indexStart );
        byte[] data = store.toBinary( pagesLocal );
        file.write( ByteBuffer.wrap( data ) );
        IOFunctions.writeInt( file, (int)indexStart );
        // Cuts off what is left of a longer earlier version of the file, so the start offset stays
        // in the last 4 bytes.
        file.truncate( indexStart + data.length + 4 );
      }
    evictStalePages();
  }

  private int findPageIndex( int id )
  {
    SetPage[] p = this.ensurePages();
    int start = 0;
    int end = p.length - 1;
    if( end < 0 )
      {
        return -1;
      }
    else if( p[end].start <= id )
      {
        return end;
      }
    end--;
    // binary search
    while( start <= end )
      {
        int i = (start + end) >>> 1;
        int midVal = p[i].start;
        int cmp = Integer.compare( midVal, id );
        if( cmp < 0 )
          {
            start = i + 1;
          }
        else if( cmp > 0 )
          {
            end = i - 1;
          }
        else
          {
            return i; // key found
          }
      }
    // Returns the page with the greatest start not above id. Ids below the first start map to page
    // 0. For example, with starts [10, 50, 90], id 60 gives 1 and id 5 gives 0.
    return start == 0 ? 0 : start - 1;
  }

  @Override
  public @Nonnull Iterator<Integer> iterator()
  {
    return new Iterator<Integer>()
      {
        // Iterates the page array as it was at creation; later splits are not seen.
        private SetPage[] pages = IntDiskExtendedSet.this.ensurePages();

        private int pageCount = pages.length;

        private int pageNr;

        private int[] values;

        private int valuesLen;

        private int valuesNr;

        private Integer next;

        @Override
        public boolean hasNext()
        {
          // next holds one value read ahead, so repeated hasNext calls do not skip values.
          if( next != null )
            {
              return true;
            }
          while( valuesNr >= valuesLen )
            {
              if( pageNr >= pageCount )
                {
                  return false;
                }
              SetPage page = pages[pageNr++];
              values = page.getValues( IntDiskExtendedSet.this );
              valuesLen = page.count;
              valuesNr = 0;
            }
          next = values[valuesNr++];
          return true;
        }

        @Override
        public Integer next()
        {
          if( hasNext() )
            {
              Integer ret = next;
              next = null;
              return ret;
            }
          throw new NoSuchElementException();
        }

      };
  }

  @Override
  public @Nonnull DataSeries<Integer> asSeries()
  {
    return new DataSeries<Integer>()
      {

        private SetPage[] pages = IntDiskExtendedSet.this.ensurePages();

        private int pageNr = pages.length - 1;

        private int[] values;

        private int valuesNr;

        @Override
        public Integer next()
        {
          while( valuesNr <= 0 )
            {
              if( pageNr < 0 )
                {
                  // null signals that the series is exhausted.
                  return null;
                }
              SetPage page = pages[pageNr--];
              values = page.getValues( IntDiskExtendedSet.this );
              valuesNr = page.count;
            }
          return values[--valuesNr];
        }

      };
  }

  @Override
  public @Nonnull ChangeResult delete( @Nonnull Object id )
  {
    return remove3( (Integer)id );
  }

  @Override
  public @Nonnull ChangeResult insert( @Nonnull Object id )
  {
    return add3( (Integer)id );
  }
}
