/*
 * Fixed options for font subsets: OpenType files of the font path are always loaded, and
 * subroutines are always compressed the moderate way, never the strong way.
 */
package com.inet.font.type1;

/**
 * The options for font subsets and the fonts of the font path.
 */
public class SubFontOptions {

    /**
     * If OpenType fonts (.otf) of the font path are loaded.
     */
    public static final boolean USE_OTF_FONTS = true;

    /**
     * Moderate compression keeps the char strings and replaces the unused subroutines with placeholders. It is the
     * compression that is used.
     *
     * @return true
     */
    public static boolean isModerateCompressionStrength() {
        return true;
    }

    /**
     * Strong compression rewrites the char strings and numbers the subroutines anew. It is not used.
     *
     * @return false
     */
    public static boolean isStrongCompressionStrength() {
        return false;
    }
}
