/*
 * Encodes CFF numbers in two ways. DICT entries get operands of fixed width, so a placeholder can
 * be written first and later overwritten with the real offset of the same size, while charstring
 * numbers get their shortest form. The size helpers give the byte counts of such entries before
 * they are written.
 */
package com.inet.font.type1.structs;

import com.inet.shared.utils.MemoryStream;

/**
 * Encodes operators and operands of CFF DICT data and Type 2 charstrings. The operands of DICT entries that are written
 * before their values are known have a fixed width, so that the value can be replaced later: 3 bytes (28 and a
 * 16 bit value) or 5 bytes (29 and a 32 bit value). The offset size is the number of bytes of the value, 2 or 4.
 */
class CffOperators {

    /**
     * The offset size for offsets in CFF data of the given size. The written subset can be larger than its source, so
     * 16 bit values are used only for small fonts.
     *
     * @param size the size of the CFF data
     * @return 2 or 4
     */
    static int offSizeFor( int size ) {
        // An operand with the prefix 28 holds a signed 16-bit value, so the check keeps twice the
        // source size below 32767: 10000 bytes give 2, and 20000 bytes give 4.
        return size * 2 < Short.MAX_VALUE ? 2 : 4;
    }

    /**
     * The size of an operand with a fixed width.
     *
     * @param offSize the offset size
     * @return the size in bytes
     */
    static int operandSize( int offSize ) {
        return offSize + 1;
    }

    /**
     * The size of an operator; the operators above 1000 are escaped with 12.
     *
     * @param operator the operator
     * @return the size in bytes
     */
    static int operatorSize( int operator ) {
        return operator >= 1000 ? 2 : 1;
    }

    /**
     * The size of an operator and the prefix byte of its operand, without the value of the operand.
     *
     * @param operator the operator
     * @return the size in bytes
     */
    static int encodedSize( int operator ) {
        // With one operand, an entry takes encodedSize plus offSize bytes; Subrs (19) with offset
        // size 2 is 28, two value bytes and 19, which is 4 bytes.
        return operatorSize( operator ) + 1;
    }

    /**
     * Encode a DICT entry with operands of a fixed width.
     *
     * @param operator the operator
     * @param offSize the offset size of the operands
     * @param operands the operands
     * @return the bytes of the entry
     */
    static byte[] encode( int operator, int offSize, int... operands ) {
        MemoryStream out = new MemoryStream();
        for( int operand : operands ) {
            out.write( offSize == 2 ? 28 : 29 );
            out.writeInt( operand, offSize );
        }
        if( operator >= 1000 ) {
            out.write( 12 );
        }
        // The escaped operator 1007 is written as 12 7, and lower operators as themselves.
        out.write( operator % 1000 );
        byte[] bytes = new byte[out.size()];
        // Only the first size() bytes of the buffer belong to the entry.
        System.arraycopy( out.getBuffer(), 0, bytes, 0, bytes.length );
        return bytes;
    }

    /**
     * Encode the entry of a private DICT with the offset of its subroutines.
     *
     * @param operator the operator, Subrs
     * @param offSize the offset size of the operand
     * @param offset the offset of the subroutines relative to the private DICT
     * @return the bytes of the entry
     */
    static byte[] encodeSubrOffset( int operator, int offSize, int offset ) {
        return encode( operator, offSize, offset );
    }

    /**
     * Write a number operand of a Type 2 charstring in its shortest form.
     *
     * @param value the value
     * @param out the charstring
     */
    static void writeNumber( int value, MemoryStream out ) {
        if( value >= -107 && value <= 107 ) {
            // One byte holds -107 to 107 as the value plus 139, so 0 is written as 139.
            out.write( value + 139 );
        } else if( value >= 108 && value <= 1131 ) {
            value -= 108;
            // 500 becomes 392, written as 248 and the low byte 136; the negative branch writes
            // -500 as 252 and 136.
            out.write( ( value >> 8 ) + 247 );
            out.write( value );
        } else if( value >= -1131 && value <= -108 ) {
            value = -value - 108;
            out.write( ( value >> 8 ) + 251 );
            out.write( value );
        } else if( value >= Short.MIN_VALUE && value <= Short.MAX_VALUE ) {
            out.write( 28 );
            out.writeShort( value );
        } else {
            // Beyond the 16-bit range, the value is shifted into the integer part of a 16.16 fixed
            // number with the prefix 255.
            out.write( 255 );
            out.writeInt( value << 16, 4 );
        }
    }
}
