package com.inet.font.cache;

import com.inet.font.FontUtils;
import com.inet.font.truetype.FontRegistry;
import com.inet.font.type1.SubFontOptions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.annotation.SuppressFBWarnings;

/**
 * Loads all installed ttf/otf fonts from the configured path.
 *
 */
public class InstalledFontLoader {

    /**
     * Initialize all TTF fonts in the installed paths. The installed paths are given by the font path of the font
     * settings.
     */
    @SuppressFBWarnings(value = "PATH_TRAVERSAL_IN", justification = "Admin config the file")
    public static final void loadInstalledFonts(){

        // Aliases and the FontRegistry are cleared before any path is scanned, so each call
        // rebuilds the mappings from the files alone.
        int fontCount = 0;
        long aliasCount = 0;

        // clear the cache
        FontAliasMap.resetAliases();

        // initialize internal mapping of all families
        FontRegistry.init();

        // add all embedded fonts located in one of the font paths
        ArrayList<String> paths = getFontPaths();

        Logger logger = LogManager.getConfigLogger();

        // all configured paths separated by comma and trimed
        for( String astrPath : paths ) {
            try {
                if( logger.isDebug() ) {
                    logger.debug( "Load ttf fonts from font path: '" + astrPath + "'" );
                }

                File dir = new File( astrPath );

                // check if its a directory
                if( !dir.isDirectory() ) {
                    logger.error( "No such directory: '" + astrPath + "'" );
                    continue;
                }

                String[] filenames = null;
                try {
                    filenames = dir.list();
                } catch( SecurityException exc ) {
                    // if security manager disable access
                    logger.error( "Font path '" + astrPath + "' can't be accessed: " + exc.getMessage() );
                    continue;
                }
                if( filenames == null ) {
                    //if not exist
                    logger.error( "I/O Error by reading font path '" + astrPath + "'" );
                    continue;
                }

                // initialize all ttf fonts witn name with full absolute path
                for( int i = 0; i < filenames.length; i++ ) {
                    String lower = filenames[i].toLowerCase();
                    // && binds before ||, so .otf files count only when USE_OTF_FONTS is set.
                    if( lower.endsWith( ".ttf" ) || lower.endsWith( ".ttc" ) || lower.endsWith( ".tte" )
                            || SubFontOptions.USE_OTF_FONTS && lower.endsWith( ".otf" ) ) {
                        // Paths from getFontPaths always end with '/', so nothing is appended for
                        // them.
                        if( !astrPath.endsWith( " \\" ) && !astrPath.endsWith( "/" ) ) {
                            astrPath += File.separator;
                        }

                        // Register the font in the FontFamily and FontManager
                        aliasCount += FontRegistry.registerFontFile( astrPath + filenames[i], fontCount, true );
                        // The running count is passed as the index before the increment, so
                        // accepted files get 0, 1, 2, and so on, across all paths.
                        fontCount++;
                    }
                    // Checked after every directory entry, so an interrupt stops loading within
                    // one file.
                    if( Thread.currentThread().isInterrupted() ) {
                        // stop loading if the thread is interrupted
                        if( logger.isDebug() ) {
                            logger.debug( "Font loading interrupted" );
                        }
                        // Returning here skips the summary log lines below.
                        return;
                    }
                }
            } catch( Exception ex ) {
                // A failure ends only the current path. The loop goes on with the next one.
                logger.error( "Exception while loading fonts from font path: " + astrPath );
                logger.error( ex );
            }
        }
        logger.info( "Count of installed fonts : " + fontCount );
        logger.debug( "Count of alias font names registered: " + aliasCount );

    }

    /**
     * Return a list of the configured paths containing fonts, each ending with '/'.
     *
     * @return a list of paths containing fonts.
     */
    private static ArrayList<String> getFontPaths() {
        ArrayList<String> paths = new ArrayList<String>();
        String serverFontPath = FontUtils.getSettings().getFontPath();
        // An empty font path setting gives an empty list, so no installed fonts are loaded.
        if( StringFunctions.isEmpty( serverFontPath ) ) {
            LogManager.getConfigLogger().info( "Font path for embedded fonts is empty" );
            return paths;
        }
        // Backslashes become '/' first, so trailing-slash and duplicate checks work for both
        // separators.
        serverFontPath = serverFontPath.replace( '\\', '/' );
        StringTokenizer tokens = new StringTokenizer( serverFontPath, ",", false );
        while( tokens.hasMoreElements() ) {
            String path = tokens.nextToken().trim();
            // skip entries that are empty after trimming
            if( path.length() == 0 ) {
                continue;
            }
            if( !path.endsWith( "/" ) ) {
                path = path + '/';
            }
            // Duplicates are compared ignoring case. For example, "C:\Fonts, c:/fonts/ ,," gives
            // only "C:/Fonts/".
            for( String p : paths ) {
                if( p.equalsIgnoreCase( path ) ) {
                    path = null;
                    break;
                }
            }
            if( path != null ) {
                paths.add( path );
            }
        }
        return paths;
    }

}
