package com.inet.font;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.TextAttribute;
import java.awt.image.BufferedImage;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ForkJoinPool;

/**
 * Font related utility methods.
 */
public class FontUtils {

    /**
     * Rank for the most common fonts like Arial, Times New Roman and Courier New.
     */
    public static final int FONT_RANK_HIGH = 1;

    /**
     * Rank for common fonts like Calibri.
     */
    public static final int FONT_RANK_NORMAL = 2;

    /**
     * Rank for special fonts, for example fonts for east asian or thai characters.
     */
    public static final int FONT_RANK_SPECIAL = 5;

    /**
     * Rank for fonts with a low priority.
     */
    public static final int FONT_RANK_LOW = 7;

    /**
     * Rank for unknown fonts.
     */
    public static final int FONT_RANK_UNKNOWN = 10;

    /**
     * Returns a mapping from a font name to one of the "SERIF", "SANSSERIF" or "MONOSPACED"
     *
     * @param fontName String
     */
    public static String getFontMapping( String fontName ) {
        String pdfFontName = findFontFamilyType( fontName );
        if( pdfFontName == null ) {
            pdfFontName = "SANSSERIF";
        }
        return pdfFontName;
    }

    /**
     * Returns the type of a font as one of the "SERIF", "SANSSERIF" or "MONOSPACED" based on the given fontname.
     *
     * @param fontname Fontname
     * @return "SERIF", "SANSSERIF" or "MONOSPACED"
     */
    public static String findFontFamilyType( String fontname ) {
        // fontname must not be null. The checks below run in order, and the first hit wins.
        fontname = fontname.toLowerCase();
        // compare lowercase for contains check
        if( fontname.indexOf( "sansserif" ) != -1 || fontname.indexOf( "sans serif" ) != -1 ) {
            return "SANSSERIF";
        }
        // This must stay after the sans serif checks, because "serif" is contained in "sansserif":
        // "Microsoft Sans Serif" maps to SANSSERIF.
        if( fontname.indexOf( "serif" ) != -1 ) {
            return "SERIF";
        }
        if( fontname.indexOf( "monospaced" ) != -1 ) {
            return "MONOSPACED";
        }
        if( fontname.indexOf( "browallia" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontname.indexOf( "cordia" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontname.indexOf( "angsana" ) != -1 ) {
            return "SERIF";
        }
        if( fontname.indexOf( "gulim" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontname.indexOf( "batang" ) != -1 ) {
            return "SERIF";
        }
        if( fontname.indexOf( "gothic" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontname.indexOf( "mincho" ) != -1 ) {
            return "SERIF";
        }
        // These are exact matches, not substring tests, as are "helvetica", "verdana", "dialog"
        // and "dialoginput" below. Because "dialog" is exact, "dialoginput" does not map to
        // SANSSERIF.
        if( fontname.equals( "david" ) ) {
            return "SERIF";
        }
        if( fontname.indexOf( "simsun" ) != -1 ) {
            return "SERIF";
        }
        if( fontname.indexOf( "mingliu" ) != -1 ) {
            return "SERIF";
        }
        if( fontname.indexOf( "arial" ) != -1 ) {
            return "SANSSERIF";
        }
        if( fontname.indexOf( "times" ) != -1 ) {
            return "SERIF";
        }
        if( fontname.indexOf( "courier" ) != -1 ) {
            return "MONOSPACED";
        }
        if( fontname.equals( "helvetica" ) ) {
            return "SANSSERIF";
        }
        if( fontname.equals( "verdana" ) ) {
            return "SANSSERIF";
        }
        if( fontname.equals( "dialog" ) ) {
            return "SANSSERIF";
        }
        if( fontname.equals( "dialoginput" ) ) {
            return "MONOSPACED";
        }
        if( fontname.indexOf( "comic" ) != -1 ) {
            return "SANSSERIF";
        }
        // Unknown names fall back to SANSSERIF.
        return "SANSSERIF";
    }

    /**
     * Creates a font with a floating point size.
     *
     * @param name The font name
     * @param style The font style
     * @param sizeTwips The size of the font in twips
     * @return {@link Font}
     */
    public static final Font getFloatingFont( String name, int style, int sizeTwips ) {
        // Keeps only the bold (1) and italic (2) bits of the AWT style.
        int s = style & 3;
        Map<TextAttribute, Object> fontAttributes = new Hashtable<>();
        // Divides by 15 twips per unit, i.e. 96 units per inch: 240 twips give size 16.0.
        float size = sizeTwips / 15f;
        fontAttributes.put( TextAttribute.SIZE, size );
        fontAttributes.put( TextAttribute.FAMILY, name );
        if( (s & 1) > 0 ) {
            fontAttributes.put( TextAttribute.WEIGHT, TextAttribute.WEIGHT_BOLD );
        }
        if( (s & 2) > 0 ) {
            // Italic is expressed as oblique posture.
            fontAttributes.put( TextAttribute.POSTURE, TextAttribute.POSTURE_OBLIQUE );
        }
        return new Font( fontAttributes );
    }

    /**
     * Get the font rank for font selection.
     *
     * @param installedFontName name of the font
     * @return the rank
     */
    public static int getFontRank( String installedFontName ) {
        // Any name not listed stays FONT_RANK_UNKNOWN.
        int rank = FONT_RANK_UNKNOWN; // default
        // Names compare ignoring case, except the "Arial Unicode" prefix, which is case-sensitive.
        // Plain "Arial" is tested first, so "Arial Unicode MS" falls through to FONT_RANK_SPECIAL.
        if( installedFontName.equalsIgnoreCase( "Arial" ) ) {
            rank = FONT_RANK_HIGH;
        } else if( installedFontName.equalsIgnoreCase( "Calibri" ) ) {
            rank = FONT_RANK_NORMAL;
        } else if( installedFontName.equalsIgnoreCase( "Times New Roman" ) ) {
            rank = FONT_RANK_HIGH;
        } else if( installedFontName.equalsIgnoreCase( "Courier New" ) ) {
            rank = FONT_RANK_HIGH;
        } else if( installedFontName.startsWith( "Arial Unicode" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Browallia" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Cordia" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Angsana New" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Gulim" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Batang" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "MS Gothic" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Mincho" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Simsun" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Mingliu" ) ) {
            rank = FONT_RANK_SPECIAL;
        } else if( installedFontName.equalsIgnoreCase( "Verdana" ) ) {
            rank = FONT_RANK_SPECIAL;
        }
        return rank;
    }

    /**
     * Returns if a font is not proportional. Only the most common fonts that are not proportional are added.
     *
     * @param installedFontName font name
     * @return true if not proportional
     */
    public static boolean isNotProportional( String installedFontName ) {
        // Only exact names count after lowercasing, so "Courier New Bold" returns false.
        installedFontName = installedFontName.toLowerCase();
        if( installedFontName.equals( "courier new" ) ) {
            return true;
        }
        if( installedFontName.equals( "ms gothic" ) ) {
            return true;
        }
        if( installedFontName.equals( "ms mincho" ) ) {
            return true;
        }
        if( installedFontName.equals( "simsun" ) ) {
            return true;
        }
        if( installedFontName.equals( "mingliu" ) ) {
            return true;
        }
        return false;
    }

    /**
     * Convert String to bytes, using the low byte of each char.
     *
     * @param str the String
     * @return byte array
     */
    public static byte[] getBytes( String str ) {
        byte[] barr = new byte[str.length()];
        for( int i = 0; i < str.length(); i++ ) {
            barr[i] = (byte)str.charAt( i );
        }
        return barr;
    }

    private static FontSettings settings;

    /**
     * Get the settings for fonts.
     *
     * @return the settings
     */
    public static FontSettings getSettings() {
        // The default is created on first use unless setSettings ran before. It has an empty font
        // path and native fonts enabled.
        if( settings == null ) {
            // default implementation
            settings = new FontSettings() {

                @Override
                public String getFontPath() {
                    return "";
                }

                @Override
                public boolean isUseNativeFonts() {
                    return true;
                }
            };
        }
        return settings;
    }

    /**
     * Set the settings for fonts.
     *
     * @param settings the settings
     */
    public static void setSettings( FontSettings settings ) {
        // Passing null makes the next getSettings call install the default again.
        FontUtils.settings = settings;
    }

    /**
     * Settings for fonts.
     */
    public static abstract class FontSettings {

        /**
         * Fire that the font path has changed. This is for all services that are using the settings.
         *
         * @param source the source of the change
         */
        public void fontPathChanged( Object source ) {
            // Only the active settings object reacts, so a replaced instance cannot trigger
            // reloads.
            if( getSettings() == this ) {
                // Fonts are reloaded synchronously before the provider refresh is queued, so the
                // rebuilt list sees the new fonts.
                FontPool.fontPathChanged( source );
                refreshFontProvider();
            }
        }

        /**
         * Fire that the using native fonts has changed. This is for all services that are using the settings.
         *
         * @param source the source of the change
         */
        public void useNativeFontsChanged( Object source ) {
            if( getSettings() == this ) {
                // The native flag is read in FontProvider.createFontList, so rebuilding the
                // provider list is enough and FontPool is not reloaded.
                refreshFontProvider();
            }
        }

        /**
         * Refresh the {@link FontProvider} in the background.
         */
        private void refreshFontProvider() {
            // Runs on the common pool so callers do not wait for the rebuild. Only the current
            // FontProvider instance is refreshed.
            ForkJoinPool.commonPool().execute( () -> AccessController.doPrivileged( (PrivilegedAction<Void>)() -> {
                FontProvider fp1 = FontProvider.getInstance();
                // Clears the cached list, firing listeners if one existed, so the following call
                // rebuilds it at once.
                fp1.stateChanged( null );
                fp1.getAvailableFonts();
                return null;
            } ) );
        }

        /**
         * Get the path to all fonts on the system.
         *
         * @return the path to the fonts
         * @see FontPool#fontPathChanged(Object)
         */
        public abstract String getFontPath();

        /**
         * Get rules for using native fonts.
         *
         * @return rules for using native fonts.
         */
        public abstract boolean isUseNativeFonts();
    }

    /**
     * Check if the font can display 'Test' but renders it without width.
     * @param font the font to check
     * @return true - if the font can display the characters but the text has no width, false - otherwise
     */
    public static boolean isProblematicFont( Font font ) {
        // A fixed 18-point size makes the width test independent of the size the font was created
        // with.
        font = font.deriveFont( 18f );
        String arrayOfLetters = "Test"; // !!! ALWAYS ENGLISH WORD LATIN LETTERS !!!
        for( int i = 0; i < arrayOfLetters.length(); i++ ) {
            // A font lacking any of the letters is not judged here and counts as not problematic.
            if( !font.canDisplay( arrayOfLetters.charAt( i ) ) ) {
                return false;
            }
        }
        // The 1x1 image only supplies a Graphics2D for measuring; nothing is drawn.
        BufferedImage nativeImage = new BufferedImage( 1, 1, BufferedImage.TYPE_INT_RGB );
        Graphics2D g = nativeImage.createGraphics();
        g.setFont( font );
        return g.getFontMetrics().stringWidth( arrayOfLetters ) <= 0;
    }

    /**
     * Get the font family type ID for a font name. All fonts are mapped based on the font name to one of the three font
     * families SansSerif, Serif and Monospaced.
     *
     * @param fontName the name of the original font.
     * @return 0 for Serif, 1 for SansSerif, 2 for Monospaced
     */
    public static int getFontFamilyTypeID( String fontName ) {
        // Uses the same name rules as findFontFamilyType, so for example "Courier New" gives 2.
        switch( findFontFamilyType( fontName ) ) {
            case "SERIF":
                return 0;
            case "MONOSPACED":
                return 2;
            case "SANSSERIF":
            default:
                return 1;
        }
    }

    /**
     * Checks if the character is in one of the EUDC areas.
     *
     * @param c the Unicode code point
     * @return true, if it is in an EUDC area
     */
    public static boolean isEudcChar( int c ) {
        // PUA P1: J-EUDC<=>Unicode
        if( c >= 0xE000 && c <= 0xF8FF ) {
            return true;
        }
        // PUA planes 15 and 16
        if( c >= 0xf0000 && c <= 0x10ffff ) {
            return true;
        }
        // CP 950
        return (c >= 0x8140 && c <= 0x8dff);
    }
}
