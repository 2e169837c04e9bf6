package com.inet.search.command;

import com.inet.search.index.IndexSearchEngine;

import javax.annotation.Nonnull;

/**
 * The expression that is evaluated by the {@link IndexSearchEngine}. An expression can be transformed into a command
 * phrase by {@link #toPhrase(StringBuilder, IndexSearchEngine, boolean)}.
 */
public interface SearchExpression
{

    /**
     * This enum lists every possible expressions.
     */
    public enum Type
    {
        /**
         * the current expression is a condition. See {@link SearchCondition}
         */
        Condition,

        /**
         * the current expression is a OR expression. See {@link OrSearchExpression}
         */
        Or,

        /**
         * the current expression is a AND expression. See {@link AndSearchExpression}
         */
        And,

        /**
         * the current expression is a PRE expression. See {@link PreSearchExpression}
         */
        Pre,

        /**
         * the current expression is a phrase expression. See {@link PhraseSearchExpression}
         */
        Phrase,

        /**
         * the current expression is a negative TermExpression. See {@link SubtractSearchExpression}
         */
        Subtract,

        /**
         * All expressions are expanded to this. See {@link AllSearchExpression}
         */
        MatchAll
    }

    /**
     * This define the type of an expressions. This can be a condition, a OR expression or a AND expression.
     * 
     * @return the Expression Type
     */
    public Type getType();

    /**
     * Check if the expression is empty. In this case we can not find any conditions inside the expression.
     * 
     * @return <code>true</code> if the expression is empty otherwise <code>false</code>.
     */
    public boolean isEmpty();

    /**
     * Write the Expression as string phrase command. This can be written as user readable string, if genericLocale is
     * <code>false</code> or as string that meets the rules of the {@link TextSearchCommandBuilder}.
     * 
     * @param buffer the {@link StringBuilder} the text is added
     * @param index the current {@link IndexSearchEngine}
     * @param genericLocale set to <code>false</code> if you need the text as user readable string or <code>true</code> if
     *            you need it as string that is used by the {@link TextSearchCommandBuilder}.
     * @throws UnsupportedOperationException if this expression is not supported by the {@link TextSearchCommandBuilder}
     */
    public default void toPhrase( @Nonnull StringBuilder buffer, @Nonnull IndexSearchEngine<?> index, boolean genericLocale )
                    throws UnsupportedOperationException
    {
        // Expressions without phrase syntax inherit this. Nothing is appended before the throw,
        // and the message is the implementing class name. Callers that build a phrase from a tree
        // must expect this exception from any node, including nested ones that are reached through
        // composite expressions.
        throw new UnsupportedOperationException( getClass().getName() );
    }
}
