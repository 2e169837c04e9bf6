package com.inet.font;

import com.inet.lib.list.CharCharMap;
import com.inet.lib.list.IntCharMap;

/**
 * A map for codepoints to glyph index.
 */
public class CharGlyphMap {

    /**
     * Glyph index to indicate that a codepoint has no glyph.
     */
    public static final char NULL_GLYPH = '\uffff';

    /**
     * Codepoint used to identify non existing codepoints in special cases.
     */
    public static final char NULL_CHAR = '\uffff';

    /**
     * Codepoint to indicate a wrong or missing codepoint.
     */
    public static final char MISSING_CHAR = '\ufffd';

    /**
     * Null-value for int types used in general.
     */
    public static final int NULL_VAL_INT = -1;

    /**
     * Exactly one of shortMap and longMap is set, chosen once by the constructor. Every method
     * branches on which one is non-null.
     */
    private CharCharMap shortMap;

    private IntCharMap longMap;

    /**
     * Constructor for a map of char (16bit codepoint to glyph index).
     */
    public CharGlyphMap() {
        this( false );
    }

    /**
     * Constructor for a map of int (21/32bit codepoint to glyph index). This is necessary when a codepoint is used that is
     * greater than 0xffff.
     * 
     * @param supportsLongChars if true, supports more than 65535 chars, if false not
     */
    public CharGlyphMap( boolean supportsLongChars ) {
        if( supportsLongChars ) {
            longMap = new IntCharMap();
        } else {
            shortMap = new CharCharMap();
        }
    }

    /**
     * Store a codepoint to glyph index pair.
     * 
     * @param charIndex the codepoint
     * @param glyphIndex the glyph index
     */
    public void put( int charIndex, int glyphIndex ) {
        // Glyph indices are stored as char, so only the low 16 bits are kept: 0x10005 is stored as
        // 0x0005.
        if( longMap != null ) {
            longMap.put( charIndex, (char)glyphIndex );
        } else {
            // In short mode the codepoint is truncated too: 0x1F600 is stored under 0xF600, so
            // only BMP codepoints belong here.
            shortMap.put( (char)charIndex, (char)glyphIndex );
        }
    }

    /**
     * Gets the glyph index of a codepoint.
     * 
     * @param charIndex the codepoint in BMP
     * @return the glyph index
     */
    public char get( char charIndex ) {
        if( shortMap != null ) {
            return shortMap.get( charIndex );
        }
        return longMap.get( charIndex );
    }

    /**
     * Gets the glyph index of a codepoint.
     * 
     * @param charIndex the codepoint
     * @return the glyph index, or {@link #NULL_GLYPH} if the codepoint is outside the BMP and long chars are not supported
     */
    public char get( int charIndex ) {
        if( shortMap != null ) {
            // Unlike put, this does not truncate codepoints above the BMP. They report NULL_GLYPH
            // instead.
            if( charIndex < 0x10000 ) {
                return shortMap.get( (char)charIndex );
            } else {
                return NULL_GLYPH;
            }
        }
        return longMap.get( charIndex );
    }
}
