/*
 * Splits an email address into its parts to give word tokens and keeps the whole trimmed address
 * as the full token, each chosen by the type bits.
 */
package com.inet.search.tokenizers;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for email addresses: the parts between '@' and '.' are the words, the whole address is the full token.
 */
public class EmailAddressTokenizer implements SearchTokenizer
{

    @Override
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type )
    {
        Set<String> result = new HashSet<>();
        String address = value == null ? "" : value.toString().trim();
        if( address.isEmpty() )
        {
            return result;
        }
        if( (type & 1) > 0 )
        {
            // Splitting at every '@' and '.' leaves empty parts wherever separators are doubled or
            // lead the address, and those parts are dropped.
            for( String part : address.split( "[@.]" ) )
            {
                if( !part.isEmpty() )
                {
                    result.add( part );
                }
            }
        }
        if( (type & 2) > 0 )
        {
            result.add( address );
        }
        return result;
    }
}
