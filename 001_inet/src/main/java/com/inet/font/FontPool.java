package com.inet.font;

import com.inet.font.cache.AWTFontMetricsCache;
import com.inet.font.cache.FontFamilyRegistry;
import com.inet.font.cache.FontLoader;
import com.inet.font.cache.InstalledFontLoader;
import com.inet.font.truetype.FontRegistry;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.font.truetype.InstalledFontTTSupplier;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Font management for AWT fonts, font metrics and embedded fonts.
 */
public class FontPool {

    /**
     * Serializes reloading and reading of the font family registry.
     */
    private static final Object lock = new Object();

    private static List<ChangeListener> listeners = new ArrayList<>();

    static void fontPathChanged( Object event ) {
        synchronized (lock) {
            loadInstalledFonts();
        }
        // Listeners run after the lock is released, so listener code never runs while the lock is
        // held.
        for( int i = 0; i < listeners.size(); i++ ) {
            listeners.get( i ).stateChanged( new ChangeEvent( event ) );
        }
    }

    public static void addChangeListener( ChangeListener listener ) {
        listeners.add( listener );
    }

    public static void removeChangeListener( ChangeListener listener ) {
        listeners.remove( listener );
    }

    /**
     * get java AWT.Font
     *
     * @param familyName AWT familiy name for font
     * @param style style of font
     * @param size size of font
     * @return AWT font
     */
    public static final Font getFont( String familyName, int style, int size ) {
        return FontLoader.getFont( familyName, style, size );
    }

    /**
     * Get font metrics for AWT font
     *
     * @return font metrics
     */
    public static final FontMetrics getFontMetrics( Font font ) {
        return AWTFontMetricsCache.getFontMetrics( font );
    }

    /**
     * find all installed fonts
     */
    public static final void loadInstalledFonts() {
        // Order matters: the registry is emptied first, EUDC characters are collected through
        // FontRegistry once installed fonts are loaded, and families are normalized last.
        FontFamilyRegistry.resetFamilies();
        InstalledFontLoader.loadInstalledFonts();
        EudcFonts.loadEudcChars();
        FontFamilyRegistry.normalizeFamilies();
    }

    /**
     * Get a embedded font.
     * 
     * @param family_name name of family
     * @param style style for font
     * @return the very font
     */
    public static final SubFontTT getEmbeddedFont( String family_name, int style, ReplacingFontFinder ff ) {
        // The true flag requests the embedded variant, which is returned as SubFontTT.
        return (SubFontTT)InstalledFontTTSupplier.getInstalledFont( family_name, style, null, true, ff );
    }

    /**
     * Get a non embedded font.
     *
     * @param family_name name of family
     * @param style style for font
     * @return the very font
     */
    public static final InstalledFontTT getNonEmbeddedFont( String family_name, int style, ReplacingFontFinder ff ) {
        // The false flag requests the non-embedded variant.
        return InstalledFontTTSupplier.getInstalledFont( family_name, style, null, false, ff );
    }

    /**
     * Get a embedded font.
     *
     * @param family_name name of family
     * @param style style for font
     * @return the very font
     */
    public static final SubFontTT getInstalledFont( String family_name, int style, IRendererPostscript renderer,
                                                    ReplacingFontFinder ff ) {
        return (SubFontTT)InstalledFontTTSupplier.getInstalledFont( family_name, style, renderer, true, ff );
    }

    /**
     * get fonts installed in system, loads them first if needed
     *
     * @return contains available fonts in system
     */
    public static List<FontFamily> getFontInstalled() {
        // Double-checked: the first caller loads fonts under the lock, and later callers skip
        // loading.
        if( !FontRegistry.isInitialized() ) {
            synchronized (lock) {
                if( !FontRegistry.isInitialized() ) {
                    loadInstalledFonts();
                }
            }
        }
        // Normalization runs on every call and under the lock, so it never overlaps a reload.
        synchronized (lock) {
            FontFamilyRegistry.normalizeFamilies();
            return FontFamilyRegistry.getFamilies();
        }
    }

    /**
     * add font from file
     *
     * @param fileName path of the font file
     */
    public static void addFontExt( String fileName ) {
        // Registers this one file only. Unlike fontPathChanged, it notifies no listener.
        FontRegistry.registerFontFile( fileName, 0, false );
    }
}
