package com.inet.font.layout;

import com.inet.font.CharMetricsProvider;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.shared.bidi.BidiString;

/**
 * Font metrics for a TrueType font.
 */
public class TTFontLayout extends FontLayout implements CharMetricsProvider {

    private final InstalledFontTT installedFont;

    private final int ascent;

    private final int descent;

    private final int leading;

    /**
     * Creates the font layout object.
     * 
     * @param installedFont font
     * @param name name of font
     * @param style style of font
     * @param sizeTwips size of font
     */
    public TTFontLayout( InstalledFontTT installedFont, String name, int style, int sizeTwips ) {
        super( name, style, sizeTwips );
        this.installedFont = installedFont;
        // Font metrics are scaled by the size and divided by 1000, rounding half up. For example,
        // an ascent of 905 at 240 twips gives (217200 + 500) / 1000 = 217.
        this.ascent = ( installedFont.getAscent() * sizeTwips + 500 ) / 1000;
        // The descent is stored as a positive value, whatever sign the font reports.
        this.descent = ( Math.abs( installedFont.getDescent() ) * sizeTwips + 500 ) / 1000;
        this.leading = ( installedFont.getLineGap() * sizeTwips + 500 ) / 1000;
         
        double italicData = installedFont.getTTFont().getItalicData();
        // Only a negative italic value adds an indent. For ascent 217 and a value of -12, the
        // indent is ceil(217 * 0.2094 / 2) = 23.
        if( italicData < 0 ) {
            // Calculate the indent based on the italic angle of the font.
            // Stores the room needed for offsetting the top of the characters.
            setItalicIndent( (int)Math.ceil( ( ascent * Math.toRadians( -italicData ) ) / 2 ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        int w = installedFont.getCharWidth( c, getSizeTwips(), getStyle() );
        // The raw width is divided by 1000 with rounding, like the vertical metrics.
        return ( w + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent() {
        return this.ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDescent() {
        return this.descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading() {
        return this.leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String text ) {
        text = BidiString.reorder( text );
        int width = 0;
        for( int i = 0, len = text.length(); i < len; i++ ) {
            char ch = text.charAt( i );
            // A surrogate pair is measured as one code point. A high surrogate at the end of the
            // text is measured on its own.
            if( Character.isHighSurrogate( ch ) && i < len - 1 ) {
                i++;
                width += charWidth( Character.toCodePoint( ch, text.charAt( i ) ) );
                continue;
            }

            width += charWidth( ch );
        }

        return width;
    }

    /**
     * Whether the font is embedded.
     * 
     * @return true if embedded
     */
    public boolean isEmbedded() {
        return installedFont.isEmbedded();
    }

    /**
     * The installed font of this layout.
     * 
     * @return the font
     */
    public InstalledFontTT getInstalledFontTT() {
        return installedFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDisplay( char c ) {
        return installedFont.canDisplay( c );
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this )
            return true;
        if( obj instanceof TTFontLayout ) {
            TTFontLayout ttlayout = (TTFontLayout)obj;
            return ttlayout.getSizeTwips() == getSizeTwips() && ttlayout.getStyle() == getStyle() &&
                ttlayout.getName().equals( getName() ) && ttlayout.installedFont.equals( installedFont );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSymbolCodePage() {
        return installedFont.isSymbolCodePage();
    }

    /**
     * The native style of the installed font.
     * 
     * @return the style
     */
    public int getNativeStyle() {
        return installedFont.getNativeStyle();
    }

    /**
     * Calculates the width of the reordered text.
     * 
     * @param str the text
     * @param lowerCaseStyle not used
     * @return the width
     */
    public int registerCharactersAndCalculateWidth( String str, boolean lowerCaseStyle ) {
        // Each UTF-16 unit is measured separately here. Surrogate pairs are not combined as they
        // are in stringWidthSpecial().
        str = BidiString.reorder( str );
        int width = 0;
        for( int ii = 0; ii < str.length(); ii++ ) {
            width += charWidth( str.charAt( ii ) );
        }
        return width;
    }

    /**
     * Creates a layout of the same font with another size.
     * 
     * @param size the new size in twips
     * @return the new layout
     */
    public TTFontLayout scaleFontLayout( int size ) {
        // The native style of the installed font is passed, not getStyle(), so the new layout's
        // style may differ from this one.
        return new TTFontLayout( getInstalledFontTT(), getName(), getNativeStyle(), size );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth( char ch ) {
        // Width at a fixed 20 twips and style 0, returned without the division by 1000 that
        // charWidth() applies.
        return installedFont.getCharWidth( ch, 20, 0 );
    }

}
