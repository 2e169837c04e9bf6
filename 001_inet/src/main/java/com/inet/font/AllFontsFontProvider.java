package com.inet.font;

import java.awt.GraphicsEnvironment;

/**
 * The provider with the font selection from all system fonts.
 */
public class AllFontsFontProvider extends FontProvider {

    /**
     * Created when the class loads, so the local graphics environment is queried at that point.
     */
    private static AllFontsFontProvider instance =
            new AllFontsFontProvider(GraphicsEnvironment.getLocalGraphicsEnvironment());

    AllFontsFontProvider( GraphicsEnvironment graphicsEnvironment ) {
        super(graphicsEnvironment);
    }

    /**
     * Gets the instance.
     * 
     * @return instance
     */
    public static AllFontsFontProvider getInstance() {
        return instance;
    }

    /**
     * Check if the {@link GraphicsEnvironment} is allowed to get fonts from system.
     * 
     * @return true if the fonts of the system are used
     */
    @Override
    protected boolean isNativeFontsEnabled() {
        // Always true, so the font list merges every system font regardless of
        // FontSettings.isUseNativeFonts().
        return true;
    }
}
