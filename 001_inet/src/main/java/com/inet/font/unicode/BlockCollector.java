/*
 * Walks the block group IDs of a UnicodeCharBlockGroupList and appends the UnicodeCharBlock
 * entries of each group to a caller's list. collectBlocks hands the stored filter to
 * addGroupBlocks only for groups that hasNonPlane0Block reports as holding a non-plane-0 block, so
 * the blocks of all other groups are added unfiltered. Blocks of a group are looked up by index
 * through getUniqueBlockID, from 0 up to UnicodeCharBlock.SIZE.
 */
package com.inet.font.unicode;

import java.util.List;

import javax.annotation.Nonnull;

public class BlockCollector {

  private BlockFilter filter;

  public BlockCollector( UnicodeCharBlockGroupList unicodeCharBlockGroupList, BlockFilter filter ) {
    this.filter = filter;
  }

  public void collectBlocks( UnicodeCharBlockGroupList unicodeCharBlockGroupList,
      final @Nonnull List<UnicodeCharBlock> unicodeCharBlocks ) {
    List<Integer> blockGroupList = unicodeCharBlockGroupList.getListOfUnicodeRanges();
    for( int i = 0; i < blockGroupList.size(); i++ ) {
      Integer blockGroupID = blockGroupList.get( i );
      // A null entry ends the walk, so group IDs after it are never collected.
      if( blockGroupID == null ) {
        break;
      }
      int intBlockGroupID = blockGroupID;
      BlockFilter blockFilter = null;
      if( hasNonPlane0Block( intBlockGroupID ) ) {
        blockFilter = filter;
      }
      addGroupBlocks( intBlockGroupID, unicodeCharBlocks, blockFilter );
    }
  }

  public static boolean hasNonPlane0Block( int blockGroupID ) {
    // char block loop
    for( int i = 0; i < UnicodeCharBlock.SIZE; i++ ) {
      UnicodeCharBlock mUnicodeCharBlock = UnicodeCharBlock
          .getUnicodeCharBlock( UnicodeCharBlock.getUniqueBlockID( blockGroupID, i ) );

      // char block exists?
      if( mUnicodeCharBlock == null ) {
        // The first missing index ends the group, so only blocks before it are checked; a group
        // with no blocks yields false.
        return false;
      }
      if( mUnicodeCharBlock.isNonPlane0Block() ) {
        return true;
      }
    }
    return false;
  }

  public void addGroupBlocks( int blockGroupID, final @Nonnull List<UnicodeCharBlock> unicodeCharBlocks,
      BlockFilter filter ) {

    // char block loop
    for( int i = 0; i < UnicodeCharBlock.SIZE; i++ ) {
      UnicodeCharBlock mUnicodeCharBlock = UnicodeCharBlock
          .getUnicodeCharBlock( UnicodeCharBlock.getUniqueBlockID( blockGroupID, i ) );

      // char block exists?
      if( mUnicodeCharBlock == null ) {
        // Same end-of-group rule as in hasNonPlane0Block: blocks after a missing index are not
        // added.
        break;
      }
      // no filter: take every block
      if( filter == null ) {
        unicodeCharBlocks.add( mUnicodeCharBlock );
        continue;
      }
      // A filter that is present but not configured keeps only plane-0 blocks and drops every
      // non-plane-0 block.
      if( !filter.isConfigured() ) {
        if( !mUnicodeCharBlock.isNonPlane0Block() ) {
          unicodeCharBlocks.add( mUnicodeCharBlock );
        }
        continue;
      }
      if( filter.acceptBlock( mUnicodeCharBlock ) ) {
        unicodeCharBlocks.add( mUnicodeCharBlock );
      }
    }
  }

}
