package com.inet.search.tokenizers;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Splits a value into the tokens under which it is indexed and searched.
 */
@FunctionalInterface
public interface SearchTokenizer
{

    /**
     * Get the tokens of a value.
     *
     * @param value the value, can be null
     * @param type bit 1: the single words, bit 2: the whole value, 3: both, as used for indexing
     * @return the tokens
     */
    @Nonnull
    Set<String> tokens( @Nullable Object value, int type );
}
