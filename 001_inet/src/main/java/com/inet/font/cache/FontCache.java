package com.inet.font.cache;

import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.layout.AdobeArialBoldFontLayout;
import com.inet.font.layout.AdobeArialBoldItalicFontLayout;
import com.inet.font.layout.AdobeArialFontLayout;
import com.inet.font.layout.AdobeArialItalicFontLayout;
import com.inet.font.layout.AdobeHelveticaBoldFontLayout;
import com.inet.font.layout.AdobeHelveticaBoldObliqueFontLayout;
import com.inet.font.layout.AdobeHelveticaFontLayout;
import com.inet.font.layout.AdobeHelveticaObliqueFontLayout;
import com.inet.font.layout.AdobeSymbolFontLayout;
import com.inet.font.layout.FixedWidthFontLayout;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.JavaFontLayout;
import com.inet.font.layout.MetricsFontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.layout.TTFontLayout;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;

import java.awt.Font;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A Cache class for fonts.
 *
 */
public class FontCache {

    private final SoftFontLayoutMap layoutCache; //general layout cache
    private SoftFontLayoutMap adobeLayoutCache; //cache for adobe correction
    private boolean hasEudc = false;

    /**
     * Create a new cache instance.
     */
    public FontCache() {
        layoutCache = new SoftFontLayoutMap();
        adobeLayoutCache = new SoftFontLayoutMap();
        //check if there is an EUDC installed font
        if( FontPool.getInstalledFont( "EUDC", 0, null, null ) != null ) {
            // This is checked only once, when the cache is built. An EUDC font installed later is
            // seen only by a newer FontCache.
            hasEudc = true;
        }
    }

    /**
     * Get EUDC font to use symbols of the private use area of unicode.
     *
     * @param convertCharSize the font size in twips
     * @param style font style to determine 'Bold' or 'Italic'
     * @param frf an optional ReplacingFontFinder that may gives back an embedded version of the EUDC font if it exists.
     * @return a truetype font layout
     */
    public TTFontLayout getEUDCfont( final int convertCharSize, final int style, final ReplacingFontFinder frf ) {
        // Returns null without any lookup when no EUDC font was found at construction.
        if( !hasEudc ) {
            return null;
        }
        return getTTFontLayout( "EUDC", style, convertCharSize, frf );
    }

    /**
     * Get a font layout (truetype or java) object that can give back the font metrics for a certain font and font size.
     *
     * @param fontName the name of the font
     * @param ccFontStyle the font style using the definitions from {@link Font}
     * @param convertCharSize the font size in twips
     * @param onlyLogicalFonts option for logical fonts, not evaluated for the layout selection
     * @return a font layout. Never {@code null}.
     */
    public final @Nonnull FontLayout getFontLayout( final String fontName, final int ccFontStyle,
            final int convertCharSize, final boolean onlyLogicalFonts ) {
        return getFontLayout( fontName, ccFontStyle, convertCharSize, onlyLogicalFonts, true );
    }

    /**
     * Get a font layout (truetype or java) object that can give back the font metrics for a certain font and font size.
     * The isFractional option is only used to get the metric from the java font.
     * @param fontName the name of the font
     * @param ccFontStyle the font style using the definitions from {@link Font}
     * @param convertCharSize the font size in twips
     * @param onlyLogical option for logical fonts, not evaluated for the layout selection
     * @param isFractional the option for the Java font metrics if anti-aliasing is used therefore the layout with 0.5 pixel
     *          offsets at glyph positions is used not the integer one.
     * @return a font layout. Never {@code null}.
     */
    public final @Nonnull FontLayout getFontLayout( final String fontName, final int ccFontStyle, final int convertCharSize, final boolean onlyLogical, boolean isFractional ) {
        // Only the bold and italic bits are kept, so other style bits never create separate cache
        // entries. For example, 5 & 3 = 1, which is bold.
        final int style = ccFontStyle & (Font.BOLD | Font.ITALIC);
        FontLayout layout = layoutCache.get( fontName, style, convertCharSize );
        if( layout == null ) {
            if( FontUtils.getSettings().isUseNativeFonts() ) {
                InstalledFontTT ttFont = FontPool.getNonEmbeddedFont( fontName, style, null );
                // If there is no styled face, the plain file is used. The layout is still keyed by
                // the requested style and name.
                if( ttFont == null && style != 0 ) {
                    ttFont = FontPool.getNonEmbeddedFont( fontName, Font.PLAIN, null );
                }
                if( ttFont != null ) {
                    // take care that the cacheable layout has only the requested style and fontName.
                    layout = new TTFontLayout( ttFont, fontName, style, convertCharSize );
                }
            }
            // A cached layout is returned whatever isFractional is. The flag only affects a
            // JavaFontLayout built on a cache miss.
            if( layout == null ) {
                // fall back to the Java font
                layout = new JavaFontLayout( getFloatingFont( fontName, style, convertCharSize ), fontName,
                        convertCharSize, isFractional );
            }
            //add to the cache
            layoutCache.put( layout );
        }
        return layout;
    }

    /**
     * Get a truetype font layout object that can give back the font metrics for a certain font and font size.
     *
     * @param fontName the name of the font
     * @param ccFontStyle the font style to look up
     * @param convertCharSize the font size in twips
     * @param fontFinder a font finder that knows about the document fonts.
     * @return a truetype font layout
     */
    public final TTFontLayout getTTFontLayout( final String fontName, int ccFontStyle, final int convertCharSize,
            final ReplacingFontFinder fontFinder ) {
        ccFontStyle = ccFontStyle & (Font.BOLD | Font.ITALIC); //normalize

        //try to get from cache
        SoftFontLayoutMap aMap = null;
        // A font finder brings its own layout map, so document fonts are cached apart from the
        // general cache.
        if( fontFinder != null ) {
            aMap = fontFinder.getFontLayoutMap(); //use the layout cache of the font finder
        }
        if( aMap == null ) {
            aMap = layoutCache; //use the general layout cache
        }
        final FontLayout layout = aMap.get( fontName, ccFontStyle, convertCharSize );
        // A cached layout that is not a TTFontLayout (for example a JavaFontLayout) is ignored and
        // the truetype font is looked up again.
        if( layout instanceof TTFontLayout ) {
            // it is a truetype one, done
            return (TTFontLayout)layout;
        }

        // look up the font in the installed font map of the font finder first, then in the FontPool
        String compFontName = FontNameProcessor.getCompositeName( fontName, ccFontStyle );
        SubFontTT ttFont = null;
        Map<String, SubFontTT> installedFontMap = null;
        // The finder's installed font map is keyed by the composite name, for example "arial1" for
        // Arial bold.
        if( fontFinder != null ) {
            installedFontMap = fontFinder.getInstalledFontMap();
            ttFont = installedFontMap.get( compFontName );
        }
        if( ttFont == null ) {
            //get the font file (general embedded font cache or cache from the replacing font finder)
            ttFont = FontPool.getEmbeddedFont( fontName, ccFontStyle, fontFinder );
        }
        // put in cache of ReplacingFontFinder as discovered installed font
        if( ttFont != null && installedFontMap != null ) {
            // A font that FontPool found is remembered in the finder's map, so the next lookup
            // with this finder skips FontPool.
            installedFontMap.put( compFontName, ttFont );
        }

        if( ttFont != null ) {
            // skip fonts of a problematic font collection for the Java export
            if( fontFinder != null && fontFinder.isJAVA_EXPORT()
                    && ttFont.getTTFont().getFontCollection().isProblematic() ) {
                // This null is not cached, so the check runs again on each call for such a font.
                return null;
            }
            //use it to create a new font layout object
            TTFontLayout ttlayout = new TTFontLayout( ttFont, fontName, ccFontStyle, convertCharSize );
            //add to the cache
            aMap.put( ttlayout );
            return ttlayout;
        }
        // Returns null when neither the finder nor FontPool knows the font.
        return null;
    }

    /**
     * Get a Java font object in a floating size.
     *
     * @param fontName the name of the font
     * @param ccFontStyle the font style to look up
     * @param convertCharSize the font size in twips
     * @return a java AWT {@link Font}
     */
    public final Font getFloatingFont( final String fontName, final int ccFontStyle, final int convertCharSize ) {
        return FontUtils.getFloatingFont( fontName, ccFontStyle, convertCharSize );
    }

    /**
     * Get a font layout using adobe character widths.
     *
     * @param fontFamilyId the font family ID, or -1 to determine it from the font name
     * @param fontName the name of the font
     * @param ccFontStyle the font style to look up
     * @param convertCharSize the font size in twips
     * @param range two bit values stored as a long. See {@link FontLayout} for further
     *            explanations.
     * @return the layout object
     */
    public final FontLayout getAdobeFontLayout( int fontFamilyId, final String fontName, int ccFontStyle, final int convertCharSize,
            final long range ) {
        // The range is part of the key, so the same font and size with a different range gets its
        // own Adobe layout.
        FontLayout layout = adobeLayoutCache.get( fontName, ccFontStyle, convertCharSize, range );
        if( layout == null ) {
            //create a new Adobe layout which wraps the font layout that retrieves the font metrics
            if( fontFamilyId == -1 ) {
                // get family by name
                fontFamilyId = MetricsFontLayout.getFontFamilyId( fontName, range );
            }
            // The inner layout comes from the general cache with fractional metrics and is wrapped
            // by the Adobe layout chosen below.
            FontLayout fontLayout = getFontLayout( fontName, ccFontStyle, convertCharSize, false, true );
            // The style is masked to 0..3 here, so every inner switch matches one of its four
            // cases.
            ccFontStyle &= Font.BOLD | Font.ITALIC;
            // Family 1 selects the Arial width layouts, 2 a fixed-width layout and 3 the symbol
            // layout. Every other id, including an unresolved one, falls back to Helvetica.
            switch( fontFamilyId ) {
                case 1:
                    switch( ccFontStyle ) {
                        case Font.PLAIN:
                            layout = new AdobeArialFontLayout( fontLayout );
                            break;
                        case Font.BOLD:
                            layout = new AdobeArialBoldFontLayout( fontLayout );
                            break;
                        case Font.ITALIC:
                            layout = new AdobeArialItalicFontLayout( fontLayout );
                            break;
                        case Font.BOLD | Font.ITALIC:
                            layout = new AdobeArialBoldItalicFontLayout( fontLayout );
                            break;
                        default:
                            break;
                    }
                    break;
                case 2:
                    layout = new FixedWidthFontLayout( fontLayout );
                    break;
                // Only the symbol layout needs the range.
                case 3:
                    layout = new AdobeSymbolFontLayout( fontLayout, range );
                    break;
                default:
                    switch( ccFontStyle ) {
                        case Font.PLAIN:
                            layout = new AdobeHelveticaFontLayout( fontLayout );
                            break;
                        case Font.BOLD:
                            layout = new AdobeHelveticaBoldFontLayout( fontLayout );
                            break;
                        case Font.ITALIC:
                            layout = new AdobeHelveticaObliqueFontLayout( fontLayout );
                            break;
                        case Font.BOLD | Font.ITALIC:
                            layout = new AdobeHelveticaBoldObliqueFontLayout( fontLayout );
                            break;
                        default:
                            break;
                    }
                    break;
            }
            //add to the cache, with the range that the lookup above compares
            ( (MetricsFontLayout)layout ).setRange( range );
            adobeLayoutCache.put( layout );
        }
        return layout;
    }

}
