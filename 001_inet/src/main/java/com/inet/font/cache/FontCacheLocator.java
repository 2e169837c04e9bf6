package com.inet.font.cache;

import javax.annotation.Nonnull;

/**
 * Provider of a cache for fonts instances. Currently there is only {@link FontCache}.
 *
 */
public abstract class FontCacheLocator {


    /**
     * Set at class load, and setFontCacheLocator never stores null, so get() always returns a
     * locator.
     */
    @Nonnull
    private static FontCacheLocator instance = new DefaultFontCacheLocator();

    /**
     * Set font cache locator
     * @param instance set the instance
     */
    public static synchronized void setFontCacheLocator(FontCacheLocator instance) {
        // The parameter shadows the field. This replaces the argument, and passing null restores a
        // fresh default locator.
        if (instance == null) {
            instance = new DefaultFontCacheLocator();
        }
        FontCacheLocator.instance = instance;
    }

    /**
     * Get the instance of the locator
     *
     * @return the locator instance, never {@code null}
     */
    public static synchronized FontCacheLocator get() {
        return instance;
    }

    /**
     * Get cache for fonts.
     * @return a font cache (not null)
     */
    public abstract FontCache getFontCache();

}
