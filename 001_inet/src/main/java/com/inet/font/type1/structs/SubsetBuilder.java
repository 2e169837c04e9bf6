/*
 * Drives the subsetting of a CFF font's charstrings and subroutines for a set of selected
 * characters. subsetCharStrings builds the selected-char list from flags and adds chars reached
 * through seac. It then either caches local subroutine subsets (moderate) or rewrites each
 * charstring (strong). buildGlobalSubrs and writeCharStrings then emit INDEX structures that copy
 * used entries. The top dict comes from the font, and the local index and counts are fetched
 * lazily and cached in fields.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.GlyphMapper;
import com.inet.font.type1.SubFontOptions;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds subset of global subroutines, character strings, local subroutines,font dict, FD select, global subroutines and private dict
 */
public class SubsetBuilder {
  private Type1CFont       font;

  /**
   * The value -1 marks a count not yet computed; each count is cached after its first computation.
   */
  private int              globalCount = -1;
  private int              usedCount   = -1;

  private LocalSubroutineIndex  localSubrs;

  private LocalSubroutineIndex  globalSubrs;
  private List<Character>  selectedChars;

  SubsetBuilder( Type1CFont font, LocalSubroutineIndex globalSubrs ) {
    this.font = font;
    this.globalSubrs = globalSubrs;

  }

  static SubsetBuilder create( Type1CFont cff, LocalSubroutineIndex globalSubrs, boolean containsSeacTag ) {

    SubsetBuilder builder;
    if( containsSeacTag ) {
      builder = new SeacSubsetBuilder( cff, globalSubrs );
    } else {
      builder = new SubsetBuilder( cff, globalSubrs );
    }
    return builder;
  }

  /**
   * @return the subset of the global subroutine index
   * @throws EOFException
   */
  MemoryStream buildGlobalSubrs() throws EOFException {
    MemoryStream out = new MemoryStream();

    if( globalSubrs == null ) {
      throw new IllegalStateException( "global subroutine index is not defined" );
    }

    // The entry count is unchanged: used entries keep their bytes, and the others shrink to one
    // 0xA3 byte, so subroutine numbers inside charstrings keep their meaning. For example, flags
    // {true,false,true} with sizes 5 and 7 give offsets 1, 6, 7 and 14. The used flags must
    // already be marked.
    int count = globalSubrs.getIndexCount();
    out.writeShort( count );
    if( count != 0 ) {
      int offSize = globalSubrs.getOffSize();
      out.write( offSize );
      out.writeInt( 1, offSize );

      DataBuffer2 input = globalSubrs.getInput();
      MemoryStream entries = new MemoryStream();
      for( int i = 0; i < count; i++ ) {
        if( globalSubrs.getUsedFlags()[i] ) {
          Span range = globalSubrs.getEntryRange( i );
          entries.write( input.getBuffer(), range.getStart(), range.getLength() );
        } else {
          entries.writeByte( (byte) 0xA3 ); // placeholder for an unused entry
        }
        out.writeInt( entries.size() + 1, offSize );
      }

      entries.writeTo( out );
    }
    return out;
  }

  /**
   * set subset data to output stream
   *
   * @param charStrings used chars
   * @throws EOFException
   */
  void subsetCharStrings( boolean[] charStrings ) throws EOFException {

    this.selectedChars = new ArrayList<Character>();

    // Each index into the flag array becomes a char value, so the flag position and the char id
    // are the same number.
    for( char i = 0; i < charStrings.length; i++ ) {
      if( charStrings[i] ) {
        selectedChars.add( Character.valueOf( i ) );
      }
    }

    // Chars reached through seac are added before subroutine handling, so their charstrings and
    // subroutines are covered too.
    collectSeacChars( selectedChars );

    // Moderate mode keeps the charstrings and caches subroutine subsets, and strong mode rewrites
    // them; any other strength throws.
    if( SubFontOptions.isModerateCompressionStrength() ) {
      writeSubrs( new SubroutineProvider[] { getTopDict() } );
    } else if( SubFontOptions.isStrongCompressionStrength() ) {
      subsetStrong( selectedChars );
    } else {
      throw new UnsupportedOperationException( "compress" );
    }

  }

  /**
   * @param providers providers of the local subroutines to write
   * @throws EOFException
   */
  void writeSubrs( SubroutineProvider[] providers ) throws EOFException {

    for( SubroutineProvider provider : providers ) {

      LocalSubroutineIndex subrs = provider.getLocalSubrs();

      // Providers with no local index, or an empty one, are skipped; their cached stream stays
      // null, and the writers treat that as nothing to copy.
      if( subrs != null && subrs.getIndexCount() != 0 ) {
        subrs.writeSubsetIndex();
      }
    }
  }

  /**
   * Create strong subset of CharStrings and subroutines. Rewrite CharStrings as
   * well as a local and global subroutine.
   *
   * @param charset
   * @throws EOFException
   */
  void subsetStrong( List<Character> charset ) throws EOFException {

    CffIndex charStrings = getTopDict().getCharStrings();
    LocalSubroutineIndex globalSubrs = getGlobalSubrs();

    CharStringProcessor charstringProcessor = new CharStringProcessor();

    int charsetSize = charset.size();
    // Each selected char is rewritten against the global and local indexes and checked by
    // validateEntry. The processor is reset between chars so no state carries into the next one.
    for( int i = 0; i < charsetSize; i++ ) {

      char sourceCharIdOrGlyphId = charset.get( i );

      LocalSubroutineIndex localSubrs = getLocalSubrsAt( i );

      MemoryStream newCharStr = charstringProcessor.rewriteCharString( charStrings, sourceCharIdOrGlyphId, globalSubrs, localSubrs );

      charStrings.validateEntry( newCharStr, 0 );
      charstringProcessor.reset();
    }

  }

  /**
   * Collect char string only used by <tt>seac</tt> command.
   *
   * @param charsets
   * @throws EOFException
   */
  void collectSeacChars( List<Character> charsets ) throws EOFException {

    CffIndex charStrings = getTopDict().getCharStrings();

    @SuppressWarnings( "unchecked" ) Set<Character> additionalCharset = null;

    // The end is fixed before anything is appended, so the first pass scans only the original
    // chars.
    char end = (char) charsets.size();
    CharStringProcessor charstringProcessor = new CharStringProcessor();

    for( char i = 0; i < end; i++ ) {
      LocalSubroutineIndex localSubrs = getLocalSubrsAt( i );
      List<Character> seacChars = charstringProcessor.collectSeacChars( charStrings, charsets.get( i ), globalSubrs, localSubrs );
      if( seacChars != null ) {
        if( additionalCharset == null ) {
          additionalCharset = new HashSet<Character>();
        }
        additionalCharset.addAll( seacChars );
      }
      charstringProcessor.reset();
    }

    if( additionalCharset != null ) {

      for( Character seacChar : additionalCharset ) {

        // Each seac component is mapped through GlyphMapper and looked up in the font's glyph
        // table. Only ids not yet present are appended, which keeps the list free of duplicates.
        char mappedCharOrGlyphIndex = GlyphMapper.mapChar( seacChar );
        char sidInSet = font.getType1Font().getTTFont().getGlyph( mappedCharOrGlyphIndex );

        if( !charsets.contains( sidInSet ) ) {
          charsets.add( sidInSet );
        }
      }

      // recollect chars used by seac
      int newLength = charsets.size();
      // The appended chars are run through the processor too, but the lists it returns are not
      // merged, so only one level of components is added.
      for( char i = end; i < newLength; i++ ) {
        LocalSubroutineIndex localSubrs = getLocalSubrsAt( i );
        charstringProcessor.collectSeacChars( charStrings, charsets.get( i ), globalSubrs, localSubrs );
        charstringProcessor.reset();
      }

      // The warning is recorded once per call, and only when at least one seac component was
      // found.
      font.getType1Font().addWarning( "Depricated method is used: 'seac'. This can cause problems for display characters" );
    }

  }

  TopDict getTopDict() {

    return font.getTopDict();
  }

  int getGlobalCount() throws EOFException {
    if( globalCount == -1 ) {
      TopDict topDict = font.getTopDict();
      globalCount = topDict.getCharStrings().getIndexCount();
    }
    return globalCount;
  }

  int countUsed( boolean[] used ) throws EOFException {
    // The count comes from the first call's array; later calls return it whatever array they pass.
    if( usedCount == -1 ) {
      int count = 0;
      for( int j = 0; j < used.length; j++ ) {
        if( used[j] ) {
          count++;
        }
      }
      usedCount = count;
    }
    return usedCount;
  }

  void writeCharStrings( MemoryStream out, boolean[] used ) throws EOFException {

    // good for moderate compression
    CffIndex index = getTopDict().getCharStrings();

    // The count matches the used flags, and entries follow ascending glyph order with 1-based
    // offsets. Any mode other than moderate throws as soon as a used entry is reached.
    out.writeShort( countUsed( used ) );
    int offSize = index.getOffSize();
    out.write( offSize );
    int entryOffset = 1;
    out.writeInt( entryOffset, offSize );
    MemoryStream newIndex = new MemoryStream();
    for( int iIndexNumber = 0; iIndexNumber < used.length; iIndexNumber++ ) {
      if( used[iIndexNumber] ) {

        Span range = index.getEntryRange( iIndexNumber );

        if( SubFontOptions.isModerateCompressionStrength() ) {
          newIndex.write( index.getInput().getBuffer(), range.getStart(), range.getLength() );
        } else {
          throw new UnsupportedOperationException( "invalid compression type" );
        }

        out.writeInt( newIndex.size() + 1, offSize );
      }
    }
    newIndex.writeTo( out );
  }

  LocalSubroutineIndex getGlobalSubrs() {
    return globalSubrs;
  }

  /**
   * Every letterId yields the same top-dict local index, which is fetched on the first call and
   * then reused.
   */
  LocalSubroutineIndex getLocalSubrsAt( int letterId ) throws EOFException {
    if( localSubrs == null ) {
      localSubrs = getTopDict().getLocalSubrs();
    }
    return localSubrs;
  }

  Glyph[] getGlyphs() {
    return null;
  }

  void writeCharStringIndex( MemoryStream out ) throws EOFException {

    CffIndex charStrings = getTopDict().getCharStrings();

    charStrings.writeIndex( out );

  }

  /**
   * Returning true makes TopDict.writeFonts take the single-FD path for fonts that have no
   * FDArray.
   */
  boolean useSingleFd() {
    return true;
  }

  Type1CFont getFont() {
    return font;
  }

  List<Character> getSelectedChars() {
    return selectedChars;
  }
}
