package com.inet.font;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.annotation.SuppressFBWarnings;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The provider with the default font selection. The fonts will be given by the {@link FontPool}.
 */
public class FontProvider extends AbstractFontProvider implements ChangeListener {

    private static FontProvider instance;

    static {
        // The default instance is registered as a FontPool listener as soon as the class loads.
        setInstance( new FontProvider( GraphicsEnvironment.getLocalGraphicsEnvironment() ) );
    }

    private String defaultFontName = DEFAULT_FONT;

    private GraphicsEnvironment graphicsEnvironment;

    /**
     * Starts empty, so isEmbeddedFont is false for every family until the first font list is
     * built.
     */
    private List<FontFamily> embeddedFontList = new ArrayList<>();

    private volatile List<FontFamily> availableFontList;

    FontProvider( GraphicsEnvironment graphicsEnvironment ) {
        this.graphicsEnvironment = graphicsEnvironment;
    }

    /**
     * called if font settings is changed and fontpool is refreshed. resets {@link #availableFontList} and invoke
     * {@link #fireChangeEvent()}
     */
    @Override
    public void stateChanged( ChangeEvent e ) {
        // Only a list that was built is cleared and announced. Before the first getAvailableFonts
        // call, nothing is fired.
        if( availableFontList != null ) {
            availableFontList = null;
            fireChangeEvent();
        }
    }

    /**
     * Gets the instance.
     *
     * @return instance
     */
    public static FontProvider getInstance() {
        return instance;
    }

    static void setInstance( FontProvider instance ) {
        // The old instance is unregistered first so only the current provider reacts to FontPool
        // changes. Passing null leaves none registered.
        if( FontProvider.instance != null ) {
            FontPool.removeChangeListener( FontProvider.instance );
        }
        FontProvider.instance = instance;
        if( instance != null ) {
            FontPool.addChangeListener( instance );
        }
    }

    /**
     * Returns a list with available fonts.
     *
     * @return list with families
     */
    @Override
    public List<FontFamily> getAvailableFonts() {
        // The list is built lazily once. stateChanged sets the field back to null to force a
        // rebuild.
        List<FontFamily> list = availableFontList;
        if( list == null ) {
            synchronized (this) {
                list = availableFontList;
                if( list == null ) {
                    list = createFontList();
                    availableFontList = list;
                }
            }
        }
        return list;
    }

    /**
     * Create font list for {@link #getAvailableFonts()}
     *
     * @return list of fonts
     */
    protected List<FontFamily> createFontList() {
        // Families flagged problematic are left out of both lists.
        List<FontFamily> systemFontList =
                FontPool.getFontInstalled().stream().filter( f -> !f.getIsProblematic() ).collect( Collectors.toList() );

        // Copied before system fonts are merged, so isEmbeddedFont holds only for families coming
        // from FontPool.
        this.embeddedFontList = new ArrayList<>( systemFontList );

        if( isNativeFontsEnabled() ) {
            for( final Font font : graphicsEnvironment.getAllFonts() ) {
                if( font != null ) {
                    // Lookup is by English family name. getAllFonts yields every face, so the
                    // faces of one family hit the entry added for the first face.
                    int index = indexOfFontFamily( systemFontList, font.getFamily( Locale.ENGLISH ) );
                    if( index == -1 ) {
                        // The localized name comes from the default locale, and the technical name
                        // is in English.
                        systemFontList.add( new FontFamily( font.getFamily(), font.getFamily( Locale.ENGLISH ) ) );
                    } else {
                        systemFontList.get( index ).setInstalledInSystem();
                    }
                }
            }
            // FontPool families not seen among AWT fonts are registered with AWT from their file.
            // Families just added from AWT have no path, so registering them does nothing.
            for( FontFamily fontFamily : systemFontList ) {
                if( !fontFamily.isInstalledInSystem() ) {
                    registerFontFile( fontFamily );
                }
            }
        } else {
            // Without native fonts, only the Java logical fonts are added to the FontPool
            // families.
            systemFontList.addAll( JAVA_FONTS );
        }

        // Sorted ignoring case by the name shown to users.
        Collections.sort( systemFontList, new LocalizedNameComparator() );

        return systemFontList;
    }

    /**
     * Check if the {@link GraphicsEnvironment} is allowed to get fonts from system.
     *
     * @return true if the fonts of the system are used
     */
    protected boolean isNativeFontsEnabled() {
        return FontUtils.getSettings().isUseNativeFonts();
    }

    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Caller must check it")
    private void registerFontFile( FontFamily fontFamily ) {
        Logger logger = LogManager.getApplicationLogger();
        String fontPath = fontFamily.getFontPath();
        try {
            if( fontPath != null ) {
                GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                Font font = Font.createFont( Font.TRUETYPE_FONT, new File( fontPath ) );
                if( logger.isDebug() ) {
                    logger.debug( "Register font " + font.getFamily( Locale.ENGLISH ) + " in runtime from " + fontPath );
                }
                env.registerFont( font );
            }
        } catch( Throwable e ) {
            logger.debug( fontPath );
            logger.error( e );
        }
    }

    /**
     * Find exists fontfamily index in list
     *
     * @param familyName family name to find
     * @return index of font family name in list or -1 if not exists yet
     */
    private static int indexOfFontFamily( List<FontFamily> list, String familyName ) {
        // Technical names are searched over the whole list before localized names, so a technical
        // match wins over an earlier localized one.
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get( i ).getName().equalsIgnoreCase( familyName ) ) {
                return i;
            }
        }
        for( int i = 0; i < list.size(); i++ ) {
            if( list.get( i ).getLocalizedName().equalsIgnoreCase( familyName ) ) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Gets the default font name for this provider
     *
     * @return not null font name
     */
    @Override
    public String getDefaultFont() {
        return defaultFontName;
    }

    @Override
    public boolean isEmbeddedFont( FontFamily familyName ) {
        return embeddedFontList.contains( familyName );
    }

    /**
     * Comparator for FontFamily objects based on their localized names.
     */
    private static class LocalizedNameComparator implements Comparator {
        /**
         * Compares the localized names of two FontFamily objects in an ignore-case manner.
         *
         * @param fontFamily1 the first {@link FontFamily} object
         * @param fontFamily2 the second {@link FontFamily} object
         * @return a negative integer, zero, or a positive integer if the first font family's localized name is less than,
         *         equal to, or greater than the second font family's localized name, ignoring case considerations
         */
        public int compareLocalizedNames( FontFamily fontFamily1, FontFamily fontFamily2 ) {
            String localizedFontName1 = fontFamily1.getLocalizedName();
            String localizedFontName2 = fontFamily2.getLocalizedName();
            return localizedFontName1.compareToIgnoreCase( localizedFontName2 );
        }

        /**
         * Compares two objects, casting them to FontFamily, and delegates the comparison to the compareLocalizedNames method.
         *
         * @param obj1 the first object to compare (should be a FontFamily)
         * @param obj2 the second object to compare (should be a FontFamily)
         * @return a negative integer, zero, or a positive integer if obj1 should be sorted before, equal to, or after obj2
         */
        @Override
        public int compare( Object obj1, Object obj2 ) {
            return compareLocalizedNames( (FontFamily)obj1, (FontFamily)obj2 );
        }
    }
}
