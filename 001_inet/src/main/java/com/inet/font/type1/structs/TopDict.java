/*
 * Parses a CFF Top DICT and builds the top dict of a subset font in two phases. rebuildTopDict
 * walks the operators and copies the entries it keeps. It records the offsets of charset,
 * CharStrings, Private, FDArray and FDSelect, adds an ROS entry for non-CID fonts, and appends
 * zero bytes as room for offset operators. writeFonts, which needs insertPos from that first
 * phase, appends charset, FDSelect, font dicts and private data. It then overwrites the zero bytes
 * with operators pointing at their new positions. The private dict found while parsing also
 * supplies the local subroutines.
 */
package com.inet.font.type1.structs;

import com.inet.logging.LogManager;
import com.inet.shared.utils.MemoryStream;

import java.awt.geom.AffineTransform;
import java.io.EOFException;
import java.util.List;

/**
 * top dictionary object
 */
public class TopDict extends CffDict implements SubroutineProvider {

  /**
   * This stays 2 unless a CharstringType entry says otherwise; any other value only logs a
   * warning.
   */
  private int         charstringType = 2;
  private CffIndex    charStrings;
  private PrivateDict privateDict;
  private Charset2    charset;

  private FDSelect    fdSelect;
  private boolean     isCid;

  /**
   * insertPos is where the reserved zero bytes start in the rebuilt dict. writePos moves through
   * that area as writeFonts places each operator.
   */
  private int         insertPos;
  private int         writePos;

  private int         encodingOffset   = -1;

  private int         charsetOffset    = -1;
  private int         charStringsOffset      = -1;
  private int         fdSelectOffset   = -1;

  /** offset to the private dictionary */
  private int         privateDictOffset    = -1;
  private int         privateDictSize  = -1;
  private int         fdArrayOffset    = -1;
  private int         offSize;
  private int         offSizeOperand;


  TopDict( int offset, int length, DataBuffer2 src ) {
    super( offset, length, src );
    // The offset size is chosen from the source data size, and offSizeOperand is the byte length
    // of one offset operand at that size; rebuildTopDict reserves room in units of it.
    offSize = CffOperators.offSizeFor( src.size() );
    offSizeOperand = CffOperators.operandSize( offSize );
  }

  boolean isCid() {
    return isCid;
  }

  int getFdArrayOffset() {
    return fdArrayOffset;
  }

  int getFdSelectOffset() {
    return fdSelectOffset;
  }

  CffIndex getCharStrings() {
    return charStrings;
  }

  /**
   *
   * @param stringIndex string index that receives the strings used by the new dictionary
   * @throws EOFException
   */
  MemoryStream rebuildTopDict( StringIndex stringIndex ) throws EOFException {

    DataBuffer2 input = getInput();

    int end;
    int start = getOffset();
    end = start + getLength();
    input.seek( start );
    int nextPos = start;

    // isCid must be known before the loop, because addROS and several cases depend on it;
    // detectCid restores the cursor it moves.
    detectCid();

    MemoryStream out = new MemoryStream();

    // A non-CID font is given CID-keyed form. An ROS entry goes first, with registry "Adobe",
    // ordering "Identity" and supplement 0, using string ids added to stringIndex.
    boolean addROS = !isCid();

    // add ros
    if( addROS ) {
      int adobeString = stringIndex.addString( "Adobe" );
      int identityString = stringIndex.addString( "Identity" );
      byte[] ros = CffOperators.encode( 1030, offSize, adobeString, identityString, 0 );
      out.write( ros );
      clearOperands();
    }

    int newSize = 0;
    // Each pass reads operands and one operator, so startOffset up to nextPos spans the whole
    // entry, and kept entries are copied byte for byte.
    while( nextPos < end ) {
      int startOffset = nextPos;
      int operator = readOperator( end );
      nextPos = input.getPosition();
      switch( operator ) {

      case 1: // Notice

        // When converting, a non-standard Notice string is added again to stringIndex and
        // re-encoded with its new id, while standard ids are copied unchanged; CID fonts copy the
        // entry as is.
        if( addROS ) {
          int stringStr = (int) getOperand( 0 );
          if( stringIndex.isStandard( stringStr ) ) {
            out.write( input.getBuffer(), startOffset, nextPos - startOffset );
          } else {
            int n = stringIndex.addString( stringIndex.getString( stringStr ) );
            byte[] extendedString = CffOperators.encode( operator, offSize, n );
            out.write( extendedString );
          }
        } else {
          out.write( input.getBuffer(), startOffset, nextPos - startOffset );
        }

        break;

      case 4: // Weight

        if( addROS ) {
          int stringStr = (int) getOperand( 0 );
          if( stringIndex.isStandard( stringStr ) ) {
            out.write( input.getBuffer(), startOffset, nextPos - startOffset );
          } else {
            int n = stringIndex.addString( stringIndex.getString( stringStr ) );
            byte[] extendedString = CffOperators.encode( operator, offSize, n );
            out.write( extendedString );
          }
        } else {
          out.write( input.getBuffer(), startOffset, nextPos - startOffset );
        }

        break;

      case 5: // FontBBox
        out.write( input.getBuffer(), startOffset, nextPos - startOffset );
        break;

      case 16: // Encoding
        if( isCid ) {
          throw new IllegalStateException( "Encoding entry in CID font found" );
        }
        // The Encoding offset is recorded, but the entry is not copied into the rebuilt dict.
        encodingOffset = (int) getOperand( 0 );
        break;

      case 15: // charset

        // Offset entries are not copied. Their operator plus one offset operand's worth of bytes
        // is added to newSize, and writeFonts fills that space later.
        charsetOffset = (int) getOperand( 0 );
        // space for the charset operator is reserved at the end of the top dictionary
        newSize += CffOperators.operatorSize( operator );
        newSize += offSizeOperand; // insert pos for the offset operand
        break;


      case 17: // CharStrings

        charStringsOffset = (int) getOperand( 0 );
        // The CharStrings index is read here, so writeFonts and the subset builder can use its
        // count and entry ranges.
        int length = CffIndex2.readIndexLength( charStringsOffset, input );
        charStrings = new CffIndex( charStringsOffset, length, getInput() );
        newSize += CffOperators.operatorSize( operator );
        newSize += offSizeOperand;
        break;

      case 18: // Private

        if( isCid ) {
          throw new IllegalStateException( "Private dict entry in CID font found" );
        }

        // Private operands come in the order size, then offset. A size of 0 leaves privateDict
        // null, and the entry itself is not copied.
        privateDictSize = (int) getOperand( 0 );
        if( privateDictSize != 0 ) {
          privateDictOffset = (int) getOperand( 1 );
          privateDict = new PrivateDict( privateDictOffset, privateDictSize, input );
        }

        break;
      case 19: // Subrs
        throw new IllegalStateException( "unexpected lsubroutine operator in Top Dictionary" );

      case 1006: // CharstringType

        charstringType = (int) getOperand( 0 );
        if( charstringType != 2 ) { // we support type 2 only
          LogManager.getApplicationLogger().warn( "charstring type is not 2: " + charstringType );
        }
        out.write( input.getBuffer(), startOffset, nextPos - startOffset );
        break;

      case 1007: // FontMatrix

        AffineTransform fontMatrix;
        // With four operands the translation is zero; otherwise six operands are read.
        if( getOperandCount() == 4 ) {
          fontMatrix = new AffineTransform( getOperand( 0 ), getOperand( 1 ), getOperand( 2 ), getOperand( 3 ), 0, 0 );
        } else {
          fontMatrix = new AffineTransform( getOperand( 0 ), getOperand( 1 ), getOperand( 2 ), getOperand( 3 ), getOperand( 4 ), getOperand( 5 ) );
        }
        out.write( input.getBuffer(), startOffset, nextPos - startOffset );
        break;

      case 1030: // ROS

        if( !isCid ) {
          throw new IllegalStateException( "cid font was not identified" );
        }

        if( getOperandCount() < 3 ) {
          throw new IllegalStateException( "invalid stack size for ros command " + getOperandCount() );
        }

        out.write( input.getBuffer(), startOffset, nextPos - startOffset );

        break;

      case 1036: // FDArray

        fdArrayOffset = (int) getOperand( 0 );
        newSize += CffOperators.operatorSize( operator );
        newSize += offSizeOperand;
        break;

      case 1037: // FDSelect

        fdSelectOffset = (int) getOperand( 0 );
        newSize += CffOperators.operatorSize( operator );
        newSize += offSizeOperand;
        break;

      default:
        // other entries are not written
        break;
      }
      // The operand stack is cleared after every operator, so each entry starts with only its own
      // operands.
      clearOperands();
    }

    if( charStringsOffset == -1 ) {
      throw new IllegalStateException( "CharString INDEX is not found" );
    }
    // A non-CID font without a charset entry still gets room for one, because writeFonts always
    // writes a charset operator.
    if( charsetOffset == -1 ) {
      if( isCid ) {
        throw new IllegalStateException( "CharSer must be defined for CID font" );
      }
      newSize += CffOperators.operatorSize( 15 );
      newSize += offSizeOperand;
    }

    // A converted font gets room for FDSelect and FDArray operators that it did not have before.
    if( addROS ) {
      newSize += CffOperators.operatorSize( 1037 );
      newSize += offSizeOperand;
      newSize += CffOperators.operatorSize( 1036 );
      newSize += offSizeOperand;
    }

    if( fdArrayOffset == -1 ) {
      if( isCid ) {
        throw new IllegalStateException( "FDArray must be defined for CID font" );
      }
    }

    // insert replacement data
    insertPos = out.size();
    // The zero run at the end of the dict is the reserved area. For a non-CID font with charset
    // and CharStrings entries it holds four operators: CharStrings, charset, FDSelect and FDArray,
    // written in that order.
    for( int k = 0; k < newSize; k++ ) {
      out.write( 0 );
    }
    return out;
  }

  /**
   * Write all type 2 fonts to stream: - CharString1 Index - Charset - Local
   * Subroutines (private dict1) - FD structures
   *
   * @param out output stream
   * @param used flags for used character
   * @param charStringsOffset offset of charstring index
   * @param shift how many bytes the current InsertPos is shifted due to any of
   *            the preceding opration
   * @throws EOFException
   */
  void writeFonts( MemoryStream out, boolean[] used, int charStringsOffset, int shift, SubsetBuilder subsetBuilder ) throws EOFException {

    PrivateDict subsetPdict = null;

    // ======== CharStrings1 INDEX ========

    byte[] charStringsData = CffOperators.encode( 17, offSize, charStringsOffset );
    // shift counts the bytes placed ahead of the top dict since rebuildTopDict ran, so insertPos +
    // shift is the reserved area's position in out.
    writePos = insertPos + shift;
    out.replaceBytes( charStringsData, 0, writePos, charStringsData.length );
    writePos += charStringsData.length;

    int charStringsCount = charStrings.getCount();

    // ======= Charset2 ======
    int charsetStart = out.size();
    // The charset operator is encoded with out.size() before the charset is appended, so it points
    // at the data about to be written; FDSelect and FDArray follow the same pattern.
    byte[] charsetData = CffOperators.encode( 15, offSize, charsetStart );

    if( charsetOffset != -1 ) {
      // In CFF, offsets 0, 1 and 2 name predefined charsets; here they only log a warning and no
      // charset data is appended.
      if( charsetOffset == 0 || charsetOffset == 1 || charsetOffset == 2 ) {
        LogManager.getApplicationLogger().warn( "charset of type " + charsetOffset + " in otf font is not supported" );
      } else {
        List<Character> selectedChars = subsetBuilder.getSelectedChars();
        // A CID font keeps its original charset, filtered by the used flags; a converted font gets
        // a charset built from the selected chars.
        if( isCid ) {
          charset = Charset2.create( charsetOffset, charStringsCount, getInput() );
          charset.writeSubset( out, used );
        } else {
          Charset2.writeCharset( out, selectedChars );
        }
      }
    } else {
      Charset2.writeCharset( out, subsetBuilder.getSelectedChars() );
    }

    out.replaceBytes( charsetData, 0, writePos, charsetData.length );
    writePos += charsetData.length;
    // ======= ======

    // ======= Font select ====
    int fdSelectStart = out.size();
    byte[] fdselectData = null;

    // ======= FdArray and FdSelect ====
    if( fdArrayOffset != -1 ) {

      // FDSelect is read over every charstring and font dict. writeFDSelect writes the used
      // glyphs, and getUsedFDs then reports which font dicts they refer to.
      int charstringCounts = charStringsCount;

      FontDictIndex fdArray = FontDictIndex.create( fdArrayOffset, getInput() );

      // ===== FD select ===
      if( fdSelectOffset == -1 ) {
        throw new IllegalStateException( "fd select is not defined in CID font" );
      }
      int fdArrayCount;
      fdArrayCount = fdArray != null ? fdArray.getIndexCount() : 0;
      fdSelect = new FDSelect( fdSelectOffset, 0, getInput(), charstringCounts, fdArrayCount );
      fdSelect.writeFDSelect( out, used );
      fdselectData = CffOperators.encode( 1037, offSize, fdSelectStart );
      out.replaceBytes( fdselectData, 0, writePos, fdselectData.length );
      writePos += fdselectData.length;
      // ===== ====

      boolean[] usedFds = fdSelect.getUsedFDs();
      int fdArrayStart = out.size();
      fdArray.writeFDArray( out, usedFds, offSize, subsetBuilder );
      byte[] fdArrayData = CffOperators.encode( 1036, offSize, fdArrayStart );
      out.replaceBytes( fdArrayData, 0, writePos, fdArrayData.length );
      writePos += fdArrayData.length;
    } else if( subsetBuilder.useSingleFd() ) {
      // The single-FD path writes an FDSelect sized to the selected chars. It then writes an
      // FDArray holding one font dict whose Private entry refers to this top dict's private dict.
      FDSelect.writeSingleFDSelect( out, subsetBuilder.getSelectedChars().size() );
      byte[] fdselectData2 = CffOperators.encode( 1037, offSize, fdSelectStart );
      out.replaceBytes( fdselectData2, 0, writePos, fdselectData2.length );
      writePos += fdselectData2.length;

      // create fd array with only one private dict
      int fdPDictEntrySizeOffset = 4;
      int fdarrayStart = out.size();
      FontDictIndex.writePrivateDict( out, privateDict, offSize, fdPDictEntrySizeOffset );
      byte[] fdArrayData2 = CffOperators.encode( 1036, offSize, fdarrayStart );
      out.replaceBytes( fdArrayData2, 0, writePos, fdArrayData2.length );
      writePos += fdArrayData2.length;

    } else {

      // Otherwise the private dict is written straight to out, and a Private operator with its
      // size and start goes into the reserved area.
      if( privateDict != null ) {
        // private dict
        int privateDictStart = out.size();
        privateDict.writeWithoutSubrs( out );
        int privateDictsize = out.size() - privateDictStart;
        byte[] privateDictData = CffOperators.encode( 18, offSize, privateDictsize, privateDictStart );
        out.replaceBytes( privateDictData, 0, writePos, privateDictData.length );
        writePos += privateDictData.length;
      }
    }

  }

  /**
   * Only the first operator is checked, because ROS must be the first entry of a CID top dict. The
   * cursor is restored and operands are cleared so that parsing starts clean.
   */
  private void detectCid() throws EOFException {
    DataBuffer2 input = getInput();
    int backup = input.getPosition();
    int end = getOffset() + getLength();

    input.seek( getOffset() );
    int operator = readOperator( end );

    if( operator == 1030 ) { // ROS
      isCid = true;
    }
    input.seek( backup );
    clearOperands();
  }

  @Override
  public LocalSubroutineIndex getLocalSubrs() throws EOFException {
    // This stays null until rebuildTopDict has parsed a Private entry with a nonzero size.
    if( privateDict != null ) {
      return privateDict.getSubrs();
    }
    return null;
  }

}
