/*
 * Singleton giving library classes their icons from an images folder beside this class, and the
 * config logger as their logger.
 */
package com.inet.lib.core;

import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.awt.image.BufferedImage;
import java.net.URL;

import javax.annotation.Nonnull;
import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Access to the icons and the logging of the Swing library classes.
 */
public class LibBase {

    private static final LibBase INSTANCE = new LibBase();

    /**
     * @return the only instance
     */
    public static @Nonnull LibBase getInstance() {
        return INSTANCE;
    }

    /**
     * Load an icon from the folder com/inet/lib/core/images.
     *
     * @param name the file name of the icon
     * @return the icon, or an empty icon of 16x16 pixels if there is no such file
     */
    public @Nonnull Icon getIcon( @Nonnull String name ) {
        // The resource name is relative, so it resolves against this class's package: "x.png" is
        // looked up as com/inet/lib/core/images/x.png.
        URL url = LibBase.class.getResource( "images/" + name );
        if( url == null ) {
            getLogHandler().error( "Icon not found: " + name );
            // A missing icon is logged and replaced by a blank transparent 16x16 image, so callers
            // never get null.
            return new ImageIcon( new BufferedImage( 16, 16, BufferedImage.TYPE_INT_ARGB ) );
        }
        return new ImageIcon( url );
    }

    /**
     * @return the logger of the library
     */
    public @Nonnull Logger getLogHandler() {
        return LogManager.getConfigLogger();
    }
}
