/*
 * Converts Integer field values to and from text, builds the search tag that makes the field
 * searchable, and lists the comparison operators it supports. createSearchTag builds a default tag
 * and hands it to the FieldTypeFactory, which may wrap it with configured overrides.
 * withoutSearchtag gives a variant that yields no tag, which FieldTypeFactory.auto returns for
 * Integer fields when the factory was set to skip search tags.
 */
package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display a Integer.
 *
 */
public class FieldTypeInteger extends FieldType<Integer>
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     */
    public FieldTypeInteger( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getDisplayValue( @Nullable Integer value )
    {
        // A null value stays null instead of becoming a string.
        if( value == null )
        {
            return null;
        }
        // Plain toString with no locale grouping, so 1234 shows as "1234".
        return value.toString();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        // Default tag: Integer data type, null values supported, default text tokenizer and
        // priority 100. The factory returns this tag unchanged unless priority, data type,
        // tokenizer, null support or text-search strategies were configured on it.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                                 SearchDataType.Integer,
                                                                                 true,
                                                                                 TextSearchTokenizer.DEFAULT, 100,
                                                                                 labelProvider, true ) );
    }

    /**
     * Create a field type that will skip the creation of the search tag
     *
     * @param key key of the field
     * @return the field type
     */
    public static FieldTypeInteger withoutSearchtag( String key )
    {
        // The label supplier returns null, and the overridden createSearchTag returns null, so no
        // search tag exists for this field.
        return new FieldTypeInteger( key, () -> null )
        {
            /**
             * {@inheritDoc}
             */
            @Override
            public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
            {
                return null;
            }
        };
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable Integer valueOf( @Nullable String value )
    {
        // Null or empty input means "no value" and returns null rather than failing to parse.
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }
        try
        {
            return Integer.valueOf( value );
        }
        catch( NumberFormatException e )
        {
            // Input such as "12a", or "3000000000" (beyond int range), lands here; the exception
            // is rethrown with a localized message built from the field key and the raw input.
            throw new NumberFormatException( Field.MSG.getMsg( "field.warning.illegalvalue",
                                                                      getKey(),
                                                                      value ) );
        }

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        // All ordering comparisons, plus equality and the not-empty check.
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.LESS_THAN, FieldOperator.GREATER_THAN,
                       FieldOperator.GREATER_OR_EQUAL, FieldOperator.LESS_OR_EQUAL, FieldOperator.IS_NOT_EMPTY );
    }
}
