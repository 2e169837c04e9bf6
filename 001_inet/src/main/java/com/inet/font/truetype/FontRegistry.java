package com.inet.font.truetype;

import com.inet.font.FontFamily;
import com.inet.font.cache.FontAliasMap;
import com.inet.font.cache.FontFamilyRegistry;
import com.inet.font.cache.FontNameProcessor;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * The fonts (TrueType or OpenType fonts and font collections) are registered inside this class.
 */
public class FontRegistry {

    /**
     * Holds the map with the factories inside.
     */
    private static Map<String, TrueTypeFontFactory> factoryMap;

    /**
     * Add a new font in the factory map. The new font is added from its file path.
     *
     * @param path the file path of the font.
     * @param fontsInstalled the number of already installed fonts. (in case of a font collection).
     * @param registerFamily flag if the font family should be registered at the FontFamilyRegistry
     * @return the new number of installed fonts. (in case of a font collection, here you can add multiple fonts)
     *         If the font can't be read the old number is returned.
     */
    public static int registerFontFile( String path, int fontsInstalled, boolean registerFamily ) {
        Logger logger = LogManager.getApplicationLogger();
        try {
            TrueTypeFontFactory[] factoryArray = FontCollection.getFontFactories( path );
            if( factoryArray == null ) {
                if( logger.isDebug() ) {
                    logger.debug( "can't read the font from '" + path + "'" );
                }
                return fontsInstalled;
            }
            for( int j = 0; j < factoryArray.length; j++ ) {
                String[] fontNames = factoryArray[j].getFontNames();
                if( fontNames == null || fontNames.length == 0 ) {
                    logger.info( "font names not found in file '" + path + "'" );
                } else {
                    if( logger.isDebug() ) {
                        logger.debug( "installed font [" + fontsInstalled + "]:" );
                    }
                    // The count grows once per face that has names, not once per name, so a
                    // collection with three named faces adds three.
                    fontsInstalled++;
                    // register the font with all writing systems names
                    for( int k = 0; k < fontNames.length; k++ ) {
                        if( fontNames[k] != null && fontNames[k].length() != 0 ) {
                            if( logger.isDebug() ) {
                                logger.debug( "font name: " + fontNames[k] );
                            }
                            // The style joins the key only when the name is an alternate name.
                            // Other names are stored under style 0, so they are found only with
                            // style 0 or through the plain fallback in getFactory.
                            int style = 0;
                            if( factoryArray[j].hasAlternateName( fontNames[k] ) ) {
                                style = factoryArray[j].getStyle();
                            }
                            String name = FontNameProcessor.getCompositeName( fontNames[k], style );
                            FontAliasMap.putAlias( name, path );
                            // A later file that yields the same composite name replaces the
                            // earlier factory in the map.
                            factoryMap.put( name, factoryArray[j] );
                        }
                    }
                    // register the font with the name in form <family name> + <style>
                    FontFamily family = factoryArray[j].getFamily();
                    // Without a family name, the family gets no path and no symbolic flag, and it
                    // is not added to the FontFamilyRegistry.
                    if( family.getName() == null ) {
                        logger.warn( "font family name not found" );
                    } else {
                        String nameFamilyStyle = FontNameProcessor.getCompositeName( family.getName(), factoryArray[j].getStyle() );
                        FontAliasMap.putAlias( nameFamilyStyle, path );
                        factoryMap.put( nameFamilyStyle, factoryArray[j] );
                        if( family.hasLocalizedName() ) {
                            String nameFamilyStyle1 = FontNameProcessor.getCompositeName( family.toString(), factoryArray[j].getStyle() );
                            FontAliasMap.putAlias( nameFamilyStyle1, path );
                            factoryMap.put( nameFamilyStyle1, factoryArray[j] );
                        }
                        family.setFontPath( path );
                        if( factoryArray[j].isSymbolic() ) {
                            family.setSymbolicFlag();
                        }
                        if ( registerFamily ) {
                            FontFamilyRegistry.addFamily( family );
                        }
                    }
                }
            }
        } catch( Exception e ) {
            // Any failure is logged and the count reached so far is returned. Entries already put
            // into both maps stay registered. This also covers a call made before init().
            logger.error( "Error by creating font factories from path: " + path );
            logger.error( e );
        }
        return fontsInstalled;
    }

    /**
     * Register an alias in the map with its aliased name (of the factory inside)
     *
     * @param name the map name of the factory
     * @param alias the new map name of the factory
     */
    public static void addAlias( String name, String alias ) {
        // An unknown name stores the alias with a null factory, which then behaves like an
        // unregistered name.
        TrueTypeFontFactory factory = factoryMap.get( name );
        factoryMap.put( alias, factory );
    }

    /**
     * Methode, um testen, ob die Factory Map schon vorhanden, also eine Initialisierungsmethode aufgerufen wurde.
     *
     * @return true, die Map schon initialisiert ist.
     */
    public static boolean isInitialized() {
        return factoryMap != null;
    }

    /**
     * Finds the factory with a name and style.
     *
     * @param name of the factory
     * @param style of the composite name
     *
     * @return the factory
     */
    final static TrueTypeFontFactory findFactory( String name, int style ) {

        if( name == null ) {
            if( LogManager.getApplicationLogger().isDebug() ) {
                LogManager.getApplicationLogger().debug( "font name not defined" );
            }
            return null;
        }
        // Before init(), every lookup yields null instead of failing.
        if( !isInitialized() ) {
            if( LogManager.getApplicationLogger().isDebug() ) {
                LogManager.getApplicationLogger().debug( "font factories list is not initiated" );
            }
            return null;
        }
        // construct a composite name for search
        String styledName = FontNameProcessor.getCompositeName( name, style );
        // directly look in the map
        return factoryMap.get( styledName );
    }

    /**
     * Create the empty factory map.
     */
    public static void init() {
        // create the FontFactory map
        factoryMap = new HashMap<String, TrueTypeFontFactory>();
    }

    /**
     * Get TrueType factory from compositeName and fontStyle
     *
     * @param compositeName the name
     * @param fontStyle the style
     * @return the factory
     */
    public static TrueTypeFontFactory getFactory( String compositeName, int fontStyle ) {
        // Only the two low style bits count, so 5 becomes 1 and 7 becomes 3.
        fontStyle &= 3;

        // determine the font factory - full match
        TrueTypeFontFactory fontFactory = findFactory( compositeName, fontStyle );
        // Fallback order is the exact style, then 0. Only style 3 goes on to try 1 and then 2;
        // styles 1 and 2 fall back only to 0.
        if( fontFactory == null && fontStyle != 0 ) { // get plain font
            fontFactory = findFactory( compositeName, 0 );
            if( fontFactory == null && fontStyle == 3 ) { // get italic or bold-font
                fontFactory = findFactory( compositeName, 1 );
                if( fontFactory == null ) { // get italic or bold-font
                    fontFactory = findFactory( compositeName, 2 );
                }
            }
        }
        return fontFactory;
    }

}
