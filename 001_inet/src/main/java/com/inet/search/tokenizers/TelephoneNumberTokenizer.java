/*
 * Turns any value into at most one search token, its text with every non-digit removed; the type
 * argument is not used.
 */
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tokenizer for telephone numbers: the token is the number with its digits only, so that the separators do not matter.
 */
public class TelephoneNumberTokenizer implements SearchTokenizer
{

    @Override
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type )
    {
        // \D matches everything except 0-9, so "+49 (0) 123-45" becomes "49012345"; a null value
        // or one without digits gives an empty set, never a set holding an empty string.
        String digits = value == null ? "" : value.toString().replaceAll( "\\D", "" );
        return digits.isEmpty() ? Collections.emptySet() : Collections.singleton( digits );
    }
}
