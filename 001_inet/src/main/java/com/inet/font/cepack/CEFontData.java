/*
 * Loads the AFM metrics of the standard PDF fonts from the PDFBox resources once per family and
 * style, and keeps them in a shared cache. Glyph widths are stored by Unicode code point,
 * translated from glyph names through the Adobe Glyph List, so callers can measure text characters
 * directly. getInstance normalizes the family and style and builds a missing entry under a lock.
 * After that, an instance is only read.
 */
package com.inet.font.cepack;

import com.inet.font.layout.MetricsFontLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.fontbox.afm.AFMParser;
import org.apache.fontbox.afm.CharMetric;
import org.apache.fontbox.afm.FontMetrics;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

/**
 * The character widths of one of the standard PDF fonts, read from the AFM file that PDFBox ships. The widths are in
 * 1/1000 em and found by the Unicode value of a character, so that every glyph of the font, including the Central
 * European ones, can be measured.
 */
public class CEFontData {

    /**
     * The AFM names by font family id (serif, sans serif, monospaced, symbol) and style (plain, bold, italic, bold
     * italic).
     */
    private static final String[][] AFM_NAMES = { { "Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic" },
        { "Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique" },
        { "Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique" }, { "Symbol" } };

    /**
     * A lazy cache indexed like AFM_NAMES; Symbol uses only [3][0].
     */
    private static final CEFontData[][] INSTANCES = new CEFontData[4][4];

    /**
     * Width in 1/1000 em by code point; glyphs without a Unicode mapping are left out.
     */
    private final Map<Integer, Integer> widths = new HashMap<>();

    private final int ascent;

    private final int descent;

    /**
     * Read the metrics of a font.
     *
     * @param afmName the name of the AFM file
     */
    private CEFontData( String afmName ) {
        FontMetrics metrics;
        // GlyphList's class loader locates PDFBox's bundled AFM files; an IOException or
        // NullPointerException while reading becomes an IllegalStateException that names the font.
        try( InputStream in = GlyphList.class.getResourceAsStream( "/org/apache/pdfbox/resources/afm/" + afmName + ".afm" ) ) {
            metrics = new AFMParser( in ).parse( true );
        } catch( IOException | NullPointerException ex ) {
            throw new IllegalStateException( "The metrics of the standard font " + afmName + " can't be read", ex );
        }
        ascent = Math.round( metrics.getAscender() );
        descent = Math.round( metrics.getDescender() );
        GlyphList glyphList = GlyphList.getAdobeGlyphList();
        for( CharMetric metric : metrics.getCharMetrics() ) {
            String unicode = glyphList.toUnicode( metric.getName() );
            if( unicode != null ) {
                // Only the first code point of the mapped string counts, and putIfAbsent keeps the
                // first glyph met for a code point.
                widths.putIfAbsent( unicode.codePointAt( 0 ), Math.round( metric.getWx() ) );
            }
        }
        // the no-break space and the soft hyphen are written with the glyphs space and hyphen (PDF WinAnsiEncoding)
        widths.putIfAbsent( 0xA0, widths.get( 0x20 ) );
        // Both entries are added only when no glyph already maps to the code point, so a real
        // width wins.
        widths.putIfAbsent( 0xAD, widths.get( 0x2D ) );
    }

    /**
     * Get the metrics of a standard font.
     *
     * @param familyId the font family id, see {@link MetricsFontLayout#getFontFamilyId(String, long)}; an undefined id
     *            gives the sans serif font
     * @param style the font style, see {@link java.awt.Font#getStyle()}
     * @return the metrics
     */
    public static CEFontData getInstance( int familyId, int style ) {
        if( familyId < 0 || familyId >= AFM_NAMES.length ) {
            // Any id outside 0..3, e.g. -1 or 7, falls back to sans serif.
            familyId = MetricsFontLayout.FONT_FAMILY_SANSSERIF_ID;
        }
        String[] names = AFM_NAMES[familyId];
        // Symbol has one style, so every style maps to 0. Otherwise & 3 keeps the bold and italic
        // bits, e.g. Font.BOLD | Font.ITALIC = 3 selects Helvetica-BoldOblique.
        style = names.length == 1 ? 0 : style & 3;
        // Locking the array ensures each font is parsed only once, even when several first calls
        // run at the same time.
        synchronized( INSTANCES ) {
            CEFontData data = INSTANCES[familyId][style];
            if( data == null ) {
                INSTANCES[familyId][style] = data = new CEFontData( names[style] );
            }
            return data;
        }
    }

    /**
     * Gets the width of a character.
     *
     * @param c the Unicode value of the character
     * @return the width in 1/1000 em, 0 if the font has no glyph for it
     */
    public int getCharWidth( int c ) {
        Integer width = widths.get( c );
        // A missing glyph measures 0 rather than failing.
        return width == null ? 0 : width;
    }

    /**
     * The ascent of the font.
     *
     * @return the ascent in 1/1000 em
     */
    public int getAscent() {
        return ascent;
    }

    /**
     * The descent of the font, a negative value.
     *
     * @return the descent in 1/1000 em
     */
    public int getDescent() {
        return descent;
    }
}
