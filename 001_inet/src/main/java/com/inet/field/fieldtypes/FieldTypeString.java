package com.inet.field.fieldtypes;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display a String.
 *
 */
public class FieldTypeString extends FieldType<String>
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     */
    public FieldTypeString( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( @Nullable String value )
    {
        // The displayed text is the stored value itself, and null stays null.
        return value;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        // String tags use the text tokenizer and priority 100 and accept null values. The factory
        // configuration may replace each of these.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                                 SearchDataType.String,
                                                                                 true,
                                                                                 TextSearchTokenizer.DEFAULT, 100,
                                                                                 displayname, true ) );
    }

    /**
     * Create a field type that will skip the creation of the search tag
     *
     * @param key key of the field
     * @return the field type
     */
    public static FieldTypeString withoutSearchtag( String key )
    {
        // The display name supplier returns null because this variant never builds a tag that
        // would need a label.
        return new FieldTypeString( key, () -> null )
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
    public @Nullable String valueOf( @Nullable String value )
    {
        // There is no conversion, so empty strings and surrounding spaces are kept.
        return value;
    }

    /** {@inheritDoc}
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        // Text operators include case-insensitive equality and prefix and suffix checks, but no
        // ordering comparisons.
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.EQUALS_IGNORECASE, FieldOperator.CONTAINS,
                       FieldOperator.CONTAINS_NOT, FieldOperator.STARTSWITH, FieldOperator.ENDSWITH, FieldOperator.IS_NOT_EMPTY );
    }
}
