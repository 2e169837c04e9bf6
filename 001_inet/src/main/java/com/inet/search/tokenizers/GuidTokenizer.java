/*
 * Gives the text of the whole value as its only token, untrimmed and unsplit, whatever the type
 * bits; null gives no tokens, and INSTANCE serves as a shared instance.
 */
package com.inet.search.tokenizers;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Indexes a value as one token, such as an id or the key of a selection.
 */
public class GuidTokenizer implements SearchTokenizer
{

    /**
     * a global instance.
     */
    @Nonnull
    public static final GuidTokenizer INSTANCE = new GuidTokenizer();

    @Override
    @Nonnull
    public Set<String> tokens( @Nullable Object value, int type )
    {
        return value == null ? Collections.emptySet() : Collections.singleton( value.toString() );
    }
}
