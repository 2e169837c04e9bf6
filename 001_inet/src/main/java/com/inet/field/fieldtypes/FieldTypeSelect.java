/*
 * Base for fields whose values come from a fixed list of options supplied by a HasSelectOptions
 * source. The same options serve three paths: the search tag's map data (value to label), display
 * lookups from stored value to label, and the IS_OR_IS_BELOW condition, where values are swapped
 * for option paths before evaluation. Subclasses pick the search data type through
 * getSearchDataType (StringMap by default, IntegerMap for FieldTypeSelect_Int) and supply valueOf
 * parsing. The data type decides the key type of the map data, whether unknown values are shown,
 * and whether display falls back to the raw value.
 */
package com.inet.field.fieldtypes;

import com.inet.field.SelectOption;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base class for select fields. The class is used to show and search the fix values of a select field.
 *
 */
public abstract class FieldTypeSelect<VALUE> extends FieldType<VALUE> implements HasSelectOptions
{

    /**
     * Supplies the option list; it is queried on every call, so changes to the options show up
     * without rebuilding this type.
     */
    private final HasSelectOptions selectOptions;

    /**
     * Create a new instance.
     *
     * @param key key of the field
     * @param displayname see {@link #getDisplayname()}
     * @param selectOptions the field that hold the selectable options
     */
    public FieldTypeSelect( String key, Supplier<String> displayname, HasSelectOptions selectOptions )
    {
        super( key, displayname );
        this.selectOptions = selectOptions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        // Read once and captured by the anonymous tag, so map keys and showAlsoNonMapValues both
        // follow the same data type.
        SearchDataType dataType = getSearchDataType();
        // The GUID tokenizer keeps option values as whole tokens; priority defaults to 100 before
        // factory overrides.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                                 dataType,
                                                                                 true,
                                                                                 GuidTokenizer.INSTANCE, 100,
                                                                                 displayname, true )
        {
            @Override
            public @Nonnull Map<? extends Comparable<?>, String> getMapData()
            {
                // IntegerMap keys are parsed to Integer, with an empty option value mapped to the
                // null key, e.g. "3" becomes 3; a non-numeric option value makes this method throw
                // NumberFormatException.
                if( dataType == SearchDataType.IntegerMap )
                {
                    Map<Integer, String> map = new HashMap<>();
                    // Deleted options are included so stored values that refer to them still get
                    // labels; if two options share a key, the later one overwrites the earlier.
                    selectOptions.getSelectOptions( true ).forEach( opt -> map.put( StringFunctions.isEmpty( opt.getValue() ) ? null
                                                                                                                  : Integer.valueOf( opt.getValue() ),
                                                                         opt.getLabel() ) );
                    return map;
                }
                else
                {
                    Map<String, String> map = new HashMap<>();
                    // StringMap keys are the raw option values.
                    selectOptions.getSelectOptions( true ).forEach( opt -> map.put( opt.getValue(), opt.getLabel() ) );
                    return map;
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean showAlsoNonMapValues()
            {
                // Only string selects let search show values that match no option.
                return dataType == SearchDataType.StringMap;
            }

        } );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayValue( @Nullable VALUE value )
    {
        // Includes deleted options so old values still display their label.
        List<SelectOption> options = selectOptions.getSelectOptions( true );
        // Comparison is by string form, so Integer 3 matches an option whose value is "3".
        String stringValue = StringFunctions.stringValueOf( value );
        for( SelectOption option : options )
        {
            // The first matching option wins.
            if( Objects.equals( stringValue, option.getValue() ) )
            {
                return option.getLabel();
            }
        }
        // Without a match, StringMap fields show the stored text itself; other data types show
        // null.
        if( getSearchDataType() == SearchDataType.StringMap )
        {
            return stringValue;
        }
        return null;
    }

    /**
     * Get the Search Data type, stringMap is the default.
     *
     * @return the type
     */
    protected SearchDataType getSearchDataType()
    {
        return SearchDataType.StringMap;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<SelectOption> getSelectOptions( boolean includeDeleted )
    {
        // Passes the flag straight to the source, so deleted options appear only when asked for.
        return selectOptions.getSelectOptions( includeDeleted );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean evaluateCondition( @Nullable String leftValue, @Nullable String rightValue, FieldOperator operator,
                                      Set<String> flags )
    {
        // For IS_OR_IS_BELOW each side is replaced by its option's path when getSingleOption finds
        // one; values without a matching option are evaluated as given.
        if( operator == FieldOperator.IS_OR_IS_BELOW )
        {
            if( leftValue != null )
            {
                SelectOption singleOption = getSingleOption( leftValue );
                if( singleOption != null )
                {
                    leftValue = singleOption.getPath();
                }
            }
            if( rightValue != null )
            {
                SelectOption singleOption = getSingleOption( rightValue );
                if( singleOption != null )
                {
                    rightValue = singleOption.getPath();
                }
            }
            return operator.evaluate( leftValue, rightValue, flags );
        }
        // Every other operator compares the raw values directly.
        return operator.evaluate( leftValue, rightValue, flags );
    }

    /** {@inheritDoc}
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        // Only equality and the not-empty check.
        return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.IS_NOT_EMPTY );
    }

}
