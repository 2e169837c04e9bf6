package com.inet.search.command;

import static com.inet.search.command.SearchCondition.SearchTermOperator.Unequals;

import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An Expression that describes the The expression that excludes the right expression from the result. See
 * {@link SearchExpression}
 *
 */
public class SubtractSearchExpression implements SearchExpression
{

    @Nonnull
    private final SearchExpression right;

    /**
     * Will remove all match from the right expression from the match set. This may will result in a small or empty match
     * set.
     * 
     * @param right the expression not to use on the match set.
     */
    public SubtractSearchExpression( @Nonnull SearchExpression right )
    {
        // The negated expression is stored as given; the constructor does not check it.
        this.right = right;
    }

    @Override
    public Type getType()
    {
        return Type.Subtract;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    /**
     * Get the negative search expression.
     * 
     * @return the expression
     */
    public @Nonnull SearchExpression getRight()
    {
        return right;
    }

    @Override
    public int hashCode()
    {
        // Adding 1 keeps the hash of a NOT wrapper different from the hash of the expression it
        // wraps.
        return right.hashCode() + 1;
    }

    @Override
    public boolean equals( @Nullable Object obj )
    {
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        SubtractSearchExpression other = (SubtractSearchExpression)obj;
        return Objects.equals( right, other.right );
    }

    @Override
    public @Nonnull String toString()
    {
        return "NOT " + right;
    }

    @Override
    public void toPhrase( @Nonnull StringBuilder b, @Nonnull IndexSearchEngine<?> index, boolean genericLocale )
                    throws UnsupportedOperationException
    {
        // Only a negated Equals on a named property whose tag accepts Unequals has a phrase form.
        // It is rewritten as that property with Unequals, written "<>". Every other negation falls
        // through to the default, which throws UnsupportedOperationException.
        if( right instanceof SearchCondition )
        {
            SearchCondition condition = (SearchCondition)right;
            if( condition.getOperator() == SearchTermOperator.Equals )
            {
                String left = condition.getLeftOperand();
                if( left != null && index.getTag( left ).useSubtractSearchExpression( Unequals ) )
                {
                    SearchCondition negativ = new SearchCondition( condition, Unequals );
                    negativ.toPhrase( b, index, genericLocale );
                    return;
                }
            }
        }
        else if( right instanceof PhraseSearchExpression )
        {
            PhraseSearchExpression term = (PhraseSearchExpression)right;
            if( term.getOperator() == SearchTermOperator.Equals )
            {
                String left = term.getLeftOperand();
                if( left != null && index.getTag( left ).useSubtractSearchExpression( Unequals ) )
                {
                    // Rebuilt with the same property, phrase text and tokens, so only the operator
                    // changes.
                    PhraseSearchExpression negativ = new PhraseSearchExpression( left, Unequals, term.getPhrase(), term.getTokens() );
                    negativ.toPhrase( b, index, genericLocale );
                    return;
                }
            }
        }
        // Reached for any other expression type, for operators other than Equals, or for a null
        // property name.
        SearchExpression.super.toPhrase( b, index, genericLocale );
    }
}
