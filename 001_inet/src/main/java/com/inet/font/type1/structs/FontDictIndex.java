/*
 * Reads and rewrites the font DICT INDEX of a CID-keyed CFF font. create sizes the index at an
 * offset, and createGlyphs turns the selected entries into Glyph objects. writeFDArray writes an
 * INDEX of the builder's Glyph entries, then every private dict, then every local subroutine set.
 * It patches the Private and Subrs operands inside bytes already written, once their final offsets
 * are known. writePrivateDict covers the one-dict case: it writes a one-entry INDEX holding only a
 * Private operator, followed by that dict and its subroutines.
 */
package com.inet.font.type1.structs;

import com.inet.font.type1.SubFontOptions;
import com.inet.shared.utils.MemoryStream;

import java.io.EOFException;

/**
 * Font DICT index (FDArray)
 */
public class FontDictIndex extends CffIndex2 {

  /**
   * create object from given input reader
   *
   * @param baseOffset starting position in the buffer
   * @param initPos length of the index
   * @param src data buffer
   * @throws EOFException
   */
  private FontDictIndex( int baseOffset, int initPos, DataBuffer2 src ) throws EOFException {
    super( baseOffset, initPos, src );
  }

  static FontDictIndex create( int initPos, DataBuffer2 input ) throws EOFException {
    int nextOffset = CffIndex2.readIndexLength( initPos, input );

    return new FontDictIndex( initPos, nextOffset, input );
  }

  /**
   * The true flags are counted first to size the array, and then only the first getCount() flags
   * are walked, so selectedGlyphs needs at least that many elements. Results keep index order, and
   * each Glyph remembers its original index: flags {true,false,true} give two Glyphs with
   * sourceIndex 0 and 2.
   */
  Glyph[] createGlyphs( boolean[] selectedGlyphs ) throws EOFException {

    DataBuffer2 input = getInput();
    int count = getCount();
    int selectId = 0;

    int iSize = 0;
    for( boolean selected : selectedGlyphs ) {
      if( selected ) {
        iSize++;
      }
    }
    Glyph[] newPList = new Glyph[iSize];
    int glyphPos = 0;
    for( selectId = 0; selectId < count; selectId++ ) {
      if( selectedGlyphs[selectId] ) {
        Span range = getEntryRange( selectId );
        int startRange = range.getStart();
        int length = range.getLength();
        Glyph pDiOld = new Glyph( startRange, length, input );
        pDiOld.sourceIndex = selectId;
        newPList[glyphPos] = pDiOld;
        glyphPos++;
      }
    }
    return newPList;
  }

  /**
   *
   * @param out output stream
   * @param usedFds
   * @param offSizeCharString1
   * @param subsetBuilder
   * @throws EOFException
   */
  void writeFDArray( MemoryStream out, boolean[] usedFds, int offSizeCharString1, SubsetBuilder subsetBuilder ) throws EOFException {

    int offSize = getOffSize();

    // INDEX offsets are 1-based, so the first entry starts at 1 and each later one at the size of
    // the data written so far plus 1.
    int dataoffset = 1;

    MemoryStream dataOut = new MemoryStream();

    Glyph[] allDiAbsolute = subsetBuilder.getGlyphs();
    int countUsedDict = allDiAbsolute.length;

    // write count
    out.writeShort( countUsedDict );

    // write offset size
    out.write( offSize );

    // write entries
    for( int i = 0; i < countUsedDict; i++ ) {
      Glyph diAbsolute = allDiAbsolute[i];
      // Each offset is written before its entry's data, so the table holds start positions; the
      // fencepost after the loop marks the end of the last entry.
      out.writeInt( dataoffset, offSize );
      diAbsolute.write( dataOut );
      dataoffset = dataOut.size() + 1;
    }
    // Fenceposts
    out.writeInt( dataoffset, offSize );

    // This is the absolute position in out where the copied dict data begins; adding a Glyph's
    // private-operator offset to it finds that dict's Private operator for overwriting.
    int offsetIndexEntrySize = out.size();
    dataOut.writeTo( out );

    for( Glyph pAbsolute : allDiAbsolute ) {
      PrivateDict pDictAbsolutePrivdict = pAbsolute.getPrivateDict();
      // Private dicts are written only after all font dicts, so each dict's start and length are
      // known when operator 18 is encoded with offSizeCharString1-sized operands and overwritten
      // in place.
      int writeOffset = out.size();
      pDictAbsolutePrivdict.writeWithoutSubrs( out );
      int privateDictLen = out.size() - writeOffset;

      byte[] subsetOpArrayPriv = CffOperators.encode( 18, offSizeCharString1, privateDictLen, writeOffset );
      out.replaceBytes( subsetOpArrayPriv, 0, offsetIndexEntrySize + pAbsolute.getPrivateOpOffset(), subsetOpArrayPriv.length );
      pAbsolute.privateDictOffset = writeOffset;
    }

    // Subroutines follow all private dicts. The Subrs operand is the distance from the dict's
    // startSize to the subroutine data, and it is written at the dict's endSize. In moderate mode
    // the stream cached by writeSubsetIndex is copied, so nothing is written if that method has
    // not run.
    for( Glyph pAbsolute : allDiAbsolute ) {
      PrivateDict pDictAbsolutePrivdict = pAbsolute.privateDict;
      int writeOffsetSubr = out.size();
      // write subrs
      LocalSubroutineIndex localIdx = pDictAbsolutePrivdict.getSubrs();
      if( localIdx != null ) {
        if( SubFontOptions.isStrongCompressionStrength() ) {
          localIdx.writeIndex( out );
        } else { // moderate
          MemoryStream cachedStream = localIdx.getCachedStream();
          if( cachedStream != null ) {
            cachedStream.writeTo( out );
          }
        }

        byte[] subsetOpArray = CffOperators.encode( 19, offSizeCharString1, writeOffsetSubr - pDictAbsolutePrivdict.startSize );
        out.replaceBytes( subsetOpArray, 0, pDictAbsolutePrivdict.endSize, subsetOpArray.length );

      }
    }
  }

  /**
   * @param out output stream
   * @param pDict
   * @param offSize
   * @param pDictEntrySizeOffset
   * @throws EOFException
   */
  static void writePrivateDict( MemoryStream out, PrivateDict pDict, int offSize, int pDictEntrySizeOffset ) throws EOFException {

    // The one-entry INDEX written by writeSingleEntry takes 3 + 2 × sizeOffset bytes: a 2-byte
    // count, a 1-byte size and two offsets. With size 4 that is 11 bytes. Adding the Private
    // operator's own length then points pDictEntryOffset at where subset will land.
    int startPdict = 3 + pDictEntrySizeOffset + pDictEntrySizeOffset;
    int pDictEntryOffset = out.size() + startPdict;
    int newPdictSize = 0;

    if( pDict != null ) {

      MemoryStream subset = new MemoryStream();
      pDict.writeSubrsRef( subset, offSize );
      // The size is taken before subroutines are appended, so the Private length covers only the
      // dict, and the subroutines sit right after it.
      newPdictSize = subset.size();
      // write subrs
      LocalSubroutineIndex localIdx = pDict.getSubrs();

      if( localIdx != null ) {
        if( SubFontOptions.isStrongCompressionStrength() ) {
          localIdx.writeIndex( subset );
        } else { // moderate
          MemoryStream cachedStream = localIdx.getCachedStream();
          if( cachedStream != null ) {
            cachedStream.writeTo( subset );
          }
        }

      }

      int privDOffset = CffOperators.operatorSize( 18 ) + 2 * CffOperators.operandSize( offSize );
      pDictEntryOffset += privDOffset;
      byte[] privDictOp_v_o = CffOperators.encode( 18, offSize, newPdictSize, pDictEntryOffset );
      writeSingleEntry( out, pDictEntrySizeOffset, privDictOp_v_o );
      subset.writeTo( out );
    } else {
      // write empty
      byte[] privDictOp_v_o = CffOperators.encode( 18, offSize, newPdictSize, 0 );
      writeSingleEntry( out, pDictEntrySizeOffset, privDictOp_v_o );
    }
  }

  private static void writeSingleEntry( MemoryStream outStream, int sizeOffset, byte[] data ) {

    // The first offset is 1 and the second is 1 plus the data length, which marks the end of the
    // only entry.
    int index = 1;
    outStream.writeShort( 1 ); // count
    outStream.write( sizeOffset );

    // Offsets
    outStream.writeInt( index, sizeOffset );
    outStream.writeInt( index + data.length, sizeOffset );
    // Data
    outStream.write( data );
  }
}
