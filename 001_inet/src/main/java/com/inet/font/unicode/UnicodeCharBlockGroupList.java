/*
 * Holds a list of Unicode block group IDs, built either from bit masks or from the code points of
 * a string. contains, equals and hashCode all work on that list, so equality depends on the order
 * of IDs. Only the string factory sets the most frequent group; otherwise it stays 0.
 */
package com.inet.font.unicode;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * The class is a list of IDs of Unicode char block groups.
 */
@JsonData
public class UnicodeCharBlockGroupList implements IUnicodeRange {

  /**
   * Each int of the mask array covers this many consecutive group IDs.
   */
  private static final int INTERVAL_SIZE_BITS = 32;

  private List<Integer> blockGroupList;

  // the block group that occurs most often in the text this list was created from
  private int groupIDWithMaxFrequentOccurence;

  private UnicodeCharBlockGroupList() {
  }

  private UnicodeCharBlockGroupList( @Nonnull List<Integer> blockGroupList ) {
    this.blockGroupList = blockGroupList;
  }

  private void setGroupIdWithMaxFrequentOccurence( int frequentOccurence ) {
    this.groupIDWithMaxFrequentOccurence = frequentOccurence;
  }

  public int getGroupIdWithMaxFrequentOccurence() {
    return groupIDWithMaxFrequentOccurence;
  }

  public static @Nonnull UnicodeCharBlockGroupList getUnicodeCharBlockGroupList( int @Nonnull [] unicodeIntervals ) {
    List<Integer> mBlockGroupList = new ArrayList<>();

    int blockGroupID = 0;
    // Bit i of element k yields ID 32 * k + i; for {0x5, 0x1} the list is 0, 2, 32.
    for( int unicodeInterval = 0; unicodeInterval < unicodeIntervals.length; unicodeInterval++ ) {
      int intervals = unicodeIntervals[unicodeInterval];

      int groupIDInInterval = 0;
      while( intervals != 0 ) {
        if( (intervals & 1) == 1 ) {
          mBlockGroupList.add( blockGroupID + groupIDInInterval );
        }
        // The unsigned shift lets a mask with bit 31 set reach zero; a signed shift would keep it
        // negative and loop forever.
        intervals = intervals >>> 1;
        groupIDInInterval++;
      }
      blockGroupID += INTERVAL_SIZE_BITS;
    }
    return new UnicodeCharBlockGroupList( mBlockGroupList );
  }

  @Override
  public boolean contains( IUnicodeRange uBlock ) {

    if( uBlock instanceof UnicodeCharBlock ) {
      return blockGroupList.contains( ((UnicodeCharBlock)uBlock).getBlockGroupID() );
    } else if( uBlock instanceof UnicodeCharBlockGroupList ) {
      return blockGroupList.containsAll( ((UnicodeCharBlockGroupList)uBlock).blockGroupList );
    }

    return false;
  }

  public static UnicodeCharBlockGroupList getUnicodeCharBlockGroupList( String s ) {

    int[] blockCount = new int[128];
    int mostCommonBlockGroupID = 0;
    int highestCount = 0;
    List<Integer> blockGroupIDs = new ArrayList<>();

    int codePoint;
    int len = s.length();
    for( int i = 0; i < len; i++ ) {
      char ch = s.charAt( i );
      // A high surrogate that is not the last char is joined with the next char into one code
      // point and both are consumed; a trailing high surrogate stays its own code point.
      if( i < len - 1 && Character.isHighSurrogate( ch ) ) {
        i++;
        codePoint = Character.toCodePoint( ch, s.charAt( i ) );
      } else {
        codePoint = ch;
      }

      UnicodeCharBlock mUnicodeCharBlock = UnicodeCharBlock.getUnicodeBlock( codePoint );

      int blockGroupID = mUnicodeCharBlock.getBlockGroupID();
      // Only groups below the ID of RESERVED1 are recorded and counted; chars of other groups are
      // skipped.
      if( blockGroupID < UnicodeCharBlock.RESERVED1.getBlockGroupID() ) {
        if( !blockGroupIDs.contains( blockGroupID ) ) {
          blockGroupIDs.add( blockGroupID );
        }
        blockCount[blockGroupID]++;
      }
    }
    for( int i = 0; i < 128; i++ ) {
      // Strictly greater keeps the lowest ID on ties: counts of 4 for groups 3 and 5 give 3. With
      // no counted chars the result stays 0.
      if( blockCount[i] > highestCount ) {
        mostCommonBlockGroupID = i;
        highestCount = blockCount[i];
      }
    }
    UnicodeCharBlockGroupList mUnicodeCharBlockGroupList = new UnicodeCharBlockGroupList( blockGroupIDs );
    mUnicodeCharBlockGroupList.setGroupIdWithMaxFrequentOccurence( mostCommonBlockGroupID );
    return mUnicodeCharBlockGroupList;
  }

  /**
   * One block per code point, in text order and with repeats, unlike the group factory above,
   * which keeps each group once.
   */
  public static List<UnicodeCharBlock> getUnicodeCharBlocksWithDuplicates( String s ) {
    List<UnicodeCharBlock> blocks = new ArrayList<UnicodeCharBlock>();
    int codePoint;
    int len = s.length();
    for( int i = 0; i < len; i++ ) {
      char ch = s.charAt( i );
      if( i < len - 1 && Character.isHighSurrogate( ch ) ) {
        i++;
        codePoint = Character.toCodePoint( ch, s.charAt( i ) );
      } else {
        codePoint = ch;
      }

      blocks.add( UnicodeCharBlock.getUnicodeBlock( codePoint ) );
    }

    return blocks;
  }

  @Override
  public int hashCode() {
    return blockGroupList.hashCode();
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }

    if( !(obj instanceof UnicodeCharBlockGroupList) ) {
      return false;
    }

    return ((UnicodeCharBlockGroupList)obj).blockGroupList.equals( blockGroupList );
  }

  public List<Integer> getListOfUnicodeRanges() {
    return blockGroupList;
  }

  public void addID( int id ) {
    // Appends without a check for duplicates, which changes equals and hashCode.
    blockGroupList.add( id );
  }

}
