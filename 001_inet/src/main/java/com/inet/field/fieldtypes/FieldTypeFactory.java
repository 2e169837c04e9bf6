package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.SearchTokenizer;

import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Used to declare the {@link FieldType} for each {@link Field}.
 */
public abstract class FieldTypeFactory
{
    /**
     * If this value is true then no search tag is created.
     */
    protected boolean skipSearchtag = false;

    /**
     * Prio or null to use the default.
     */
    @Nullable
    protected IntSupplier searchPrio;

    /**
     * Search data type or null to use the default.
     */
    @Nullable
    protected SearchDataType searchDataType;

    /**
     * SearchTokenizer or null to use the default.
     */
    @Nullable
    protected SearchTokenizer tokenizer;

    /**
     * Null value supported or null to use the default
     */
    @Nullable
    protected Boolean supportsNull;

    /**
     * functional method called if the field should be shown in text search
     */
    @Nullable
    protected BooleanSupplier showInTextSearchStrategy;

    /**
     * functional method called if the field can be used in text search
     */
    @Nullable
    protected BooleanSupplier isInTextSearchEnabledStrategy;

    /**
     * Create a generic factory that selects the field type from the value type of the field.
     * 
     * @return the new factory
     */
    public static FieldTypeFactory auto()
    {
        // The returned factory reads skipSearchtag only when create() runs, so withoutSearchTag()
        // must be called before the field type is created to have any effect.
        return new FieldTypeFactory()
        {
            @Override
            @SuppressWarnings("unchecked")
            public <VALUE> FieldType<VALUE> create( Field<VALUE> field, String key, Supplier<String> labelProvider )
            {
                // With search tags skipped, each known value type maps to a variant whose
                // createSearchTag returns null. Unknown value types get a plain fallback type here
                // instead of the exception thrown further down.
                if( this.skipSearchtag )
                {
                    // Value types are matched by exact class identity, so a subclass of a listed
                    // type falls through to the fallback.
                    if( field.getValueType() == String.class )
                    {
                        return (FieldType<VALUE>)FieldTypeString.withoutSearchtag( key );
                    }
                    if( field.getValueType() == Integer.class )
                    {
                        return (FieldType<VALUE>)FieldTypeInteger.withoutSearchtag( key );
                    }
                    if( field.getValueType() == Long.class )
                    {
                        // Long values are handled as dates here, not as plain numbers.
                        return (FieldType<VALUE>)FieldTypeDate.withoutSearchtag( key, true );
                    }
                    if( field.getValueType() == Boolean.class )
                    {
                        return (FieldType<VALUE>)FieldTypeBoolean.withoutSearchtag( key );
                    }
                    if( field.getValueType() == Double.class )
                    {
                        return (FieldType<VALUE>)FieldTypeDouble.withoutSearchtag( key );
                    }
                    if( field.getValueType() == GUID.class )
                    {
                        return (FieldType<VALUE>)FieldTypeGUID.withoutSearchtag( key );
                    }
                    // Fallback for any other value type. It displays values through stringValueOf,
                    // creates no search tag and offers no operators, so the field cannot be used
                    // in conditions. Unlike the typed variants above, it keeps the real
                    // labelProvider.
                    return (FieldType<VALUE>)new FieldType<Object>( key, labelProvider )
                    {
                        @Override
                        public @Nullable String getDisplayValue( @Nullable Object value )
                        {
                            return StringFunctions.stringValueOf( value );
                        }

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public SearchTag createSearchTag( Supplier<String> labelProvider,
                                                          FieldTypeFactory fieldTypeFactory )
                        {
                            return null;
                        }

                        /**
                         * {@inheritDoc}
                         */
                        @Override
                        public Set<FieldOperator> getSupportedOperators()
                        {
                            return Set.of();
                        }
                    };
                }
                // The checks are independent ifs, but at most one can match because they all
                // compare the same class.
                FieldType<VALUE> type = null;
                if( field.getValueType() == String.class )
                {
                    type = (FieldType<VALUE>)new FieldTypeString( key, labelProvider );
                }
                if( field.getValueType() == Integer.class )
                {
                    type = (FieldType<VALUE>)new FieldTypeInteger( key, labelProvider );
                }
                if( field.getValueType() == Long.class )
                {
                    type = (FieldType<VALUE>)new FieldTypeDate( key, labelProvider, true );
                }
                if( field.getValueType() == Boolean.class )
                {
                    type = (FieldType<VALUE>)new FieldTypeBoolean( key, labelProvider );
                }
                if( field.getValueType() == Double.class )
                {
                    type = (FieldType<VALUE>)new FieldTypeDouble( key, labelProvider );
                }
                if( field.getValueType() == GUID.class )
                {
                    type = (FieldType<VALUE>)new FieldTypeGUID( key, labelProvider );
                }
                // Without skipSearchtag, an unsupported value type is an error. Such fields need
                // custom() and their own createFieldType.
                if( type == null )
                {
                    throw new UnsupportedOperationException( "Cannot create auto fieldType for type "
                            + field.getValueType() + " in " + key + ". Use custom and override createFieldType" );
                }
                return type;
            }
        };
    }

    /**
     * Create a empty factory. Will call {@link Field#createFieldType()}.
     * 
     * @return the new factory
     * @see #custom(Object)
     */
    public static FieldTypeFactory custom()
    {
        // Passing null selects the no-argument createFieldType(), so custom() and custom(null)
        // behave the same.
        return custom( null );
    }

    /**
     * Create a custom factory. Will call {@link Field#createFieldType(Object)}.
     * 
     * @param dependency the object that will be supplied to {@link Field#createFieldType(Object)}.
     * @return the new factory
     */
    public static FieldTypeFactory custom( Object dependency )
    {
        return new FieldTypeFactory()
        {
            @Override
            public <VALUE> FieldType<VALUE> create( Field<VALUE> field, String key, Supplier<String> labelProvider )
            {
                // A null dependency cannot be passed through as a real dependency. It always
                // switches to the no-argument overload.
                if( dependency == null )
                {
                    return field.createFieldType();
                }
                return field.createFieldType( dependency );
            }
        };
    }

    /**
     * Define a new default priority for the field.
     * 
     * @param prio the new priority
     * @return This instance
     */
    public FieldTypeFactory withSearchPrio( int prio )
    {
        // The value is captured as a constant supplier and replaces any supplier set earlier.
        this.searchPrio = () -> prio;
        return this;
    }

    /**
     * Define a new default priority for the field.
     * 
     * @param prio the functional the new priority
     * @return This instance
     */
    public FieldTypeFactory withSearchPrio( IntSupplier prio )
    {
        // The supplier is evaluated on every getPriority() call of the wrapped tag, so the
        // priority can change after the tag was created. Passing null restores the default
        // priority.
        this.searchPrio = prio;
        return this;
    }

    /**
     * Do not create a search tag.
     * 
     * @return This instance
     */
    public FieldTypeFactory withoutSearchTag()
    {
        this.skipSearchtag = true;
        return this;
    }

    /**
     * Change the {@link SearchDataType} of the field for creating a new search tag.
     * 
     * @param dataType new dataType of the SearchTag
     * @return This instance
     */
    public FieldTypeFactory withSearchDataType( SearchDataType dataType )
    {
        // Null restores the default data type of the field type.
        this.searchDataType = dataType;
        return this;
    }

    /**
     * Change the {@link SearchTokenizer} of the field for creating a new search tag.
     * 
     * @param tokenizer new tokenizer of the SearchTag
     * @return This instance
     */
    public FieldTypeFactory withTokenizer( SearchTokenizer tokenizer )
    {
        // Null restores the default tokenizer of the field type.
        this.tokenizer = tokenizer;
        return this;
    }

    /**
     * Define if null values are supported for the field for creating a new search tag.
     * 
     * @param supportsNull {@code true} if null supported, otherwise {@code false}
     * @return This instance
     */
    public FieldTypeFactory withNullSupported( boolean supportsNull )
    {
        // Stored boxed so that null means "not configured". Once this method has been called, the
        // factory cannot go back to the default through it.
        this.supportsNull = supportsNull;
        return this;
    }

    /**
     * Define if the field should be shown in text search.
     * 
     * @param showInTextSearch {@code true} if the field should be shown in text search, otherwise {@code false}.
     * @return This instance
     */
    public FieldTypeFactory withShowInTextSearch( boolean showInTextSearch )
    {
        // The last call wins between this overload and the BooleanSupplier overload, since both
        // write the same field.
        this.showInTextSearchStrategy = () -> showInTextSearch;
        return this;
    }

    /**
     * Define a new {@link BooleanSupplier} for {@link SearchTag#isSuggestedTag()}.
     * 
     * @param methodImpl {@link BooleanSupplier} for {@link SearchTag#isSuggestedTag()}.
     * @return This instance
     */
    public FieldTypeFactory withShowInTextSearch( BooleanSupplier methodImpl )
    {
        // Null restores the default suggestion behaviour of the tag.
        this.showInTextSearchStrategy = methodImpl;
        return this;
    }

    /**
     * Define a new {@link BooleanSupplier} for {@link SearchTag#isTextSearchEnabled()}.
     * 
     * @param methodImpl {@link BooleanSupplier} for {@link SearchTag#isTextSearchEnabled()}.
     * @return This instance
     */
    public FieldTypeFactory withIsInTextSearchEnabled( BooleanSupplier methodImpl )
    {
        this.isInTextSearchEnabledStrategy = methodImpl;
        return this;
    }

    /**
     * @return {@code true} if a {@link BooleanSupplier} with a strategy for {@link SearchTag#isTextSearchEnabled()} is set, otherwise
     *         {@code false}.
     */
    public boolean hasIsInTextSearchEnabledStrategy()
    {
        return this.isInTextSearchEnabledStrategy != null;
    }

    /**
     * Apply all changed values to the search tag.
     *
     * @param defaultSearchtag searchtag to apply the changes, must not be null
     * @return the result
     */
    public SearchTag applyConfiguredChangesToSearchTag( final SearchTag defaultSearchtag )
    {
        // If nothing was configured, the same default instance is returned unwrapped.
        // skipSearchtag plays no part here; it is handled in create().
        if( this.searchPrio != null || this.searchDataType != null || this.tokenizer != null || this.supportsNull != null
                || this.showInTextSearchStrategy != null || this.isInTextSearchEnabledStrategy != null )
        {

            // The 0 priority given to the constructor is not what callers see, because getPriority
            // is overridden below. The label stays bound to the default tag's display name. All
            // overrides read the factory fields live through FieldTypeFactory.this, so later
            // builder calls also change tags that were already created.
            return new SearchTag( defaultSearchtag.getTag(),
                                  this.searchDataType == null ? defaultSearchtag.getDataType() : this.searchDataType,
                                  this.supportsNull == null ? defaultSearchtag.supportsNullValues()
                                          : this.supportsNull.booleanValue(),
                                  this.tokenizer == null ? defaultSearchtag.getTokenizer() : this.tokenizer,
                                  0, defaultSearchtag::getDisplayName, false )
            {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isSuggestedTag()
                {
                    // A tag is suggested only while text search is enabled. A strategy returning
                    // true therefore cannot make a tag suggested while text search is disabled.
                    if( FieldTypeFactory.this.showInTextSearchStrategy == null )
                    {
                        return defaultSearchtag.isSuggestedTag() && this.isTextSearchEnabled();
                    }
                    return FieldTypeFactory.this.showInTextSearchStrategy.getAsBoolean() && this.isTextSearchEnabled();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isTextSearchEnabled()
                {
                    // The strategy is asked on every call. Nothing is cached.
                    if( FieldTypeFactory.this.isInTextSearchEnabledStrategy == null )
                    {
                        return defaultSearchtag.isTextSearchEnabled();
                    }
                    return FieldTypeFactory.this.isInTextSearchEnabledStrategy.getAsBoolean();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public @Nonnull Map<? extends Comparable<?>, String> getMapData()
                {
                    // Map data, display values and matching delegate to the default tag. Overrides
                    // made in an anonymous default tag, such as the rating map, still apply after
                    // wrapping.
                    return defaultSearchtag.getMapData();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public @Nonnull String getDisplayValue( Object value )
                {
                    return defaultSearchtag.getDisplayValue( value );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public int getPriority()
                {
                    // A configured priority always wins over the default tag's priority.
                    if( FieldTypeFactory.this.searchPrio != null )
                    {
                        return FieldTypeFactory.this.searchPrio.getAsInt();
                    }
                    return defaultSearchtag.getPriority();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean isPhraseContainsIn( @Nonnull String normalizePhrase, @Nullable Object val )
                {
                    return defaultSearchtag.isPhraseContainsIn( normalizePhrase, val );
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean showAlsoNonMapValues()
                {
                    return defaultSearchtag.showAlsoNonMapValues();
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean useDisplaynamesForComparisonSign()
                {
                    return defaultSearchtag.useDisplaynamesForComparisonSign();
                }
            };
        }
        return defaultSearchtag;
    }

    /**
     * @return true if a prio was set
     */
    public boolean hasSearchPrio()
    {
        return this.searchPrio != null;
    }

    /**
     * Create a FieldType for the field.
     * 
     * @param <VALUE> data type of the field
     * @param field {@link Field} to create a {@link FieldType}
     * @param key the key will be set in the field type
     * @param labelProvider the label provider will be set in the field type
     * @return the field type for the field
     */
    public abstract <VALUE> FieldType<VALUE> create( Field<VALUE> field, String key, Supplier<String> labelProvider );
}
