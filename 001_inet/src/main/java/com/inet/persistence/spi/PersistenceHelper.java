/*
 * Validates one segment of a persistence path and rejects names that a file system or path syntax
 * would read as something other than a plain name.
 */
package com.inet.persistence.spi;

import javax.annotation.Nonnull;

/**
 * Helpers for the implementations of the persistence.
 */
public class PersistenceHelper
{

    /** Characters that are not allowed in a name because a file system or a path gives them a meaning. */
    private static final String ILLEGAL_CHARS = "/\\:*?\"<>|";

    /**
     * Checks if the name can be used as a segment of a persistence path.
     * @param name the name
     * @throws IllegalArgumentException if the name is empty, "." or "..", or contains a control character or one of
     *             / \ : * ? " &lt; &gt; |
     */
    public static void checkName( @Nonnull String name ) throws IllegalArgumentException
    {
        // "." and ".." would point to the current or the parent folder instead of a folder of
        // their own.
        if( name.isEmpty() || name.equals( "." ) || name.equals( ".." ) )
        {
            throw new IllegalArgumentException( "Illegal name: '" + name + "'" );
        }
        for( int i = 0; i < name.length(); i++ )
        {
            char c = name.charAt( i );
            // The test c < ' ' catches the control characters 0 to 31. For example "a:b" fails on
            // ':', and the message names that character.
            if( c < ' ' || ILLEGAL_CHARS.indexOf( c ) >= 0 )
            {
                throw new IllegalArgumentException( "Illegal character '" + c + "' in name: '" + name + "'" );
            }
        }
    }
}
