/*
 * Two independent ways to make texts comparable: one spells out German special letters and changes
 * the length, the other strips accents and keeps every index.
 */
package com.inet.search.utils;

import java.text.Normalizer;

import javax.annotation.Nonnull;

/**
 * Replaces umlauts and diacritics for comparing texts.
 */
public class UmlautsUtils
{

    /**
     * Replace the German umlauts and 'ß' by their two letter form, e.g. "ä" by "ae".
     *
     * @param text the text
     * @return the text with replaced umlauts
     */
    @Nonnull
    public static String replaceUmlauts( @Nonnull String text )
    {
        // Only these seven characters are replaced, each by two letters, so "Größe" (5 chars)
        // becomes "Groesse" (7 chars) and indexes no longer line up with the input.
        return text.replace( "ä", "ae" ).replace( "ö", "oe" ).replace( "ü", "ue" ).replace( "ß", "ss" ).replace( "Ä", "Ae" ).replace( "Ö", "Oe" ).replace( "Ü", "Ue" );
    }

    /**
     * Remove the diacritics of the letters, e.g. "é" becomes "e". The length of the text is kept, so that each position
     * matches the same position in the original text.
     *
     * @param text the text
     * @return the text without diacritics
     */
    @Nonnull
    public static String flattenToAscii( @Nonnull String text )
    {
        StringBuilder builder = new StringBuilder( text.length() );
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            // ASCII is copied as it is; any other char is decomposed alone with NFD, e.g. "é"
            // gives 'e' plus a combining accent, and the base letter replaces it. '€' decomposes
            // to a non-letter and is kept, and 'ß' decomposes to itself, so the result is not
            // always ASCII.
            if( c > 127 )
            {
                String decomposed = Normalizer.normalize( String.valueOf( c ), Normalizer.Form.NFD );
                if( Character.isLetter( decomposed.charAt( 0 ) ) )
                {
                    c = decomposed.charAt( 0 );
                }
            }
            builder.append( c );
        }
        return builder.toString();
    }
}
