/*
 * Shows an Integer rating, stored as half stars, as a star symbol with one decimal and parses it
 * back from text. Its search tag is an IntegerMap whose fixed choices cover every stored value
 * from 0 to 10, each labelled by the same display formatting, plus an entry for null. The tag
 * passes through the FieldTypeFactory so configured overrides still apply.
 */
package com.inet.field.fieldtypes;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display a Rating field. The value is stored as half stars (0-10). The search tag will go from 0 to 5 stars.
 *
 */
public class FieldTypeRating extends FieldType<Integer>
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     */
    public FieldTypeRating( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getDisplayValue( @Nullable Integer value )
    {
        if( value == null )
        {
            return null;
        }
        // Halves the stored value: 7 becomes 3.5 stars, 4 becomes 2.0.
        double number = value.intValue() / 2.0;
        // A new formatter is built per call from the current thread's client locale, so the
        // decimal separator follows the caller, e.g. "3,5" under a German locale.
        NumberFormat numberInstance = NumberFormat.getNumberInstance( ClientLocale.getThreadLocale() );
        // Minimum and maximum both set to 1, so whole stars still show one decimal ("2.0") and
        // every value has the same form.
        numberInstance.setMinimumFractionDigits( 1 );
        numberInstance.setMaximumFractionDigits( 1 );
        // Prefixes the black star character and a space, e.g. "★ 3.5".
        return "\u2605 " + numberInstance.format( number );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        // IntegerMap makes search offer the fixed rating values from getMapData instead of free
        // numbers.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                                 SearchDataType.IntegerMap,
                                                                                 true, TextSearchTokenizer.DEFAULT,
                                                                                 100, labelProvider, true )
        {

            /**
             * {@inheritDoc}
             */
            @Override
            public @Nonnull Map<? extends Comparable<?>, String> getMapData()
            {
                Map<Integer, String> map = new HashMap<>();
                // Eleven entries, 0 through 10, one per half-star step.
                for( int i = 0; i <= 10; i++ )
                {
                    map.put( i, FieldTypeRating.this.getDisplayValue( Integer.valueOf( i ) ) );
                }
                // Inside the anonymous SearchTag this unqualified call resolves to the tag's own
                // getDisplayValue, not the rating formatter; HashMap accepts the null key.
                map.put( null, getDisplayValue( null ) );
                return map;
            }
        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Integer valueOf( @Nullable String value )
    {
        // Null or empty text means no rating.
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        // Values outside 0–10 are returned as given; non-numeric text throws NumberFormatException
        // with the default message.
        return Integer.valueOf( value );
    }

    /** {@inheritDoc}
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        // Ordering operators let searches such as "at least 6" (three stars) work.
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.LESS_THAN, FieldOperator.GREATER_THAN,
                       FieldOperator.GREATER_OR_EQUAL, FieldOperator.LESS_OR_EQUAL, FieldOperator.IS_NOT_EMPTY );
    }
}
