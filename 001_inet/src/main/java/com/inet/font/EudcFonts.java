package com.inet.font;

import com.inet.font.truetype.FontRegistry;
import com.inet.font.truetype.TTFont;
import com.inet.font.truetype.TrueTypeFontFactory;
import com.inet.lib.list.IntList;

import java.awt.Font;
import java.util.Arrays;

/**
 * Load EUDC Fonts see {@link FontUtils#isEudcChar(int)}.
 */
public class EudcFonts {

    /**
     * Bounds are inclusive, so a load probes 6400 PUA codes and 3264 CP 950 codes.
     */
    private enum EudcRange {
        PUA_P1( 0xE000, 0xF8FF ), // PUA P1: J-EUDC<=>Unicode
        CP_950( 0x8140, 0x8DFF ); // CP 950

        private final int start;

        private final int end;

        EudcRange( int start, int end ) {
            this.start = start;
            this.end = end;
        }
    }

    private static TTFont ttFont;

    private static int[] eudcCharCodes;

    static void loadEudcChars() {
        String fontName = "EUDC";
        TrueTypeFontFactory factory = FontRegistry.getFactory( fontName, Font.PLAIN );
        // When no EUDC font is registered, ttFont and eudcCharCodes keep whatever an earlier load
        // set.
        if( factory != null ) {
            ttFont = factory.createFont( null );
            IntList eudcCharCodesList = new IntList();
            for( EudcRange range : EudcRange.values() ) {
                for( int i = range.start; i <= range.end; i++ ) {
                    char needle = (char)i;
                    if( ttFont.canDisplay( needle ) ) {
                        eudcCharCodesList.addElement( i );
                    }
                }
            }
            final int[] eudcCharCodesArray = eudcCharCodesList.toArray();
            // An empty result also keeps the previous array.
            if( eudcCharCodesArray != null && eudcCharCodesArray.length > 0 ) {
                Arrays.sort( eudcCharCodesArray );
                eudcCharCodes = eudcCharCodesArray;
            }
        }
    }

    /**
     * Check if character is in eudc char range and can be displayed.
     */
    public static boolean containsEudcChar( int needle ) {
        // Codes at or above 0x10000, and any call before a successful load, return false.
        if( eudcCharCodes != null && needle < 0x10000 ) {
            return Arrays.binarySearch( eudcCharCodes, needle ) >= 0;
        }
        return false;
    }

    /**
     * Get the character width of a char code from the EUDC font.
     *
     * @param charCode raw java character code
     * @param defaultWidth defaultwidth of font
     * @return scaled char width regarding defaultWidth
     */
    public static int scaledCharWidth( int charCode, int defaultWidth ) {
        // Call this only when isEudcLoaded is true. It rounds half up per 1000: width 550 with
        // default 12 gives (6600 + 500) / 1000 = 7.
        return (ttFont.charWidth( charCode ) * defaultWidth + 500) / 1000;
    }

    /**
     * Check if font EUDC is loaded.
     * @return true if {@link #ttFont} is loaded
     */
    public static boolean isEudcLoaded() {
        return ttFont != null;
    }
}
