package com.inet.font.layout;

import com.inet.font.FontUtils;
import com.inet.font.cepack.CEFontData;
import com.inet.logging.LogManager;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;
import org.apache.pdfbox.pdmodel.font.encoding.SymbolEncoding;

/**
 *
 * Extends the font layout by character ranges and substitution characters.
 */
public abstract class MetricsFontLayout extends FontLayout {

    /** the font family id for an undefined font */
    public static final int FONT_FAMILY_UNDEFINED = -1;

    /** the font family id for a serif font */
    public static final int FONT_FAMILY_SERIF_ID = 0;

    /** the font family id for a sans serif font */
    public static final int FONT_FAMILY_SANSSERIF_ID = 1;

    /** the font family id for a monospaced font */
    public static final int FONT_FAMILY_MONOSPACED_ID = 2;

    /** the font family id for a symbol font */
    public static final int FONT_FAMILY_SYMBOL_ID = 3;

    /**
     * the range value of a symbol font
     */
    public static final int CHAR_INTERVAL_SYMBOL = 2;

    /** cached ascent */
    private int cachedAscent;

    /** cached descent */
    private int cachedDescent;

    /** cached leading */
    private int cachedLeading;

    /** the character range of this layout */
    private long range;

    /**
     * Constructor.
     * 
     * @param layout base layout
     */
    MetricsFontLayout( FontLayout layout ) {
        // Ascent, descent and leading are copied once; later changes to the base layout are not
        // reflected.
        super( layout.getName(), layout.getStyle(), layout.getSizeTwips() );
        cachedAscent = layout.getAscent();
        cachedDescent = layout.getDescent();
        cachedLeading = layout.getLeading();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getAscent() {
        return cachedAscent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getDescent() {
        return cachedDescent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getLeading() {
        return cachedLeading;
    }

    @Override
    public boolean equals( Object obj ) {
        // The range only takes part when both objects are metrics layouts. An unset range compares
        // as 1, so ranges 0 and 1 are equal.
        boolean result = super.equals( obj );
        if( result ) {
            if( obj instanceof MetricsFontLayout ) {
                result = getRange() == ( (MetricsFontLayout)obj ).getRange();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String str ) {
        // Always 0, whatever the text is.
        return 0;
    }

    /**
     * @param range the character range
     */
    public void setRange( long range ) {
        this.range = range;
    }

    /**
     * @return range, 1 if no range was set
     */
    public long getRange() {
        // A range of 0 means unset and is reported as 1.
        return range != 0 ? range : 1;
    }

    /**
     * The widths in 1/1000 em where Arial differs from Helvetica, as pairs of Windows ANSI code and width. They are
     * measured with Liberation Sans, which has the metrics of Arial.
     */
    static final int[] ARIAL_DIFFERENCES = { 0xAF, 552, 0xB1, 549, 0xB5, 576, 0xB7, 333, 0xF7, 549 };

    /**
     * Read the widths of a standard PDF font for the codes 0 to 255.
     *
     * @param familyId the font family id; the symbol font is indexed by its own encoding, all others by the Windows
     *            ANSI code
     * @param style the font style
     * @param differences pairs of code and width that replace the widths of the font
     * @return the widths in 1/1000 em
     */
    static int[] readWidths( int familyId, int style, int... differences ) {
        CEFontData data = CEFontData.getInstance( familyId, style );
        Charset ansi = Charset.forName( "windows-1252" );
        int[] widths = new int[256];
        for( int code = 0x20; code < widths.length; code++ ) {
            int unicode;
            if( familyId == FONT_FAMILY_SYMBOL_ID ) {
                String chars = GlyphList.getAdobeGlyphList().toUnicode( SymbolEncoding.INSTANCE.getName( code ) );
                unicode = chars == null ? 0 : chars.codePointAt( 0 );
            } else {
                unicode = ansi.decode( ByteBuffer.wrap( new byte[] { (byte)code } ) ).charAt( 0 );
            }
            widths[code] = data.getCharWidth( unicode );
        }
        for( int i = 0; i < differences.length; i += 2 ) {
            widths[differences[i]] = differences[i + 1];
        }
        return widths;
    }

    /**
     * The width of a character from a table of widths.
     *
     * @param widths the widths in 1/1000 em for the codes 0 to 255
     * @param c the character, characters above 255 are substituted with their Windows ANSI code
     * @return the width in twips
     */
    int charWidth( int[] widths, int c ) {
        if( c > 0xFF ) {
            c = substitute( c );
        }
        if( c < 0x20 ) {
            return 0;
        }
        return ( widths[c] * getSizeTwips() + 500 ) / 1000;
    }

    /**
     * Substitutes a unicode character with its Windows ANSI code.
     * 
     * @param c chactcter
     * @return result, 0 if the character is not in the table
     */
    public static int substitute( int c ) {
        // Returns the Windows ANSI code for the character. A few characters map to ASCII
        // lookalikes instead, and both wide spaces become 0x20. Since 0 is the "not found" result,
        // no entry may map to 0.
        switch( c ) {
            case '\u2122': // TM sign
                c = '\u0099'; // TM
                break;

            case '\u2021': // double dagger
                c = '\u0087';
                break;

            case '\u2030': // per mille sign
                c = '\u0089';
                break;

            case '\u2039': // single left angle bracket
                c = '\u008b';
                break;

            case '\u203A': // single right angle bracket
                c = '\u009b';
                break;

            case '\u0152': // ligature of O and E
                c = '\u008c';
                break;

            case '\u0153': // ligature of o and e
                c = '\u009c';
                break;

            case '\u201A': // single low quote
                c = '\u0082';
                break;

            case '\u201E': // double low quote
                c = '\u0084';
                break;

            case '\u2018': // left single quote
                c = '\u0091';
                break;

            case '\u2019': // right single quote
                c = '\u0092';
                break;

            case '\u201C': // left double quote
                c = '\u0093';
                break;

            case '\u201D': // right double quote
                c = '\u0094';
                break;

            case '\u2022': // bullet
                c = '\u0095';
                break;

            case '\u2026': // ellipsis
                c = '\u0085';
                break;

            case '\u2013': // n-dash
                c = '\u0096';
                break;

            case '\u2014': // m-dash
                c = '\u0097';
                break;

            case '\u02DC': // tilde
                c = '\u0098';
                break;

            case '\u0160': // S-caron
                c = '\u008a';
                break;

            case '\u0161': // s-caron
                c = '\u009a';
                break;

            case '\u02C6': // modifier circumflex
                c = '\u005e'; // take the small ascii variation
                break;

            case '\u0192':
                c = '\u0066'; // take the small ascii variation
                break;

            case '\u20AC': // euro sign
                c = '\u0080';
                break;

            case '\u2002': // en space
            case '\u2003': // em space
                c = '\u0020';
                break;

            default:
                if( LogManager.getApplicationLogger().isDebug() ) {
                    LogManager.getApplicationLogger().debug( "char " + c + " not found in table" ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                c = 0;
                break;
        }

        return c;
    }

    /**
     * returns the mapped font family id
     * 
     * @param fontName the font name
     * @param range for testing symbol fonts
     * @return the font family id
     */
    public static int getFontFamilyId( String fontName, long range ) {
        final int fontFamillyID;
        // test for symbol fonts first
        if( fontName.equalsIgnoreCase( "Symbol" ) || range == CHAR_INTERVAL_SYMBOL ) {
            fontFamillyID = MetricsFontLayout.FONT_FAMILY_SYMBOL_ID;
        } else {
            // Any mapped name other than the three checked falls back to the serif family.
            final String mappedFontName = FontUtils.getFontMapping( fontName );
            if( mappedFontName.equalsIgnoreCase( "SERIF" ) ) {
                fontFamillyID = MetricsFontLayout.FONT_FAMILY_SERIF_ID;
            } else if( mappedFontName.equalsIgnoreCase( "SANSSERIF" ) ) {
                fontFamillyID = MetricsFontLayout.FONT_FAMILY_SANSSERIF_ID;
            } else if( mappedFontName.equalsIgnoreCase( "MONOSPACED" ) ) {
                fontFamillyID = MetricsFontLayout.FONT_FAMILY_MONOSPACED_ID;
            } else {
                // all other mappings use the serif family
                fontFamillyID = MetricsFontLayout.FONT_FAMILY_SERIF_ID;
            }
        }
        return fontFamillyID;
    }
}
