package com.inet.field.fieldtypes;

import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Display a {@link GUID}.
 *
 */
public class FieldTypeGUID extends FieldType<GUID>
{

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     */
    public FieldTypeGUID( String key, Supplier<String> displayname )
    {
        super( key, displayname );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getDisplayValue( @Nullable GUID value )
    {
        return StringFunctions.stringValueOf( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        // GUID tags use the ID data type, accept null values, use the GUID tokenizer and have
        // priority 100. Any of these can be replaced by the factory configuration.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                                 SearchDataType.ID,
                                                                                 true, GuidTokenizer.INSTANCE, 100,
                                                                                 labelProvider, false ) );
    }

    /**
     * Create a field type that will skip the creation of the search tag
     *
     * @param key key of the field
     * @return the field type
     */
    public static FieldTypeGUID withoutSearchtag( String key )
    {
        // The display name supplier returns null because this variant never builds a tag that
        // would need a label.
        return new FieldTypeGUID( key, () -> null )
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
    public @Nullable GUID valueOf( @Nullable String value )
    {
        // Only null is mapped to null. An empty string is passed on to GUID.valueOf, unlike the
        // integer types, which treat empty input as null.
        if( value == null )
        {
            return null;
        }
        return GUID.valueOf( value );
    }

    /** {@inheritDoc}
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        // IDs support only equality and presence checks, with no ordering comparisons.
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.IS_NOT_EMPTY );
    }
}
