/*
 * Provides the predefined CFF data from FontBox. The standard strings are copied into a table once
 * when the class loads, and mapChar goes from a standard encoding code through its glyph name and
 * the Adobe Glyph List to Unicode.
 */
package com.inet.font.type1;

import org.apache.fontbox.cff.CFFStandardString;
import org.apache.fontbox.encoding.StandardEncoding;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * The predefined data of CFF fonts: the standard strings and the standard encoding.
 */
public class GlyphMapper {

    /**
     * The 391 standard strings of CFF fonts, indexed by their string id.
     */
    public static final String[] standardStrings = new String[391];

    static {
        for( int sid = 0; sid < standardStrings.length; sid++ ) {
            standardStrings[sid] = CFFStandardString.getName( sid );
        }
    }

    /**
     * Map a code of the standard encoding, as used by the seac operator, to its Unicode character.
     *
     * @param code the code
     * @return the character, 0 if the code is not defined
     */
    public static char mapChar( char code ) {
        String unicode = GlyphList.getAdobeGlyphList().toUnicode( StandardEncoding.INSTANCE.getName( code ) );
        // A name without a Unicode value gives 0, and for a name mapping to several chars only the
        // first is kept.
        return unicode == null ? 0 : unicode.charAt( 0 );
    }
}
