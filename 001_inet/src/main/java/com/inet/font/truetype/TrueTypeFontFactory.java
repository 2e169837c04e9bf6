package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.IRendererPostscript;

import java.util.Map;

/**
 * Factory for fonts of the type TrueType or OpenType.
 */
public class TrueTypeFontFactory {

    /** All font names for different languages.
     */
    private String[] fontNames;

    /** The font collection for this factory.
     */
    private FontCollection collection;

    /** The index in the font collection for this factory.
     */
    private int faceIndex;

    /** The font family for this factory.
     */
    private FontFamily family;

    /** The style for this factory.
     */
    private int style;

    /** The shared font data for this factory, created on first use.
     */
    private TrueTypeFontData fontData;

    /** If this factory is symbolic.
     */
    private boolean symbolic;

    /** Names for alternative encodings
     */
    private String[] alternateNames;

    /**
     * The font handed out when no renderer is given. It is set on the first such call and reused
     * afterwards.
     */
    private TTFont cachedFont;

    /**
     * Special mappings for all character code for this factory (optional).
     */
    private Map<Character, char[]> charMap;

    /**
     * Creates an instance of the factory.
     *
     * @param family the family of the factory
     * @param style the style of the factory
     * @param fontNames all the font names
     * @param collection the font collection.
     * @param faceIndex the index in the font collection.
     * @param alternateNames names of alternative encodings
     */
    TrueTypeFontFactory( FontFamily family, int style, String[] fontNames, FontCollection collection, int faceIndex, String[] alternateNames ) {
        // The arrays are kept by reference, not copied.
        this.family = family;
        this.style = style;
        this.fontNames = fontNames;
        this.collection = collection;
        this.faceIndex = faceIndex;
        this.alternateNames = alternateNames;
    }

    /**
     * Creates a font based on this factory. Without a renderer the font is cached and reused.
     *
     * @param postscript a postscript renderer, or null.
     * @return the font
     */
    public TTFont createFont( IRendererPostscript postscript ) {
        TTFont newFont = cachedFont;
        // With a renderer, a new font is built on every call and never cached, so each renderer
        // gets its own instance.
        if( newFont == null || postscript != null ) {
            if( fontData == null ) {
                // The font data is built once and shared by every font of this factory, with or
                // without a renderer. It needs at least one font name.
                fontData = new TrueTypeFontData( collection, faceIndex, getFontNames()[0] );
            }
            newFont = new TTFont( collection, fontData, style, postscript, getFontNames() );
            if( getFamily().isEmbedded() ) {
                newFont.markEmbedded();
            }
            newFont.faceIndex = faceIndex;
            // The font takes the map held at creation time, so a later setCharMap does not reach
            // an already cached font.
            newFont.charMap = charMap;
            if( postscript == null ) {
                cachedFont = newFont;
            }
        }
        return newFont;
    }

    /**
     * Set the flag for symbolic.
     */
    void setSymbolic( boolean b ) {
        symbolic = b;
    }

    /**
     * @return true if this factory is symbolic.
     */
    boolean isSymbolic() {
        return symbolic;
    }

    /**
     * @return true, if the given name is one of the alternate names of this factory
     */
    boolean hasAlternateName( String name ) {
        // A null name or no alternate names yields false. Matching is exact and case sensitive.
        if( alternateNames != null && name != null ) {
            for( int i = 0; i < alternateNames.length; i++ ) {
                if( name.equals( alternateNames[i] ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return all font names of this factory.
     */
    String[] getFontNames() {
        return fontNames;
    }

    /**
     * @return the family for this factory
     */
    FontFamily getFamily() {
        return family;
    }

    /**
     * @return the style for this factory
     */
    int getStyle() {
        return style;
    }

    /**
     * Set the special mappings for all character codes.
     *
     * @param charMap the char map.
     */
    public void setCharMap( Map<Character, char[]> charMap ) {
        this.charMap = charMap;
    }
}
