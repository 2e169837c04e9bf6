/*
 * Sets window icons from one image URL and, on macOS, the dock icon as well. setApplicationIcon
 * loads all images at the URL through IconLoader, gives the whole list to the window, then passes
 * it to setDockIconImage. That method picks the widest image and sets it through Taskbar on Java 9
 * and later, or by reflection on older runtimes.
 */
package com.inet.lib.ico;

import com.inet.lib.core.OS;
import com.inet.shared.utils.Version;

import java.awt.Image;
import java.awt.Taskbar;
import java.awt.Window;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Class to set the icon of a {@link Window}. On macOS the dock icon is set additionally.
 */
public class WindowIcon {

    /**
     * Application object obtained by reflection, cached after the first lookup so later calls skip
     * Class.forName.
     */
    private static Object dockApplication;

    /**
     * Set the application icon of a window
     *
     * @param window the window
     * @param imageUrl an {@link Image} URL
     */
    public static void setApplicationIcon( Window window, URL imageUrl ) {
        if( imageUrl == null ) {
            return;
        }
        List<? extends Image> images;
        try {
            images = IconLoader.readImages( imageUrl );
        } catch( IOException e ) {
            e.printStackTrace();
            return;
        }
        window.setIconImages( images );
        setDockIconImage( images );
    }

    /**
     * Set the biggest of the given images as dock icon if running on macOS
     *
     * @param images the icon images
     */
    public static void setDockIconImage( List<? extends Image> images ) {
        if( OS.isMac() ) {
            Image biggest = null;
            int biggestSize = 0;
            for( int i = 0; i < images.size(); i++ ) {
                Image image = images.get( i );
                // getWidth(null) returns -1 for an image whose width is not yet known, so such an
                // image is never picked; on equal widths the first one wins.
                int size = image.getWidth( null );
                if( size > biggestSize ) {
                    biggestSize = size;
                    biggest = image;
                }
            }
            if( biggest != null ) {
                try {
                    if( Version.getJavaVersion().getMajor() >= 9 ) {
                        Taskbar.getTaskbar().setIconImage( biggest );
                    } else {
                        if( dockApplication == null ) {
                            Class<?> c = Class.forName( "com.apple.eawt.Application" );
                            dockApplication = c.getMethod( "getApplication" ).invoke( c );
                        }
                        dockApplication.getClass().getMethod( "setDockIconImage", Image.class ).invoke( dockApplication, biggest );
                    }
                } catch( Throwable e ) {
                    // ignore that error
                    e.printStackTrace();
                }
            }
        }
    }
}
