package com.inet.font.cache;

import com.inet.font.FontPool;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * A default implementation of a {@link FontCacheLocator} which creates and caches a {@link FontCache} per thread.
 *
 */
public class DefaultFontCacheLocator extends FontCacheLocator {
    private ThreadLocal<FontCache> threadCache;

    /**
     * Create a new {@link DefaultFontCacheLocator}
     */
    public DefaultFontCacheLocator() {
        init();
        // Any FontPool change replaces the ThreadLocal, so every thread gets a new FontCache on
        // its next call and the older caches are no longer reachable from this locator.
        FontPool.addChangeListener( new ChangeListener(){
            @Override
            public void stateChanged( ChangeEvent e ) {
                init();
            }
        });
    }

    private void init() {
        threadCache = new ThreadLocal<FontCache>() {
            protected FontCache createFontCache() {
                return new FontCache();
            }

            /**
             * {@inheritDoc}
             */
            @Override
            protected FontCache initialValue() {
                return createFontCache();
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FontCache getFontCache() {
        // Each thread gets its own FontCache, so the caches inside it are not shared between
        // threads.
        return threadCache.get();
    }
}
