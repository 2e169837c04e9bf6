/*
 * Turns a value into key tokens: a map contributes its keys, a collection the text of each
 * non-null element, and any other non-null value its own text. The type bits are ignored, and
 * duplicate keys collapse in the set.
 */
package com.inet.search.tokenizers;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for values of a {@link com.inet.search.SearchDataType#StringMap} tag that hold several keys of the map, as
 * a collection or as the keys of a map. Each key is a token.
 */
public class StringMapSearchTokenizer implements SearchTokenizer
{

    @Override
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type )
    {
        Set<String> result = new HashSet<>();
        if( value instanceof Map )
        {
            // Replacing a map with its key set lets the collection branch below handle both forms.
            value = ((Map<?, ?>)value).keySet();
        }
        if( value instanceof Collection )
        {
            for( Object key : (Collection<?>)value )
            {
                if( key != null )
                {
                    result.add( key.toString() );
                }
            }
        }
        else if( value != null )
        {
            result.add( value.toString() );
        }
        return result;
    }
}
