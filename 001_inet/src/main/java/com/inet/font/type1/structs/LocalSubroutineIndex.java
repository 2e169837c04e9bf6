package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Local subroutine index
 */
public class LocalSubroutineIndex extends CffIndex {

  /**
   * -1 means "not computed yet" for both fields. Once subFontCount is set, it fixes the bias used
   * by toRelativeId and toAbsoluteId.
   */
  private int bias = -1;
  private int subFontCount = -1;

  private Map<Integer, SubroutineEntry> entries = new LinkedHashMap<>();

  /**
   * Field initializers run after the super constructor, so getCount() already sees the parsed
   * index. There is one flag per source entry.
   */
  private boolean[] usedFlags = new boolean[getCount()];
  private MemoryStream cachedStream;

  LocalSubroutineIndex( int offset, int length, DataBuffer2 input ) throws EOFException {
    super( offset, length, input );
  }

  /*
   * The bias depends on the count of entries in the index:
   *
   * bias = 107 if count < 1240, bias = 1131 if count < 33900, bias = 32768 else
   *
   * @return bias
   */
  @Override
  int getBias() throws EOFException {
    if( bias == -1 ) {
      bias = computeBias( getIndexCount() );
    }
    return bias;
  }

  /**
   * This is the Type 2 charstring bias. With 500 entries the bias is 107, so callsubr operand -107
   * names entry 0. With 2000 entries it is 1131, and with 40000 it is 32768.
   */
  private int computeBias( int count ) {
    int bias;
    if( count < 1240 ) {
      bias = 107;
    } else if( count < 33900 ) {
      bias = 1131;
    } else {
      bias = 32768;
    }
    return bias;
  }

  void markSlotUsed( int slotId ) {
    getUsedFlags()[slotId] = true;
  }

  /**
   * An id gets the next sequential number when first seen. A repeated id keeps its first number,
   * so ids 300, 12, 300 become 0 and 1.
   */
  void addSubroutine( int biasedIdInFont ) {
    if( !entries.containsKey( biasedIdInFont ) ) {
      entries.put( biasedIdInFont, new SubroutineEntry( entries.size() ) );
    }
  }

  @Override
  boolean isUsed( int idInSubCFF ) {
    if( entries != null ) {
      return entries.get( idInSubCFF ).isUsed();
    }
    throw new IllegalStateException( "subroutine id not found " + idInSubCFF );
  }

  void markSubroutineUsed( int fontGlobalEntryId ) {
    if( entries != null ) {
      entries.get( fontGlobalEntryId ).markUsed();
    }
  }

  /**
   * Convert absolute entry ID to the relative one.
   *
   * @param biasedIdInFont id is font index
   * @return relative id. Subtract the computed bias
   */
  int toRelativeId( int biasedIdInFont ) throws EOFException {
    // The id must have been added through addSubroutine. The first call fixes subFontCount to the
    // entries seen so far, and later additions do not change the bias. Example: with 3 entries,
    // entry 2 gives 2 - 107 = -105.
    SubroutineEntry entry = entries.get( biasedIdInFont );
    if( entry == null ) {
      LogManager.getApplicationLogger().error( "biased Id In Font is null"+biasedIdInFont);
    }
    int entryIdInSub = entry.getId();
    if( subFontCount == -1 ) {
      if( entries == null ) {
        throw new IllegalStateException( "sub font count is not set" );
      }
      subFontCount = entries.size();
      if( subFontCount == -1 ) {
        throw new IllegalStateException( "count in subroutine index for sub font is not set" );
      }
    }
    return entryIdInSub - computeBias( subFontCount );
  }

  /**
   * This is the inverse of toRelativeId: -105 + 107 = 2.
   */
  private int toAbsoluteId( int idInSubCFF ) {
    if( subFontCount == -1 ) {
      throw new IllegalStateException( "sub font count is not set" );
    }
    return idInSubCFF + computeBias( subFontCount );
  }

  /**
   * Write a subset with only those local subroutines used by charstrings. In
   * other words, if an entry is marked as used in this index, we add it. If not,
   * we add a one-byte placeholder to keep the biased indexes intact.
   */
  void writeSubsetIndex() throws EOFException {

    MemoryStream out = new MemoryStream();
    // The stream is cached before it is filled. FontDictIndex copies it later, so this method must
    // run first.
    cachedStream = out;

    // Unless toRelativeId already fixed it, the number of used slots decides the bias.
    if( subFontCount == -1 ) {
      subFontCount = 0;
      for( int i = 0; i < getUsedFlags().length; i++ ) {
        if( getUsedFlags()[i] ) {
          subFontCount++;
        }
      }
    }

    if( SubFontOptions.isModerateCompressionStrength() ) {
      int indexCount = getIndexCount();
      // The count is kept and unused entries become one-byte placeholders. That way, biased
      // subroutine numbers in the charstrings still point to the same entries.
      out.writeShort( indexCount );
      if( indexCount != 0 ) {
        out.write( getOffSize() );
        out.writeInt( 1, getOffSize() );

        byte[] dataBuffer = getInput().getBuffer();
        MemoryStream entries = new MemoryStream();

        for( int i = 0; i < indexCount; i++ ) {
          if( getUsedFlags()[i] ) {
            Span range = getEntryRange( i );
            entries.write( dataBuffer, range.getStart(), range.getLength() );
          } else {
            entries.write( (byte) 0xA3 ); // placeholder for an unused entry
          }
          // Offsets are 1-based: an entry of 5 bytes followed by a placeholder gives 1, 6, 7.
          out.writeInt( entries.size() + 1, getOffSize() );
        }
        entries.writeTo( out );
      }
    } else {
      throw new UnsupportedOperationException( "moderate compress is permitted here only" );
    }
  }

  @Override
  void validateEntry( MemoryStream newEntry, int newBiased ) {
    super.validateEntry( newEntry, newBiased );
    if( newEntry != null ) {
      // Rewritten entries must arrive in id order, because the absolute id has to equal the last
      // entry position.
      int absIdInSub = toAbsoluteId( newBiased );
      if( absIdInSub != getEntriesCount() - 1 ) {
        throw new IllegalStateException( "entriesCount=" + getEntriesCount() + "; absIdInSub=" + absIdInSub + "; newBiased=" + newBiased );
      }
    }
  }

  boolean[] getUsedFlags() {
    return usedFlags;
  }

  /**
   * subroutine entries is used before caching the stream. so use stream just at writing
   *
   * @return the cachedStream
   */
  MemoryStream getCachedStream() {
    return cachedStream;
  }
}
