/*
 * Holds one quoted phrase condition, for a single tag or for all tags, and keeps both the phrase
 * text and its tokens. The tokens drive the index lookup, and the phrase is used to check that a
 * found entry holds the whole phrase. normalize brings texts to a common form for that check. The
 * text form is produced by a plain SearchCondition on the phrase, and equality covers all four
 * fields.
 */
package com.inet.search.command;

import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.utils.UmlautsUtils;

import java.util.Collection;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An expression that matches a quoted phrase. The index is searched for the tokens of the phrase and the found entries
 * are checked to contain the whole phrase.
 */
public class PhraseSearchExpression implements SearchExpression
{

    private final String             left;

    @Nonnull
    private final SearchTermOperator operator;

    @Nonnull
    private final String             phrase;

    @Nonnull
    private final Collection<String> tokens;

    /**
     * Create the expression.
     *
     * @param left the name of the tag or null for all tags
     * @param operator the operator
     * @param phrase the phrase
     * @param tokens the tokens of the phrase
     * @throws IllegalArgumentException if a phrase is given but no tokens
     */
    public PhraseSearchExpression( @Nullable String left, @Nonnull SearchTermOperator operator, @Nonnull String phrase, @Nonnull Collection<String> tokens )
    {
        // A phrase needs tokens to be searched by, so only the empty phrase may come without
        // tokens; even then isEmpty still reports false.
        if( tokens.isEmpty() && !phrase.isEmpty() )
        {
            throw new IllegalArgumentException( "No tokens for phrase: " + phrase );
        }
        this.left = left;
        this.operator = operator;
        this.phrase = phrase;
        this.tokens = tokens;
    }

    /**
     * Normalize a text for comparing it with a phrase: trimmed, lower case and with umlauts replaced.
     *
     * @param text the text
     * @return the normalized text
     */
    @Nonnull
    public static String normalize( @Nonnull String text )
    {
        // The order matters: trimming and lower-casing come first, then umlaut replacement, then
        // flattening to ASCII, so both texts being compared must pass through this same method.
        return UmlautsUtils.flattenToAscii( UmlautsUtils.replaceUmlauts( text.trim().toLowerCase() ) );
    }

    /**
     * @return the name of the tag or null for all tags
     */
    @Nullable
    public String getLeftOperand()
    {
        return left;
    }

    /**
     * @return the operator
     */
    @Nonnull
    public SearchTermOperator getOperator()
    {
        return operator;
    }

    /**
     * @return the phrase
     */
    @Nonnull
    public String getPhrase()
    {
        return phrase;
    }

    /**
     * @return the tokens of the phrase
     */
    @Nonnull
    public Collection<String> getTokens()
    {
        return tokens;
    }

    @Override
    public Type getType()
    {
        return Type.Phrase;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public void toPhrase( @Nonnull StringBuilder buffer, @Nonnull IndexSearchEngine<?> index, boolean genericLocale )
    {
        // Only left, operator and phrase are written; the tokens never appear in the text form.
        new SearchCondition( left, operator, phrase ).toPhrase( buffer, index, genericLocale );
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( left, operator, phrase, tokens );
    }

    @Override
    public boolean equals( Object obj )
    {
        // The exact class check means a subclass instance never equals this one, which stays
        // consistent with hashCode over the same four fields.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        PhraseSearchExpression other = (PhraseSearchExpression)obj;
        return Objects.equals( left, other.left ) && operator == other.operator && phrase.equals( other.phrase ) && tokens.equals( other.tokens );
    }
}
