package com.inet.search.index;

import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchExpression;

import javax.annotation.Nonnull;

/**
 * Reorders the parts of an AND search expression.
 */
class ExpressionFlattener
{

    /**
     * The caller's expression is never modified. The same instance is returned if nothing moves;
     * otherwise the first change clones it.
     */
    static @Nonnull AndSearchExpression flatten( @Nonnull AndSearchExpression list )
    {
        // Reduce expression
        boolean changed = false;
        int size = list.size();
        // MatchAll parts are dropped only if something else remains, so a list of only MatchAll
        // stays intact.
        if( size > 1 && list.stream().anyMatch( ( o ) -> o.getType() != SearchExpression.Type.MatchAll ) )
        {
            for( int i = size - 1; i >= 0; i-- )
            {
                SearchExpression item = list.get( i );
                if( item.getType() == SearchExpression.Type.MatchAll )
                {
                    if( !changed )
                    {
                        changed = true;
                        list = (AndSearchExpression)list.clone(); // conversion is save, because it creates the same type
                    }
                    list.remove( i );
                }
            }
            size = list.size();
        }

        // Phrases are moved to the end in their original order. For example, [P1, A, P2, B]
        // becomes [A, B, P1, P2], leaving last at 2, the index of the first moved phrase.
        int last = size;
        for( int i = size - 1; i >= 0; i-- )
        {
            // move the phrases to the end
            SearchExpression item = list.get( i );
            if( item.getType() == SearchExpression.Type.Phrase && i < --last )
            {
                // move the element, to process it later
                if( !changed )
                {
                    changed = true;
                    list = (AndSearchExpression)list.clone(); // conversion is save, because it creates the same type
                }
                list.remove( i );
                list.add( last, item );
            }
        }
        // The first part that is neither a subtract nor a phrase becomes the first part. If there
        // is none, the order stays as it is.
        for( int i = 0; i < last; i++ )
        {
            // move the first expression that is neither subtract nor phrase to the beginning
            SearchExpression item = list.get( i );
            if( item.getType() != SearchExpression.Type.Subtract && item.getType() != SearchExpression.Type.Phrase )
            {
                if( i > 0 )
                {
                    if( !changed )
                    {
                        changed = true;
                        list = (AndSearchExpression)list.clone(); // conversion is save, because it creates the same type
                    }
                    list.add( 0, list.remove( i ) );
                }
                break;
            }
        }
        return list;
    }
}
