package com.inet.search;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.SuggestedTag;
import com.inet.search.index.TagIndex;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.text.DateFormat;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A tag that can be used in the search index to search and index elements with their values.
 *
 */
public class SearchTag implements SuggestedTag
{

    @Nonnull
    private final String tag;

    /**
     * May be null only for data types other than String, ID and StringMap, as checked in the full
     * constructor.
     */
    private SearchTokenizer tokenizer;

    @Nonnull
    private SearchDataType dataType;

    private int priority;

    @Nonnull
    private final Supplier<String> displayName;

    private boolean includeInTextSearch;

    private boolean supportsNullValues;

    /**
     * Create a tag for search index entries that expect a {@link String}.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     */
    public SearchTag( @Nonnull String tag, int priority )
    {
        this( tag, TextSearchTokenizer.DEFAULT, priority );
    }

    /**
     * Create a tag for search index entries that expect a {@link String}.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param tokenizer The tokenizer that build the tokens during the indexing.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority )
    {
        // Without a display name, the tag string also serves as the display name and
        // includeInTextSearch is false.
        this( tag, SearchDataType.String, true, tokenizer, priority, () -> tag, false );
    }

    /**
     * Create a tag for search index entries. Note that a {@link SearchTokenizer} is required for the data types String, ID and StringMap.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param dataType the data type for the entries of this tag.
     * @param supportsNullValues true if the Index could contain null values, false if the underlaying index does not support null values.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues, int priority )
    {
        // No tokenizer is passed here, so this constructor throws NullPointerException for the
        // types String, ID and StringMap.
        this( tag, dataType, supportsNullValues, null, priority, () -> tag, false );
    }

    /**
     * Create a tag for search index entries. Note that a {@link SearchTokenizer} is required for the data types String, ID and StringMap.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param dataType the data type for the entries of this tag.
     * @param supportsNullValues true if the Index could contain null values, false if the underlaying index does not support null values.
     * @param tokenizer The tokenizer that build the tokens during the indexing.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues,
                      @Nonnull SearchTokenizer tokenizer, int priority )
    {
        this( tag, dataType, supportsNullValues, tokenizer, priority, () -> tag, false );
    }

    /**
     * Create a tag for search index entries that expect a {@link String}.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     * @param displayName The name that is used to get the user friendly translation of that tag.
     */
    public SearchTag( @Nonnull String tag, int priority, @Nonnull Supplier<String> displayName )
    {
        // Passing a display name also turns includeInTextSearch on.
        this( tag, SearchDataType.String, true, TextSearchTokenizer.DEFAULT, priority, displayName, true );
    }

    /**
     * Create a tag for search index entries that expect a {@link String}.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param tokenizer The tokenizer that build the tokens during the indexing.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     * @param displayName The name that is used to get the user friendly translation of that tag.
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchTokenizer tokenizer, int priority, @Nonnull Supplier<String> displayName )
    {
        this( tag, SearchDataType.String, true, tokenizer, priority, displayName, true );
    }

    /**
     * Create a tag for search index entries. Note that a {@link SearchTokenizer} is required for the data types String, ID and StringMap.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param dataType the data type for the entries of this tag.
     * @param supportsNullValues true if the Index could contain null values, false if the underlaying index does not support null values.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     * @param displayName The name that is used to get the user friendly translation of that tag.
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues, int priority,
                      @Nonnull Supplier<String> displayName )
    {
        this( tag, dataType, supportsNullValues, null, priority, displayName, true );
    }

    /**
     * Create a tag for search index entries. Note that a {@link SearchTokenizer} is required for the data types String, ID and StringMap.
     *
     * @param tag the tag that is used to find this entry in a search query.
     * @param dataType the data type for the entries of this tag.
     * @param supportsNullValues true if the Index could contain null values, false if the underlaying index does not support null values.
     * @param tokenizer The tokenizer that build the tokens during the indexing.
     * @param priority The priority in suggested values. The higher the priority, the more likely it will be displayed in the selection of suggested values.
     * @param displayName The name that is used to get the user friendly translation of that tag.
     * @param includeInTextSearch true if this tag is used as part if the default text search, false if not.
     */
    public SearchTag( @Nonnull String tag, @Nonnull SearchDataType dataType, boolean supportsNullValues,
                      SearchTokenizer tokenizer, int priority, @Nonnull Supplier<String> displayName, boolean includeInTextSearch )
    {
        this.tag = tag;
        this.displayName = displayName;
        this.priority = priority;
        this.includeInTextSearch = includeInTextSearch;
        this.tokenizer = tokenizer;
        this.dataType = dataType;
        this.supportsNullValues = supportsNullValues;

        // Only these three data types require a tokenizer. For StringMap, getDisplayValue relies
        // on it to split the value.
        switch( dataType )
        {
            case String:
            case ID:
            case StringMap:
                Objects.requireNonNull( tokenizer, "tokenizer can't be null" );
                break;
            default:
                break;
        }
    }

    /**
     * @return the tag that is used to find this entry in a search query.
     */
    @Override
    public final @Nonnull String getTag()
    {
        return tag;
    }

    /**
     * @return the {@link SearchTokenizer} that is used build the tokens during the indexing. Is null if this tag uses no tokenizer.
     */
    public final SearchTokenizer getTokenizer()
    {
        return tokenizer;
    }

    @Override
    public final @Nonnull SearchDataType getDataType()
    {
        return dataType;
    }

    /**
     * @return true if the Index could contain null values, false if the underlaying index does not support null values.
     */
    public final boolean supportsNullValues()
    {
        return supportsNullValues;
    }

    /**
     * A list of known {@link Comparable} with a user friendly screen text to make a nice search tag with clean values display.
     * The default implementation returns an empty map.
     *
     * @return a Map with the comparable as key the corresponding display value.
     */
    public @Nonnull Map<? extends Comparable<?>, String> getMapData()
    {
        return Collections.emptyMap();
    }

    /**
     * Gets the priority.
     *
     * @return the priority in suggested values
     */
    @Override
    public int getPriority()
    {
        return priority;
    }

    /**
     * Get the name of this tag for user purpose.
     *
     * @return the tag display name
     */
    @Override
    public final @Nonnull String getDisplayName()
    {
        // The supplier is evaluated on every call; the name is not cached.
        return displayName.get();
    }

    /**
     * Get the display text of given column value. Override this method if you want to show a more readable value than the current value.
     *
     * @param value the column value
     * @return return the display text
     */
    public @Nonnull String getDisplayValue( Object value )
    {
        // Null gives an empty text for every data type, before any type-specific handling.
        if( value == null )
        {
            return "";
        }
        switch( dataType )
        {
            case StringMap:
                Map<?, String> mapData = getMapData();
                StringBuilder displayValue = new StringBuilder();
                // Each token that has a map entry is shown by its display text. Unmapped tokens
                // are dropped unless showAlsoNonMapValues returns true. Example: tokens a, b and
                // c, where only a and c map to X and Z, give "X, Z".
                for( String token : tokenizer.tokens( value, 1 ) )
                {
                    String displayToken = mapData.get( token );
                    if( displayToken == null )
                    {
                        if( !showAlsoNonMapValues() )
                        {
                            continue;
                        }
                        displayToken = token;
                    }
                    // The separator is added only between shown entries, so skipped tokens leave
                    // no empty gap.
                    if( displayValue.length() > 0 )
                    {
                        displayValue.append( ", " );
                    }
                    displayValue.append( displayToken );
                }
                return displayValue.toString();
            case IntegerMap:
                // Keys missing from the map show as empty text, not as the raw value.
                return getMapData().getOrDefault( value, "" );
            case Date:
                // A new DateFormat is created per call because DateFormat instances are not
                // thread-safe. Locale and time zone come from the current thread's client.
                // DateFormat.format accepts only dates and numbers and throws
                // IllegalArgumentException for anything else.
                DateFormat format =
                    DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, ClientLocale.getThreadLocale() );
                format.setTimeZone( ClientTimezone.getTimeZone() );
                return format.format( value );
            default:
                return value.toString();

        }
    }

    /**
     * Check if this tag can be used as suggestion from the text search mask.
     * 
     * @return true if suggestion enabled.
     */
    @Override
    public boolean isSuggestedTag()
    {
        // Both the per-tag flag and isTextSearchEnabled must hold for the tag to be suggested.
        return includeInTextSearch && isTextSearchEnabled();
    }

    /**
     * If true the user friendly displayName as defined in the value mapping will be used for the comparative
     * operators in suggested values.<br>
     * The default implementation return false.
     * 
     * @return true if the displayName should be used for the comparative operators.
     */
    public boolean useDisplaynamesForComparisonSign()
    {
        return false;
    }

    /**
     * True if values without an entry in the display value mapping should also be displayed.<br>
     * The default implementation return false.
     * 
     * @return true if values with no map entry should be displayed too.
     */
    public boolean showAlsoNonMapValues()
    {
        return false;
    }

    @Override
    public boolean equals( Object obj )
    {
        // Equality and the hash code rest on the tag string only. Tags with the same name but a
        // different data type, tokenizer or subclass are equal.
        if( !( obj instanceof SearchTag ) )
        {
            return false;
        }
        return tag.equals( ( (SearchTag)obj ).tag );
    }

    @Override
    public int hashCode()
    {
        return tag.hashCode();
    }

    /**
     * Creates the tag index for the search. Default implementation is: {@link SearchIndexPersistence#createTag(SearchTag)}.
     * You can override this method to create an own {@link TagIndex} implementation.
     * 
     * @param <ID> the ID type of the value reference
     * @param persistence the persistent store memory index
     * @return the tag index.
     * @throws IOException if the creation fails
     */
    protected <ID> TagIndex<ID> createTagIndex( SearchIndexPersistence<ID> persistence ) throws IOException
    {
        return persistence.createTag( this );
    }

    /**
     * Checks if the given value contains the phrase. Values that are not strings match if they are not null.
     *
     * @param normalizePhrase the normalized phrase
     * @param val the value of the tag
     * @return true if it contains
     */
    public boolean isPhraseContainsIn( @Nonnull String normalizePhrase, @Nullable Object val )
    {
        if( val instanceof String )
        {
            // Only the value is normalized here. The caller must pass an already normalized
            // phrase, or the match may fail.
            return PhraseSearchExpression.normalize( (String)val ).contains( normalizePhrase );
        }
        // Any non-null value that is not a string counts as a match, whatever the phrase.
        return val != null;
    }

    /**
     * This tag will be displayed as suggested value for text filter
     *
     * @param includeInTextSearch false if this tag should not be included in the default text search
     */
    public void setIncludeInTextSearch( boolean includeInTextSearch )
    {
        // Changes the result of isSuggestedTag afterwards. It does not affect the display name or
        // the data type.
        this.includeInTextSearch = includeInTextSearch;
    }

    /**
     * Check if the subtract search expression should be used for the given operator.
     * 
     * @param operator the operator of the search term
     * @return true for the operator Unequals on a String tag
     */
    public boolean useSubtractSearchExpression( SearchCondition.@Nullable SearchTermOperator operator )
    {
        // True only for Unequals on a String tag. A null operator or any other data type gives
        // false.
        return operator == SearchCondition.SearchTermOperator.Unequals && dataType == SearchDataType.String;
    }

    /**
     * During calculation of intersection results the {@link SearchTag#getDataType()} can be {@link SearchDataType#ID}
     * -> null can be a valid value in this case, it has to match every right side of the intersection<br>
     * Returns <code>false</code> as default.
     * 
     * @return returns just <code>false</code>
     */
    public boolean isEmptyJoinValueMatchingAll()
    {
        return false;
    }

}
