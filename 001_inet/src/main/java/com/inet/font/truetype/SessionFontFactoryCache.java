package com.inet.font.truetype;

import com.inet.cache.internal.HardDiskExternalDataWriterFactory;
import com.inet.cache.shutdown.ShutdownManager;
import com.inet.font.FontFamily;
import com.inet.font.cache.FontNameProcessor;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.thread.BaseRunnableSession;
import com.inet.thread.RunnableSession;
import com.inet.thread.SessionLocal;
import com.inet.thread.SessionLocator;

import java.awt.Font;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.zip.CRC32;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;

/**
 * Per-session registry of temporary font files, keyed by composite font name. One reference count
 * per file decides when the file is deleted.
 */
public class SessionFontFactoryCache
{
  /**
   * Composite font name to entry, one map per session.
   */
  private static final SessionLocal<Map<String, SessionFontEntry>> fontMapHolder = new SessionLocal<>();

  /**
   * Keys of fonts added in this session. Adding the same content again is skipped.
   */
  private static final SessionLocal<Set<TempFontKey>> sessionFonts = new SessionLocal<>();
  
  /**
   * Run before every lookup in getFontFace.
   */
  private static final SessionLocal<Runnable> registrationHook = new SessionLocal<>();

  /**
   * Allow to set a hook that will be called to register a new TempFont on demand
   * @param session the session where the hook is valid
   * @param onDemandRegistration the hook or null
   */
  public static void setOnDemandRegistration(@Nonnull BaseRunnableSession session, @Nullable Runnable onDemandRegistration) {
    // Passing null removes the hook for that session.
    session.setSessionValue(registrationHook, onDemandRegistration);
  }
  
  /**
   * Add a temporary font, which will use the character set defaults from its font file. Note, if you
   * want to use PDF character encoding values, @see addTempFont with 3 parameters
   * 
   * @param font the Font to be added to the environment
   * @param fontFile the content of the font file
   * @throws IOException if writing of temporary file failed.
   * @see addTempFont with 3 parameters
   */
  public static void addTempFont( Font font, byte[] fontFile ) throws IOException
  {
    addTempFont( font, fontFile, null );
  }

  /**
   * addTempFont to Session intended for removing it when Session is closed
   * 
   * @param font required for a check, if font already exists in Environment
   * @param fontFile the content of the font file, stored to a temporary file
   * @param fontCharMap the custom character mapping for the font, read / stored from PDF files to map char -> glyph
   */
  @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification = "No user input is used")
  public static void addTempFont( Font font, byte[] fontFile, Map<Character, char[]> fontCharMap ) throws IOException
  {

    // The constructor already records the current LogID as owner. Adding it again changes nothing,
    // since owners is a set.
    TempFontKey key = new TempFontKey( font, fontFile );
    // Without a session the font is not registered at all, only a warning is logged.
    if( !SessionLocator.exists() )
    {
      LogManager.getApplicationLogger().warn( "No Session was set for adding Temporory Font" );
      return;
    }
    key.addCurrentOwner();
    RunnableSession session = SessionLocator.getCurrent();
    // Lookup under the session lock. A font with the same length, CRC, name and family as one
    // already added in this session returns before any file is written.
    synchronized( session )
    {
      Set<TempFontKey> fontSet = sessionFonts.get();
      if( fontSet != null )
      {
        if( fontSet.contains( key ) )
        {
          return;
        }
      }
    }
    File tempDir = HardDiskExternalDataWriterFactory.getDefaultDir();
    // Each call writes a new temporary file, even for content already added in another session.
    File temp = File.createTempFile( "FontPool_S" + LogID.getID() + "_TTFont", ".ttf", tempDir );

    // write Font File to Harddisc
    try( OutputStream outputStream = new FileOutputStream( temp ) )
    {
      outputStream.write( fontFile );
    }
    if( LogManager.getApplicationLogger().isDebug() )
    {
      LogManager.getApplicationLogger().debug( session + ": Storing session font: " + font + " to " + temp );
    }

    // The file is also scheduled for deletion on shutdown, in case session cleanup never reaches
    // it.
    ShutdownManager.deleteOnShutdown( temp );
    // Registered with deleteOnSessionEnd true, so the file is released once the last entry using
    // it is removed.
    registerFontFile( temp, true, fontCharMap, key );
    // The key is recorded only after registration succeeded. If registration throws, a later call
    // retries the same font.
    synchronized( session )
    {
      Set<TempFontKey> fontSet = sessionFonts.get();
      if( fontSet == null )
      {
        fontSet = new HashSet<>();
        sessionFonts.set( fontSet );
      }
      fontSet.add( key );
    }
  }

  /**
   * Add a temporary font, which exists on a unique spot on the hard disc
   * 
   * @param fontPath Absolute path to a font file that shall be stored in Session
   * @param deleteOnSessionEnd it entry in Session environment shall be deleted on Session end, should be false,
   *          if file is managed by API
   */
  public static void addTempFont( File fontPath, boolean deleteOnSessionEnd )
  {
    // No key is given, so these entries count as unused and are removed at the first session
    // cleanup. The file is deleted then only if deleteOnSessionEnd is true.
    registerFontFile( fontPath, deleteOnSessionEnd, null, null );
  }

  /**
   * Register the font file of name and family to the environment
   * 
   * @param fontPath the file with TrueType font content on the hard disc
   * @param deleteOnSessionEnd delete the file or remove the registration of the font file if the Session ends
   * @param fontCharMap the map of character encodings used to store the new referenced glyphs of the font
   */
  private static void registerFontFile( File fontPath,
                                 boolean deleteOnSessionEnd,
                                 Map<Character, char[]> fontCharMap,
                                 TempFontKey key )
  {
    if( fontPath == null || fontPath.isDirectory() )
    {
      throw new IllegalArgumentException( "The font path of a session font must point to a font file." );
    }
    TrueTypeFontFactory[] faces = FontCollection.getFontFactories( fontPath.getAbsolutePath() );
    // A char map is applied only when the file holds a single face. A collection with several
    // faces is logged and keeps its own mappings.
    if( fontCharMap != null && faces != null )
    {
      if( faces.length > 1 )
      {
        LogManager.getApplicationLogger().error( "PDF CMap addition for font '" + fontPath.getName()
            + "' is ambiguous (maps to more than one font file) and will be ignored" );
      }
      else
      {
        faces[0].setCharMap( fontCharMap );
      }
    }
    registerFontFaces( faces, fontPath, deleteOnSessionEnd, key );
  }

  private static void registerFontFaces( TrueTypeFontFactory[] faces,
                                         File artificialFontPath,
                                         boolean deleteOnSessionEnd,
                                         TempFontKey key )
  {
    if( faces == null )
    {
      return;
    }
    // One reference is shared by every face and name from this file. Its count is the number of
    // map entries pointing at the file.
    TempFileRef tempFileRef = new TempFileRef( artificialFontPath );
    try
    {
      for( TrueTypeFontFactory f : faces )
      {
        // The set removes duplicates, so each distinct name of a face is registered once.
        Set<String> fontImpliedNames = new HashSet<>();
        String[] annotatedFontNames = f.getFontNames();
        if(annotatedFontNames == null || annotatedFontNames.length == 0) {
          LogManager.getApplicationLogger().error("Cannot add temporary font, it has no name");
          continue;
        }
        for( String name : annotatedFontNames )
        {
          // A name gets the face's style only if the face reports it as an alternate name.
          // Otherwise style 0 is used.
          fontImpliedNames.add( FontNameProcessor.getCompositeName( name, f.hasAlternateName( name )
              ? f.getStyle() : 0 ) );
        }
        FontFamily fontFamily = f.getFamily();
        if( fontFamily.getName() != null )
        {
          fontImpliedNames.add( FontNameProcessor.getCompositeName( fontFamily.getName(), f.getStyle() ) );
        }

        fontImpliedNames.forEach( name -> {
          registerFontName( tempFileRef, deleteOnSessionEnd, f, name, key );
        } );
      }
    }
    finally
    {
      // Runs even after an exception, and only after all acquisitions. If no name was registered,
      // the count is still 0 and the file is deleted at once.
      tempFileRef.markComplete();
    }
  }

  private static void registerFontName( TempFileRef tempFileRef,
                                        boolean deleteOnSessionEnd,
                                        TrueTypeFontFactory f,
                                        String key,
                                        TempFontKey tempFontKey )
  {
    // The iterators of a ConcurrentHashMap are weakly consistent, so a registration could be missed while the
    // session cleanup iterates the map. Synchronizing on the session prevents this.
    synchronized( SessionLocator.getCurrent() )
    {
      // Acquire before put, so the new entry holds its count before it becomes visible.
      tempFileRef.acquire();
      SessionFontEntry oldValue = getFontMap().put( key, new SessionFontEntry( f, tempFileRef, deleteOnSessionEnd, tempFontKey ) );
      // A replaced entry gives back its hold on its file only if that file is session-managed and
      // is a different reference from the new one.
      if( oldValue != null && oldValue.deleteOnSessionEnd && !tempFileRef.equals( oldValue.tempFile ) )
      {
        oldValue.tempFile.release();
      }
    }
  }

  /**
   * get the map containing the Session Fonts
   * 
   * @return map of Session Fonts
   */
  protected static Map<String, SessionFontEntry> getFontMap()
  {
    Map<String, SessionFontEntry> fontMap = fontMapHolder.get();
    if( fontMap == null )
    {
      // A ConcurrentHashMap, so getFontFace can read it without taking the session lock.
      fontMap = new ConcurrentHashMap<>();
      fontMapHolder.set( fontMap );
    }
    return fontMap;
  }

  /**
   * get fontFace implementation for given name
   * 
   * @param name of requested font
   * @return font face if name points to cached Session Font, null otherwise
   */
  static TrueTypeFontFactory getFontFace( String name )
  {
    // The hook runs before each lookup so it can register fonts on demand before the map is read.
    Runnable runnable = registrationHook.get();
    if(runnable != null) {
      runnable.run();
    }
    // Reads the holder directly, so a lookup never creates a map. With no map the result is null.
    Map<String, SessionFontEntry> fontMap = fontMapHolder.get();
    if( fontMap != null )
    {
      SessionFontEntry sessionFontEntry = fontMap.get( name );
      return sessionFontEntry != null ? sessionFontEntry.fontFace : null;
    }
    return null;
  }

  /**
   * Prepare the cache for the current session for later cleanup.
   */
  public static void startForCurrentSession()
  {
    // Creates both session containers ahead of time so cleanup finds them.
    getFontMap();
    if( sessionFonts.get() == null )
    {
      sessionFonts.set( new HashSet<TempFontKey>() );
    }
  }

  /**
   * Called when a Session ends, should cleanup entries based on deleteOnSessionEnd flag
   */
  public static void cleanupForCurrentSession()
  {
    // Same lock as registerFontName, so no registration can slip past the iteration below.
    synchronized( SessionLocator.getCurrent() )
    {
      Set<TempFontKey> fontSet = sessionFonts.get();
      if( fontSet != null )
      {
        // Drops the current LogID from every key added in this session. A key left with no owners
        // leaves the set.
        for( Iterator<TempFontKey> iterator = fontSet.iterator(); iterator.hasNext(); )
        {
          TempFontKey key = iterator.next();
          key.removeCurrentOwner();
          if( key.hasNoOwners() )
          {
            iterator.remove();
          }
        }
      }
      List<String> removedFonts = new ArrayList<>();
      for (Iterator<Map.Entry<String, SessionFontEntry>> iterator = getFontMap().entrySet().iterator(); iterator.hasNext();)
      {
        Map.Entry<String, SessionFontEntry> entry = iterator.next();
        SessionFontEntry sessionEntry = entry.getValue();
        // Removing the owner again has no effect if the key was already handled above, because
        // removal from a set is idempotent.
        sessionEntry.releaseSession(  );
        // An entry is removed when its key has no owners or it has no key. The file is released
        // only for delete-on-session-end entries.
        if (sessionEntry.isUnused()) {
          sessionEntry.releaseFile();
          removedFonts.add( entry.getKey() );
          iterator.remove();
        }
      }
      if( LogManager.getApplicationLogger().isDebug() && !removedFonts.isEmpty() )
      {
        String list = removedFonts.stream().collect( Collectors.joining( "," ) );
        LogManager.getApplicationLogger().debug( SessionLocator.getCurrent() + ": Clearing session fonts: " + list );
      }
    }
  }


  /**
   * Binds one registered name to its face, its shared file reference and its key.
   */
  private static class SessionFontEntry
  {
    private TrueTypeFontFactory fontFace;

    private TempFileRef tempFile;

    private boolean deleteOnSessionEnd;

    private TempFontKey key;

    public SessionFontEntry( TrueTypeFontFactory fontFace, TempFileRef tempFile, boolean tempFileShouldBeRemoved, TempFontKey key )
    {
      this.fontFace = fontFace;
      this.tempFile = tempFile;
      this.deleteOnSessionEnd = tempFileShouldBeRemoved;
      this.key = key;
    }

    public synchronized void releaseSession()
    {
      if (key != null)
      {
        key.removeCurrentOwner();
      }
    }

    /**
     * An entry without a key is always unused.
     */
    public boolean isUnused()
    {
      return key == null || key.hasNoOwners();
    }

    /**
     * A file not marked for deletion is left for its owner to manage.
     */
    private void releaseFile()
    {
      if ( deleteOnSessionEnd ){
          tempFile.release();
      }
    }
  }

  /**
   * Identifies font content by length, CRC32, name and family. Owners are left out of equals and
   * hashCode, so changing owners never moves a key within a HashSet.
   */
  private static class TempFontKey {
    private long crc;
    private int length;
    private String name;
    private String family;
    private int hash;
    private Set<String> owners = new HashSet<>();

    public TempFontKey(Font font, byte[] fontFile)
    {
      this.length = fontFile.length;
      CRC32 crc = new CRC32();
      // Only the first 2048 bytes are checksummed. Two 10000-byte files with the same name and
      // family that differ only after byte 2047 compare equal.
      crc.update( fontFile, 0, Math.min( 2048, fontFile.length ) );
      this.crc = crc.getValue();
      this.name = font.getName();
      this.family = font.getFamily();
      // Built from the same fields as equals, so equal keys get equal hashes.
      this.hash = this.length + (int) this.crc + name.hashCode() + family.hashCode();
      this.owners.add( LogID.getID() );
    }

    public synchronized void addCurrentOwner() {
      owners.add( LogID.getID() );
    }
    
    public synchronized void removeCurrentOwner() {
      owners.remove( LogID.getID() );
    }
    
    public boolean hasNoOwners() {
      return owners.isEmpty();
    }

    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof TempFontKey) )
      {
        return false;
      }
      TempFontKey other = (TempFontKey)obj;
      return length == other.length && crc == other.crc && name.equals( other.name )
          && family.equals( other.family );
    }
    
    @Override
    public int hashCode()
    {
      return hash;
    }
  }

  /**
   * Reference count for one temporary file. The file is deleted when the count is 0 or less, but
   * only after markComplete. Integer.MIN_VALUE marks a deleted file.
   */
  private static class TempFileRef
  {
    private File file;
    
    private boolean initialized = false;
    
    private int refCount = 0;
    
    public TempFileRef( File file )
    {
      this.file = file;
    }
    
    public void acquire() {
      // Using a reference after its file was deleted fails.
      if (refCount == Integer.MIN_VALUE) {
        throw new IllegalStateException("Cannot use an already deleted temporary font file! (" + file.getName() + ")");
      }
      // All acquisitions must happen before markComplete, so a file's set of users is fixed once
      // registration ends.
      if (initialized) {
        throw new IllegalStateException("Cannot modify an already initialized font referencing! (" + file.getName() + ")");
      }
      refCount++;
    }
    
    public void release() {
      refCount--;
      deleteIfUnused();
    }
    
    public void markComplete() {
      initialized = true;
      deleteIfUnused();
    }

    private void deleteIfUnused()
    {
      // Before markComplete the count may reach 0 without deleting the file. Example: acquire
      // twice (2), markComplete, release twice (0), and only then is the file deleted.
      if (refCount <= 0 && initialized) {
        ShutdownManager.delete( file );
        refCount = Integer.MIN_VALUE;
      }
    }
    
    @Override
    public boolean equals( Object obj )
    {
      if( !(obj instanceof TempFileRef) )
      {
        return false;
      }
      TempFileRef other = (TempFileRef)obj;
      return file.equals( other.file );
    }
  }
}
