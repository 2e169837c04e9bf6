package com.inet.field.fieldtypes;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Select values based on a string field. This can be used only if the string field supports {@link #getSelectOptions(boolean)}.
 *
 */
public class FieldTypeSelect_MultiString extends FieldTypeSelect_String
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     * @param selectOptions the field that hold the selectable options
     */
    public FieldTypeSelect_MultiString( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
    {
        super( key, displayname, selectOptions );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.CONTAINS, FieldOperator.CONTAINS_NOT,
                       FieldOperator.IS_NOT_EMPTY );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluateCondition( @Nullable String leftValue, @Nullable String rightValue, FieldOperator operator,
                                      Set<String> flags )
    {
        // CONTAINS compares sets of values, not substrings. The left side must hold every value
        // listed on the right.
        if( operator == FieldOperator.CONTAINS )
        {
            return containsAllValues( leftValue, rightValue );
        }
        if( operator == FieldOperator.CONTAINS_NOT )
        {
            return !containsAllValues( leftValue, rightValue );
        }
        return super.evaluateCondition( leftValue, rightValue, operator, flags );
    }

    /**
     * Both sides are semicolon-separated lists. Order and duplicates are ignored, so "a; b"
     * contains "b;a".
     */
    private static boolean containsAllValues( @Nullable String container, @Nullable String required )
    {
        Set<String> requiredValues = splitValues( required );
        // An empty or null required list counts as contained. CONTAINS is then true and
        // CONTAINS_NOT is false.
        if( requiredValues.isEmpty() )
        {
            return true;
        }
        return splitValues( container ).containsAll( requiredValues );
    }

    /**
     * Split a semicolon separated list into its trimmed, non-empty values.
     */
    private static Set<String> splitValues( @Nullable String value )
    {
        Set<String> result = new LinkedHashSet<>();
        if( value == null )
        {
            return result;
        }
        // Blank parts are dropped after trimming, so " a ;;b ; " yields {a, b}. The linked set
        // keeps first-seen order.
        for( String part : value.split( ";" ) )
        {
            String trimmed = part == null ? "" : part.trim();
            if( !trimmed.isEmpty() )
            {
                result.add( trimmed );
            }
        }
        return result;
    }
}
