/*
 * Holds the face of an embedded CFF OpenType font, whose cmap serves the font, and sends its
 * warnings to the application log instead of keeping them.
 */
package com.inet.font.type1;

import com.inet.font.truetype.TTFont;
import com.inet.logging.LogManager;

/**
 * An OpenType font with PostScript outlines (CFF) that is embedded into a document.
 */
public class Type1Font {

    private final TTFont ttFont;

    /**
     * Creates the font.
     *
     * @param ttFont the face with the cmap table of the font
     */
    public Type1Font( TTFont ttFont ) {
        this.ttFont = ttFont;
    }

    /**
     * The face with the cmap table of the font.
     *
     * @return the face
     */
    public TTFont getTTFont() {
        return ttFont;
    }

    /**
     * Report a problem of the font.
     *
     * @param warning the text of the warning
     */
    public void addWarning( String warning ) {
        LogManager.getApplicationLogger().warn( warning );
    }
}
