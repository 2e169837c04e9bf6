package com.inet.search.index;

import com.inet.lib.util.StringFunctions;
import com.inet.search.ResultLineFactory;
import com.inet.search.SearchResultEntry;
import com.inet.search.command.SearchCondition;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Contains the search results for the index search engine
 *
 * @param <ID> the type of the key
 */
class IndexSearchResultEntry<ID> implements SearchResultEntry
{

    private final ID entryId;

    private final IndexSearchEngine engine;

    @Nonnull
    private final HashMap<String, List<String>> matchedValues = new HashMap<>();

    private boolean exactMatch;

    private int matchCount;

    private float score;

    private Comparable displayName;

    private String firstResultLine;

    private String secondResultLine;

    private ResultLineFactory resultLineFactory;

    private Map<String, Object> cacheEntry;

    private String secondLineFieldKey;

    private List<String> displayNameFields;

    private String textField;

    private String displayValue;

    private boolean displayValuePrefixMatch;

    /**
     * creates a new entry
     *
     * @param entryId the cache key
     * @param exactMatch true if the value matched exactly
     * @param tag the tag witch was used
     * @param value the value witch was used
     * @param engine the search engine, can be null
     * @param cond the search condition
     */
    IndexSearchResultEntry( ID entryId, boolean exactMatch, String tag, String value,
            @Nullable IndexSearchEngine engine, SearchCondition cond )
    {
        this.entryId = entryId;
        this.engine = engine;
        // The constructor records the first match like any later one.
        addMatch( exactMatch, tag, value, cond );
    }

    /**
     * increments the count of matches
     */
    void incrementMatchCount()
    {
        matchCount++;
    }

    /**
     * adds a new tag which is included in this search result
     *
     * @param exactMatch true if the value matched exactly
     * @param tag the tag witch was used
     * @param value the value witch was used
     * @param cond the search condition
     */
    void addMatch( boolean exactMatch, String tag, String value, SearchCondition cond )
    {
        // The first tag matched from a text expression wins; later matches never replace it.
        if( textField == null )
        {
            if( cond != null )
            {
                if( cond.isFromTextExpression() )
                {
                    textField = tag;
                }
            }
        }
        // An empty value can still set the text field, but it adds no token and does not set
        // exactMatch.
        if( StringFunctions.isEmpty( value ) )
        {
            return;
        }
        // Once any match was exact, the entry stays exact.
        if( exactMatch )
        {
            this.exactMatch = exactMatch;
        }
        List<String> tokens = matchedValues.get( tag );
        if( tokens == null )
        {
            tokens = new ArrayList<>();
            matchedValues.put( tag, tokens );
        }
        // Each value is kept once per tag, in first-seen order.
        if( !tokens.contains( value ) )
        {
            tokens.add( value );
        }
    }

    @Override
    public void setResultLinesFactory( ResultLineFactory resultLineFactory )
    {
        this.resultLineFactory = resultLineFactory;
    }

    @Override
    public void setCacheEntry( Map cacheEntry )
    {
        this.cacheEntry = cacheEntry;
        if( this.engine != null && textField != null )
        {
            Object value = cacheEntry.get( textField );

            if( value != null )
            {
                displayValue = engine.getTag( textField ).getDisplayValue( value );
                if( displayValue != null )
                {
                    List<String> tokens = matchedValues.get( textField );
                    if( tokens != null )
                    {
                        String token = tokens.get( 0 );
                        // The display value and the first matched token are both compared
                        // lowercased.
                        displayValuePrefixMatch = displayValue.toLowerCase().startsWith( token.toLowerCase() );
                    }
                }
            }
        }
    }

    @Override
    public void setFieldsInculdeInDisplayName( List fieldsIncludeInDisplayName )
    {
        this.displayNameFields = fieldsIncludeInDisplayName;
    }

    @Override
    public void setDisplayName( @Nullable Comparable displayName )
    {
        this.displayName = displayName;
    }

    @Override
    public void setFieldKeyForSecondResultLine( String fieldKeyForSecondResultLine )
    {
        this.secondLineFieldKey = fieldKeyForSecondResultLine;
    }

    /**
     * Computes a score for the search result based on the score of the matched field and the token count
     *
     * @param tagScores the scores of the fields
     */
    void computeScore( Map<String, Integer> tagScores )
    {
        // Tags without a score are ignored. Example: tags scored 10 with 2 and 1 values plus a tag
        // scored 5 with 4 values give 10 + 3/128 ≈ 10.023. Up to 127 values the fraction stays
        // below 1. With no scored tag the score stays near Integer.MIN_VALUE.
        int highest = Integer.MIN_VALUE;
        int valueCount = 0;
        for( Map.Entry<String, List<String>> entry : matchedValues.entrySet() )
        {
            Integer scoreInteger = tagScores.get( entry.getKey() );
            if( scoreInteger != null )
            {
                int score = scoreInteger.intValue();
                if( highest < score )
                {
                    highest = score;
                    valueCount = entry.getValue().size();
                }
                else if( highest == score )
                {
                    valueCount += entry.getValue().size();
                }
            }
        }

        // The score is the highest tag score plus a fraction for the number of matched values in the tags with
        // this highest score.
        score = highest + ( valueCount / 128.0f );
    }

    @Override
    public ID getId()
    {
        return entryId;
    }

    @Override
    public String getFirstResultLine()
    {
        // Computed once on first use, so the factory must be set before this is called.
        if( firstResultLine == null )
        {
            String displayNameString = displayName == null ? null : displayName.toString();
            firstResultLine = resultLineFactory.createFirstResultLine( matchedValues, displayNameString, displayNameFields );
        }
        return firstResultLine;
    }

    @Override
    public String getSecondResultLine()
    {
        if( secondResultLine == null )
        {
            secondResultLine = resultLineFactory.createSecondResultLine( matchedValues, cacheEntry, secondLineFieldKey, engine );
        }
        return secondResultLine;
    }

    /**
     * Returns the matched fields.
     *
     * @return the keys of the matched fields
     */
    @Override
    public Set<String> getMatchedFields()
    {
        return matchedValues.keySet();
    }

    /**
     * checks if the second result line key was matched with the last matched token
     *
     * @return true if it was matched with the last token
     */
    boolean matchesSecondLineKey()
    {
        // Uses the last matched token, lowercased. A missing field becomes "", which can only
        // match an empty token, and empty values are never stored.
        List<String> tokens = matchedValues.get( secondLineFieldKey );
        if( tokens == null || tokens.isEmpty() )
        {
            return false;
        }
        String token = tokens.get( tokens.size() - 1 ).toLowerCase();
        Object field = cacheEntry.get( secondLineFieldKey );
        field = field == null ? "" : field.toString();
        return field.toString().toLowerCase().startsWith( token );
    }

    /**
     * Negative means this entry sorts first. The order is: more matches, then higher score, then
     * exact match, then display value prefix match, then second line key match, then display value
     * by collator with null last, then display name. The argument must be an
     * IndexSearchResultEntry.
     */
    public int compareEntries( SearchResultEntry<ID> next )
    {
        IndexSearchResultEntry<ID> o = (IndexSearchResultEntry<ID>)next;

        if( matchCount != o.matchCount )
        {
            return matchCount > o.matchCount ? -1 : 1;
        }
        if( score != o.score )
        {
            return score > o.score ? -1 : 1;
        }
        if( exactMatch != o.exactMatch )
        {
            return exactMatch ? -1 : 1;
        }
        if( displayValuePrefixMatch != o.displayValuePrefixMatch )
        {
            return displayValuePrefixMatch ? -1 : 1;
        }
        if( matchesSecondLineKey() != o.matchesSecondLineKey() )
        {
            return matchesSecondLineKey() ? -1 : 1;
        }
        if( displayValue != o.displayValue )
        {
            // entries without a display value are sorted after entries with one
            int result = displayValue == null ? 1
                    : o.displayValue == null ? -1 : StringFunctions.getCollator().compare( displayValue, o.displayValue );
            if( result != 0 )
            {
                return result;
            }
        }

        // String names are compared by collator; other types use their own compareTo. A null name
        // sorts last.
        return displayName == o.displayName ? 0
                : displayName == null ? 1
                        : o.displayName == null ? -1 : displayName.getClass() == String.class
                                ? StringFunctions.getCollator().compare( (String)displayName, (String)o.displayName )
                                : displayName.compareTo( o.displayName );
    }

    @Override
    public int compareTo( Object obj )
    {
        SearchResultEntry<ID> o = (SearchResultEntry<ID>)obj;
        return compareEntries( o );
    }

}
