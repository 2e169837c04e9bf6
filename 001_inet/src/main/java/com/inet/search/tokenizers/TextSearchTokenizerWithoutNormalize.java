/*
 * Replaces the normalize step of TextSearchTokenizer so that each token is only trimmed and blank
 * tokens are dropped.
 */
package com.inet.search.tokenizers;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link TextSearchTokenizer} that only trims the tokens, used for search phrases.
 */
public class TextSearchTokenizerWithoutNormalize extends TextSearchTokenizer
{

    /**
     * a global instance.
     */
    @Nonnull
    public static final TextSearchTokenizerWithoutNormalize DEFAULT = new TextSearchTokenizerWithoutNormalize();

    @Override
    @Nonnull
    protected Set<String> normalize( Set<String> tokens )
    {
        // A new HashSet is built, so the input set is never changed; tokens that trim to the same
        // text collapse into one, e.g. " a" and "a " give {"a"}.
        Set<String> result = new HashSet<>();
        for( String token : tokens )
        {
            token = token.trim();
            if( !token.isEmpty() )
            {
                result.add( token );
            }
        }
        return result;
    }
}
