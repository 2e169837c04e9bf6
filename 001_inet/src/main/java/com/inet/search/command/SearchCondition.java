package com.inet.search.command;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchTag;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SuggestedTag;

import java.lang.reflect.Array;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A condition. This is the most basic unit in every search expression. Every complex search command is concluded in
 * conditions that are associated with logical operation.
 */
public class SearchCondition implements SearchExpression
{

    /**
     * This enum describes every possible associated search operation.
     */
    public enum SearchTermOperator
    {
        Equals,

        StartsWith,

        Contains,

        /** > Greater than */
        GT,

        /** >= Greater than or equal */
        GE,

        /** < Lower than (smaller) */
        LT,

        /** <= Lower than (smaller) or equal */
        LE,

        Unequals,

        /** value between two values */
        BETWEEN,

        /** value not between two values */
        NOT_BETWEEN,

        /** contains one value of a list of values*/
        IN
    }

    private final String left;

    @Nonnull
    private final SearchTermOperator operator;

    private final Object right;

    private final boolean fromTextParser;

    /**
     * Create a new search condition
     * @param left which property is checked. Can only be <code>null</code> if the <code>right</code> is not
     *            <code>null</code>. <code>null</code> means that any property can match.
     * @param operator one of the supported operator types.
     * @param right the value. Should not be <code>null</code>
     */
    public SearchCondition( @Nullable String left, @Nonnull SearchTermOperator operator, @Nullable Object right )
    {
        this( left, operator, right, false );
    }

    /**
     * Create a new search condition
     * @param left which property is checked. Can only be <code>null</code> if the <code>right</code> is not
     *            <code>null</code>. <code>null</code> means that any property can match.
     * @param operator one of the supported operator types.
     * @param right the value. Should not be <code>null</code>
     * @param textExpression <code>true</code> if the condition was created by the text parser
     */
    public SearchCondition( @Nullable String left, @Nonnull SearchTermOperator operator, @Nullable Object right, boolean textExpression )
    {
        // The operator is always required. A null left operand (meaning any property) is accepted
        // only together with a non-null right operand, so a condition with both sides null fails
        // here with a NullPointerException.
        Objects.requireNonNull( operator );
        if( left == null )
        {
            Objects.requireNonNull( right );
        }
        this.left = left;
        this.operator = operator;
        this.right = right;
        this.fromTextParser = textExpression;
    }

    /**
     * Keeps left, right and the text-parser flag of the copied condition and replaces only the
     * operator.
     */
    public SearchCondition( SearchCondition copy, @Nonnull SearchTermOperator operator )
    {
        this( copy.left, operator, copy.right, copy.fromTextParser );
    }

    /**
     * Property name, that must match. Could be <code>null</code> if this condition accept any type.
     * @return name, or <code>null</code>
     */
    public @Nullable String getLeftOperand()
    {
        return left;
    }

    /**
     * Gets the operator.
     * @return operator
     */
    public @Nonnull SearchTermOperator getOperator()
    {
        return operator;
    }

    /**
     * Gets the right operand.
     * @return the right operand
     */
    public @Nullable Object getRightOperand()
    {
        return right;
    }

    @Override
    public Type getType()
    {
        return Type.Condition;
    }

    @Override
    public boolean isEmpty()
    {
        return false;
    }

    @Override
    public int hashCode()
    {
        // deepHashCode matches the deepEquals in equals, so array operands hash and compare by
        // content. The text-parser flag is left out of both, so conditions that differ only in
        // that flag are equal.
        return Arrays.deepHashCode( new Object[]{left, operator, right} );
    }

    @Override
    public boolean equals( Object obj )
    {
        // Exact class match, so an instance of a subclass is never equal to a plain
        // SearchCondition.
        if( obj == null || obj.getClass() != getClass() )
        {
            return false;
        }
        SearchCondition other = (SearchCondition)obj;
        return Objects.equals( left, other.left ) && Objects.equals( operator, other.operator ) && Objects.deepEquals( right, other.right );
    }

    /**
     * Check if we get a expression that was split into conditions.
     * 
     * @return <code>true</code> if we get a expression that was split into conditions by the text parser.
     */
    public boolean isFromTextExpression()
    {
        return fromTextParser;
    }

    @Override
    public @Nonnull String toString()
    {
        return formatCondition( left, operator, right );
    }

    static @Nonnull String formatCondition( @Nullable String left, @Nonnull SearchTermOperator operator, @Nullable Object right )
    {
        StringBuilder b = new StringBuilder();
        // A null left operand is printed as "*", standing for any property.
        b.append( left != null ? left : "*" ).append( ' ' ).append( operator ).append( ' ' );
        appendValue( b, right );
        return b.toString();
    }

    static void appendValue( @Nonnull StringBuilder b, @Nullable Object right )
    {
        if( right instanceof CharSequence )
        {
            b.append( '"' ).append( right ).append( '"' );
        }
        else if( right instanceof Collection<?> )
        {
            Collection<?> col = (Collection<?>)right;
            // Collections pass their full size, so appendIterable can report the elements it cut
            // off.
            appendIterable( b, col, col.size() );
        }
        else if( right != null && right.getClass().isArray() )
        {
            int size = Array.getLength( right );
            List<Object> list = new ArrayList<>();
            // Only the first 20 array elements are copied, but the full length is passed on. A
            // 25-element array prints 20 values followed by ", ... 5 more".
            for( int i = 0; i < size && i < 20; i++ )
            {
                list.add( Array.get( right, i ) );
            }
            appendIterable( b, list, size );
        }
        else
        {
            b.append( right );
        }
    }

    private static void appendIterable( @Nonnull StringBuilder b, @Nonnull Iterable<?> iterator, int size )
    {
        b.append( '[' );
        int p = 0;
        for( Object d : iterator )
        {
            // At most 20 elements are written. Any rest is summarised by the "more" suffix below.
            if( p == 20 )
            {
                break;
            }
            if( p > 0 )
            {
                b.append( ", " );
            }
            // Elements go through appendValue again, so nested strings are quoted and nested
            // arrays or collections are truncated the same way.
            appendValue( b, d );
            p++;
        }
        if( size > p )
        {
            b.append( ", ... " ).append( size - p ).append( " more" );
        }
        b.append( ']' );
    }

    @Override
    public void toPhrase( @Nonnull StringBuilder b, @Nonnull IndexSearchEngine<?> index, boolean genericLocale )
    {
        String leftName = this.left;
        if( leftName != null )
        {
            String displayLeftName = leftName;
            if( !genericLocale )
            {
                // Display names are looked up only for user-readable output. The tag is tried
                // first, then the token matcher. If both are null, the raw property name is kept.
                SuggestedTag leftTag = index.getTag( leftName );
                if( leftTag == null )
                    leftTag = index.getTokenMatcher( leftName );
                if( leftTag != null )
                {
                    displayLeftName = leftTag.getDisplayName();
                }
            }
            b.append( TextSearchCommandBuilder.normalizedTagDisplayName( displayLeftName ) );
            b.append( ':' );
        }
        Object right = this.right;
        if( right != null )
        {
            String rightData = right.toString();
            // A value containing a space must be quoted, or the phrase would split it into
            // separate terms.
            boolean errorProne = rightData.indexOf( ' ' ) >= 0;
            if( leftName != null )
            {
                SearchTag define = index.getTag( leftName );
                if( define != null )
                {
                    switch( define.getDataType() )
                    {
                        // Map-typed values are always quoted. For generic output the display text
                        // is mapped back to its map key by comparing normalized forms, and the
                        // first matching entry wins. If nothing matches, the normalized text is
                        // written.
                        case IntegerMap :
                        case StringMap :
                            errorProne = true;
                            if( genericLocale )
                            {
                                // replace the display value with the key of the map
                                Map<?, ?> map = define.getMapData();
                                rightData = PhraseSearchExpression.normalize( rightData );
                                for( Map.Entry<?, ?> entry : map.entrySet() )
                                {
                                    String value = (String)entry.getValue();
                                    if( value != null && rightData.equals( PhraseSearchExpression.normalize( value ) ) )
                                    {
                                        rightData = entry.getKey().toString();
                                        break;
                                    }
                                }
                            }
                            break;
                        case Double :
                            try
                            {
                                // Double values are formatted with the thread's client locale. If
                                // the operand is not a number the formatter throws
                                // IllegalArgumentException, and its toString text is kept.
                                rightData = NumberFormat.getInstance( ClientLocale.getThreadLocale() ).format( right );
                            }
                            catch( IllegalArgumentException e )
                            {
                                // not a number, keep the plain text
                            }
                            break;
                        default :
                            break;
                    }
                }
            }
            switch( this.operator )
            {
                // The operator decides quoting last and overrides the checks above. Equals always
                // quotes, StartsWith never quotes, and the other operators keep the earlier
                // decision and prefix their symbol.
                case Equals :
                    errorProne = true;
                    break;
                case StartsWith :
                    errorProne = false;
                    break;
                case Contains :
                    b.append( '*' );
                    break;
                case GT :
                    b.append( '>' );
                    break;
                case GE :
                    b.append( ">=" );
                    break;
                case LT :
                    b.append( '<' );
                    break;
                case LE :
                    b.append( "<=" );
                    break;
                case Unequals :
                    b.append( "<>" );
                    break;
                // BETWEEN, NOT_BETWEEN and IN have no phrase syntax. This is reached only for a
                // non-null right operand; with a null right only "name:" is written.
                default :
                    throw new UnsupportedOperationException( "Operation: " + this.operator );
            }

            // Double quotes are used unless the value itself contains one, then single quotes. For
            // example a "b" is written as 'a "b"'.
            String qt = errorProne ? rightData.indexOf( '"' ) < 0 ? "\"" : "'" : "";
            b.append( qt ).append( rightData ).append( qt );
        }
    }
}
