package com.inet.font.cache;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Toolkit;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache for AWT FontMetrics.
 * <p>To ensure that only one FontMetrics object exists per font the metrics are cached in a map.
 * 
 */
public class AWTFontMetricsCache {
    /**
     * Keyed by Font, so two Font objects that are equal share one cached FontMetrics entry.
     * Entries are never removed.
     */
    private static final Map<Font,FontMetrics> metricsCache = new ConcurrentHashMap<Font, FontMetrics>( 128 );

    /**
     * Return the FontMetrics of an AWT font, if necessary initialize a new FontMetrics.
     *
     * @param awtFont an AWT font
     * @return the AWT FontMetrics of the font
     */
    @SuppressWarnings( "deprecation")
    public static final FontMetrics getFontMetrics( Font awtFont ){
        FontMetrics metrics = metricsCache.get( awtFont );
        if( metrics == null){
            // Checked again under the lock so that concurrent first callers ask the Toolkit only
            // once and all receive the same FontMetrics object.
            synchronized( metricsCache ) {
                metrics = metricsCache.get( awtFont );
                if( metrics == null ){
                    metrics = Toolkit.getDefaultToolkit().getFontMetrics( awtFont );
                    metricsCache.put( awtFont, metrics );
                }
            }
        }
        return metrics;
    }
}
