package com.inet.font.cache;

import com.inet.logging.LogManager;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Optimizing font loading slightly by reducing the number of cached fonts and restricting direct access from the engine
 * in that way
 */
public class FontLoader {

    private static final Map<String, Font> fontCache = new ConcurrentHashMap<>( 128 );
    /**
     * Marker stored after an alias file fails to load, so the file is not read again.
     */
    private static final Font nullFont = new Font("NULL", 0,0);

    /**
     * Return the loaded Font. First look up the font in {@link FontAliasMap} if an override is defined. The nullFont
     * marker prevents trying to load the same broken font again and again.
     * 
     * @param name the name of the Font, never {@code null}
     * @param style the style of the font
     * @param size the size of the font, must be greater 0
     * @return the loaded font, never {@code null}
     */
    public static Font getFont(String name, int style, int size) {
        String compositeName = FontNameProcessor.getCompositeName( name, style );
        style = style & (Font.BOLD | Font.ITALIC);
        Font font = null;

        String fontAlias = FontAliasMap.getAlias( compositeName );

        // The whole lookup runs under the lock, so a font file is read and derived at most once
        // per key.
        synchronized( fontCache ) {
            if( fontAlias != null ) {
                // Size and alias path are part of the key, so each size of an aliased font is
                // cached separately.
                String fontKey = compositeName + "~" + size + "~" + fontAlias;
                font = fontCache.get( fontKey );
                // Any cached entry, whether a real font or the marker, means this file was already
                // tried.
                if( font == nullFont || font != null ) {
                    // already loaded
                    if( font == nullFont ) {
                        font = null;
                    }
                } else {
                    InputStream is = null;
                    try {
                        // only load from alias for a document to get something useful out
                        is = new FileInputStream( fontAlias );
                        font = Font.createFont( Font.TRUETYPE_FONT, is );
                        if( font != null ) {
                            // The float cast is required because deriveFont(int) would set the
                            // style instead of the size.
                            font = font.deriveFont( (float)size );
                            font = font.deriveFont( style );
                            fontCache.put( fontKey, font );
                        }
                    } catch( FontFormatException | IOException e ) {
                        LogManager.getApplicationLogger().warn( e );
                        // On the failing call itself font stays null, so the plain Font below is
                        // used.
                        fontCache.put( fontKey, nullFont );
                    } finally {
                        if( is != null ) {
                            try {
                                is.close();
                            } catch( Exception e ) {
                                // nothing
                            }
                        }
                    }
                }
            }
            if( font == null ) {
                // The fallback key is the name followed by the style and size, each stored as a
                // single char.
                StringBuffer key = new StringBuffer( name );
                key.append( (char)style );
                key.append( (char)size );
                String fontKey = key.toString();
                font = fontCache.get( fontKey );
                if( font == null ) {
                    font = new Font( name, style, size );
                    fontCache.put( fontKey, font );
                }
            }
        }
        return font;
    }
}
