package com.inet.font.cache;

import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Map of alias font names to absolute font file names
 *
 */
public class FontAliasMap {


    /**
     * Keys are composite names, for example "arial1". Values are absolute font file paths.
     */
    private static HashMap<String,String> aliases = new HashMap<String,String>();

    /**
     * copy an alias
     * @param from the key
     * @param to the new key
     */
    static void copyAlias( final String from, final String to ) {
        String alias = aliases.get( from );
        // When from has no alias, to is mapped to null, and getAlias then returns null just as for
        // a missing key.
        aliases.put( to, alias );
    }

    /**
     * get alias for given font name
     * @param key the font name
     * @return the alias or null
     */
    static String getAlias( final String key ) {
        return aliases.get( key );
    }

    /**
     * Remove all aliases
     */
    static void resetAliases() {
        // Replaces the map instead of clearing it.
        aliases = new HashMap<String,String>();
    }

    /**
     * Add a font name alias that maps to a font file.
     *
     * @param alias the alias name (already suffixed, see {@link FontNameProcessor#getComposedName(String,int)})
     * @param realFontFile the absolute path and file name
     */
    public static void putAlias( final @Nonnull String alias, final @Nonnull String realFontFile ) {
        aliases.put( alias, realFontFile );
    }
}
