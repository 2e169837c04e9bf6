/*
 * Looks a font up first in the session font cache under the composite name of family and style,
 * and then in the font registry. It wraps a newly created face either as an embeddable SubFontTT
 * or as a plain InstalledFontTT.
 */
package com.inet.font.truetype;

import com.inet.font.FontPool;
import com.inet.font.IRendererPostscript;
import com.inet.font.cache.FontNameProcessor;

import javax.annotation.Nullable;

/**
 * Supplies the fonts of the session and of the font path.
 */
public class InstalledFontTTSupplier {

    /**
     * Get a font of the current session or of the font path. The fonts of the font path are loaded on the first
     * call.
     *
     * @param familyName the name of the font
     * @param style the style of the font
     * @param postscript the PostScript renderer that the font is created for, or null
     * @param embedded true, to get a {@link SubFontTT} that is embedded into a document
     * @param fontFinder the finder of the replacing fonts of the document, not needed to create the font
     * @return the font, null if there is no such font
     */
    public static @Nullable InstalledFontTT getInstalledFont( String familyName, int style, IRendererPostscript postscript,
                                                              boolean embedded, ReplacingFontFinder fontFinder ) {
        TrueTypeFontFactory factory = SessionFontFactoryCache.getFontFace( FontNameProcessor.getCompositeName( familyName, style ) );
        if( factory == null ) {
            // The registry is filled by FontPool.getFontInstalled, so that call is made only while
            // the registry is not initialized.
            if( !FontRegistry.isInitialized() ) {
                FontPool.getFontInstalled();
            }
            factory = FontRegistry.getFactory( familyName, style );
        }
        if( factory == null ) {
            return null;
        }
        // Each call creates a new TTFont from the factory.
        TTFont font = factory.createFont( postscript );
        return embedded ? new SubFontTT( font, factory ) : new InstalledFontTT( font, factory );
    }
}
