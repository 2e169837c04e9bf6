/*
 * Lets several condition matchers that share one name act as one matcher. merge either appends the
 * new matcher to an existing composite or wraps the old and new matchers in a fresh one.
 * createSearchExpression asks every collected matcher for an expression and joins them under one
 * OR.
 */
package com.inet.search.command;

import com.inet.search.command.SearchCondition.SearchTermOperator;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Combines several {@link ConditionTokenMatcher} registered under the same name. Their expressions are joined with
 * OR.
 */
class CompositeConditionMatcher implements ConditionTokenMatcher<Object>
{

    /**
     * Never empty once built by merge, because merge adds the old matcher before the new one, so
     * index 0 is always the first matcher registered under the name.
     */
    private final ArrayList<ConditionTokenMatcher<?>> matchers = new ArrayList<>();

    static @Nonnull CompositeConditionMatcher merge( ConditionTokenMatcher<?> old, ConditionTokenMatcher<?> matcher )
    {
        CompositeConditionMatcher composite;
        if( old instanceof CompositeConditionMatcher )
        {
            // An existing composite is extended in place and returned, so earlier references to it
            // also see the added matcher.
            composite = (CompositeConditionMatcher)old;
        }
        else
        {
            composite = new CompositeConditionMatcher();
            composite.matchers.add( old );
        }
        composite.matchers.add( matcher );
        return composite;
    }

    @Override
    public @Nonnull String getTag()
    {
        return matchers.get( 0 ).getTag();
    }

    @Override
    public @Nonnull String getDisplayName()
    {
        return matchers.get( 0 ).getDisplayName();
    }

    @Override
    public @Nonnull SearchExpression createSearchExpression( @Nonnull String value, @Nonnull SearchTermOperator operator,
                                                             boolean quotedTerm, boolean useGenericLocale )
    {
        OrSearchExpression command = new OrSearchExpression();
        for( ConditionTokenMatcher<?> m : matchers )
        {
            command.add( m.createSearchExpression( value, operator, quotedTerm, useGenericLocale ) );
        }
        return command;
    }

}
