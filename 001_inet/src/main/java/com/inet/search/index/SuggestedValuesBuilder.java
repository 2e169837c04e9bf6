package com.inet.search.index;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinTokenMatcher;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.command.TokenMatcher;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.shared.utils.TriFunction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Build suggested value list
 *
 * @param <ID> the type of the document IDs
 */
class SuggestedValuesBuilder<ID>
{

    private final IndexSearchEngine<ID> engine;

    @Nonnull
    private final SuggestedValuesFilter<ID> filter;

    private final int maxValues;

    @Nonnull
    private final Predicate<ID> condition;

    /**
     * maxValues and condition are read from the filter once, here.
     */
    SuggestedValuesBuilder( @Nonnull IndexSearchEngine<ID> engine, @Nonnull SuggestedValuesFilter<ID> filter )
    {
        this.engine = engine;
        this.filter = filter;
        this.maxValues = filter.getMaxValues();
        this.condition = filter.getCondition();
    }

    /**
     * Create a suggested values list for the filter and search phrase
     *
     * @param phrase the search phrase
     * @return the suggested value list
     */
    @Nonnull
    List<SuggestedValue> suggest( @Nullable String phrase )
    {
        long start = System.currentTimeMillis();
        // Tags and token matchers fall back to the engine's own when the filter gives none.
        Collection<SearchTag> tags = filter.getSearchTags();
        if( tags == null )
        {
            tags = engine.getTags();
        }
        Collection<TokenMatcher<ID>> tokenMatchers = filter.getTokenMatchers();
        if( tokenMatchers == null )
        {
            tokenMatchers = engine.getTokenMatcher();
        }
        final ArrayList<SuggestedValue> valuesList = new ArrayList<SuggestedValue>( collectSuggestions( phrase, tags, tokenMatchers ) );
        // ArrayList.sort is stable, so within one type the insertion order, and with it the
        // priority order, is kept.
        valuesList.sort( Comparator.comparing( SuggestedValue::getType ) );
        long duration = System.currentTimeMillis() - start;
        // Logs at warn level when over one second with warnings enabled, or over five seconds with
        // debug enabled.
        if( (duration > 1000 && IndexSearchEngine.LOGGER.isWarning()) || (duration > 5000 && IndexSearchEngine.LOGGER.isDebug()) )
        {
            IndexSearchEngine.LOGGER.warn( "Slow suggested-values search: durationMs=" + duration + ", phrase=" + phrase );
        }
        return valuesList;
    }

    /**
     * Collects suggestions based on the provided search phrase and tags.
     *
     * @param phrase            the search phrase to base suggestions on
     * @param tags              the collection of {@link SearchTag} instances
     * @param tokenMatchers     the collection of {@link TokenMatcher} instances
     * @return a set of {@link SuggestedValue} instances
     */
    @Nonnull
    private Set<SuggestedValue> collectSuggestions( @Nullable String phrase, @Nullable Collection<SearchTag> tags,
                                                    @Nullable Collection<TokenMatcher<ID>> tokenMatchers )
    {
        // LinkedHashSet keeps insertion order and drops values equal to ones already added.
        Set<SuggestedValue> suggestions = new LinkedHashSet<SuggestedValue>();

        // The phrase to search, until now we have no valid field and so we can find only a field name.
        String searchPhrase = StringFunctions.isEmpty( phrase ) ? "" : phrase;
        // Everything below works on the lowercase phrase, so tag names are lowercased before every
        // comparison.
        String lowerCasePhrase = searchPhrase.toLowerCase();

        // Find last occurrence of a ":" to find the last part of the string that need to be parsed
        // because the search phrase must have a ":" separated field:value pair.
        // In this case the right part will be the searchWord and the name the fieldname
        int separatorIndex = lowerCasePhrase.lastIndexOf( ':' );

        // With no ':' the index is -1 and the whole phrase becomes the rest.
        String restNameOrValue = lowerCasePhrase.substring( separatorIndex + 1 );
        boolean quoted = false;

        nullsearch:
        while( restNameOrValue.length() > 0 )
        {
            // Leading comparison operators are skipped, e.g. '>=5' becomes '5'.
            char first = restNameOrValue.charAt( 0 );
            switch( first )
            {
                case '=':
                case '!':
                case '>':
                case '<':
                    restNameOrValue = restNameOrValue.substring( 1 );
                    continue nullsearch;
                case '"':
                case '\'':
                    int ix = restNameOrValue.indexOf( first, 1 );
                    // Only an unclosed quote marks the value as still being typed; its opening
                    // quote is stripped.
                    quoted = ix < 0;
                    if( quoted )
                    {
                        // have value, but is is the start
                        restNameOrValue = restNameOrValue.substring( 1 );
                    }
                    else
                    {
                        // A closed quote that ends the phrase, e.g. name:"a b", gives no
                        // suggestions at all; the set is still empty here.
                        if( ix > 1 && ix == restNameOrValue.length() - 1 )
                        {
                            // name with spaces have to be not in suggestions
                            return suggestions;
                        }
                        // Any other closed quote sends the phrase to the field search below as if
                        // it had no ':'.
                        separatorIndex = -1;
                    }
                    break nullsearch;
                default:
                    break nullsearch;
            }
        }

        if( separatorIndex >= 0 )
        {
            // MATCH_NONE means no document can match, so value lookups are skipped.
            if( condition != IndexSearchEngine.MATCH_NONE )
            {
                // this part is in editoring and so it must be a searchWord that need to suggested
                String tagName = lowerCasePhrase.substring( 0, separatorIndex );
                // Values of the tag named before the ':' are restricted by both the engine
                // condition and the tag predicate.
                addTagSuggestions( suggestions, tags, tagName, ( t, tag, v ) -> {
                    return engine.createDisplayValuesIterator( (SearchTag)t, v, condition.and( tag ) );
                }, restNameOrValue );
                if( tokenMatchers != null )
                {
                    // copy list and sort
                    ArrayList<TokenMatcher<ID>> matcher = new ArrayList<TokenMatcher<ID>>( tokenMatchers );
                    matcher.sort( ( a, b ) -> {
                        // descending priority
                        return Integer.compare( b.getPriority(), a.getPriority() );
                    } );
                    // Higher-priority matchers run first, so they take the places up to maxValues.
                    addTagSuggestions( suggestions, matcher, tagName, ( t, tag, v ) -> {
                        return ( (TokenMatcher<ID>)t ).createDisplayValuesIterator( v, condition.and( tag ) );
                    }, restNameOrValue );
                }
            }

            if( suggestions.size() >= maxValues )
            {
                return suggestions;
            }

            // check id there is a empty (search condition seperator) after separatorIndex
            int value = lowerCasePhrase.indexOf( ' ', separatorIndex );
            if( value < 0 )
            {
                // we will suggest fields
                // we can handle this field
                return suggestions;
            }
            else if( quoted )
            {
                // the quoted (name or) value have an opening ", and is still open, here we will add now space
                // here we will find only complete names, but the value could also have a space
                return suggestions;
            }
        }

        // search for a field name containing the existing searchPhrase
        // for the global search we get all tags and the token matcher later
        while( true )
        {
            // Field names are matched against the whole phrase and then against each suffix after
            // a space, e.g. 'a b c', 'b c', 'c'. The loop ends with lowerCasePhrase holding the
            // last word. These additions are not capped by maxValues.
            addFieldSuggestions( suggestions, lowerCasePhrase, tags );
            if( tokenMatchers != null )
            {
                addFieldSuggestions( suggestions, lowerCasePhrase, tokenMatchers );
            }
            int nextIndex = lowerCasePhrase.indexOf( ' ' );
            if( nextIndex < 0 )
            {
                // find just next word
                break;
            }
            lowerCasePhrase = lowerCasePhrase.substring( nextIndex + 1 );
        }

        if( suggestions.size() >= maxValues )
        {
            return suggestions;
        }

        // add token matcher
        ArrayList<SuggestedTag> globalSearchTags = new ArrayList<SuggestedTag>( tags );
        if( tokenMatchers != null )
        {
            globalSearchTags.addAll( tokenMatchers );
        }

        // command sorted by priority, sort now, first go will have high priority
        globalSearchTags.sort( ( a, b ) -> {
            return Integer.compare( b.getPriority(), a.getPriority() );
        } );

        // A leading quote on the last word is dropped before searching values.
        if( lowerCasePhrase.startsWith( "\"" ) || lowerCasePhrase.startsWith( "'" ) )
        {
            lowerCasePhrase = lowerCasePhrase.substring( 1 );
        }

        // based on the index search result exclude fast if no result exist
        if( condition == IndexSearchEngine.MATCH_NONE )
        {
            return suggestions;
        }

        for( SuggestedTag tag : globalSearchTags )
        {
            if( !tag.isSuggestedTag() )
            {
                continue;
            }

            Iterator<String> values;
            switch( tag.getDataType() )
            {
                // Double and Date tags get no free-text value suggestions.
                case Double:
                case Date:
                    // no free text value suggestions for these types
                    break;
                default:
                    values = tag instanceof SearchTag
                        ? engine.createDisplayValuesIterator( (SearchTag)tag, lowerCasePhrase, condition )
                        : ( (TokenMatcher<ID>)tag ).createDisplayValuesIterator( lowerCasePhrase, condition );
                    while( values.hasNext() )
                    {
                        Object obj = values.next();
                        if( obj == null )
                        {
                            continue;
                        }
                        String value = obj.toString();
                        // A value equal to the typed word adds nothing and is skipped.
                        if( value.equals( lowerCasePhrase ) )
                        {
                            continue;
                        }
                        suggestions.add(
                            new SuggestedValue( value, SuggestedValue.SuggestedValueType.VALUE, tag.getDataType(),
                                                tag.getTag() ) );
                        if( suggestions.size() >= maxValues )
                        {
                            return suggestions;
                        }
                    }
            }
        }

        return suggestions;
    }

    /**
     * generic method for global and tag base search
     * 
     * @param suggestions set to add result
     * @param tags tags to search
     * @param n name prefix to search tags
     * @param function search function
     * @param v the value prefix to search
     */
    private void addTagSuggestions( Set<SuggestedValue> suggestions, Collection< ? extends SuggestedTag> tags, String n,
                                    TriFunction<SuggestedTag, Predicate<ID>, String, Iterator<String>> function,
                                    @Nonnull final String v )
    {
        for( SuggestedTag tag : tags )
        {
            if( !tag.isSuggestedTag() )
            {
                continue;
            }
            String dN = tag.getDisplayName().toLowerCase(); // case insensitive search
            String normalizedName = TextSearchCommandBuilder.normalizedTagDisplayName( dN );
            Predicate<ID> suggest;
            // n is the lowercase text before the ':'. It selects this tag when it equals the
            // display or normalized name, or ends with one of them after a space.
            if( n.equals( normalizedName ) || n.equals( dN ) )
            {
                // treat tag when it directly follows the name
                suggest = IndexSearchEngine.MATCH_ALL;
            }
            else if( n.endsWith( " " + normalizedName ) || n.endsWith( " " + dN ) )
            {
                // search if text before can be used to suggest values for this tag
                String nBefore = n.substring( 0, n.length() - normalizedName.length() ).trim();
                // The words before the tag name are parsed as a search command whose matches
                // restrict the suggested values. For example, 'state:open owner' suggests owners
                // of matching documents.
                TextSearchCommandBuilder builder = new TextSearchCommandBuilder( engine, nBefore );
                SearchCommand cmd = builder.build();

                // try to satisfy the before condition and filter values
                AndSearchExpression aSE = cmd.getSearchExpression();
                int charPos = nBefore.lastIndexOf( ' ' );
                // When the words end with an OR operator, the last parsed expression is removed.
                if( charPos > 0 && aSE.size() > 0 )
                {
                    switch( nBefore.substring( charPos + 1 ) )
                    {
                        case "or":
                        case "|":
                        case "||":// we found a OR expression, that can be ignored
                            // can be removed, the last expression is the previous or expression
                            aSE.remove( aSE.size() - 1 );
                    }
                }
                // remove the phrases
                for( Iterator<SearchExpression> it = aSE.iterator(); it.hasNext(); )
                {
                    if( it.next().getType() == SearchExpression.Type.Phrase )
                    {
                        it.remove(); // we can ignore free values
                    }
                }
                // With no expression left, all values are allowed. Otherwise the IDs of a full
                // search become the predicate.
                if( cmd.getSearchExpression().size() == 0 )
                {
                    suggest = IndexSearchEngine.MATCH_ALL;
                }
                else
                {
                    // expensive but it's a better response feeling - we filter the value
                    // to exclude not existing match
                    Set<ID> ids = engine.simpleSearch( cmd );
                    suggest = ( t ) -> ids.contains( t );
                }
            }
            else
            {
                // the name does not match this tag, a join token matcher can match with its parent or child tag
                if( tag instanceof JoinTokenMatcher )
                {
                    @SuppressWarnings( "unchecked" )
                    JoinTokenMatcher<ID> matcher = (JoinTokenMatcher<ID>)tag;
                    if( matcher.useTwoStage() )
                    {
                        // Two-stage join matchers are tried in both directions, parent to child
                        // and child to parent.
                        addJoinSuggestions( suggestions, tags, n, matcher, v, true );
                        addJoinSuggestions( suggestions, tags, n, matcher, v, false );
                    }
                    if( suggestions.size() >= maxValues )
                    {
                        return;
                    }
                }
                // Tags whose name does not match are never asked for values.
                continue;
            }

            SearchDataType dataType = tag.getDataType();
            Iterator<String> values;
            switch( dataType )
            {
                case Integer:
                case Long:
                case Double:
                    // Numeric values are fetched without a prefix and filtered here by startsWith.
                    // For example, typing '12' keeps '120' but not '312'.
                    values = function.apply( tag, suggest, null );
                    while( values.hasNext() )
                    {
                        String val = values.next();
                        // only direct match
                        if( val == null || !val.startsWith( v ) )
                        {
                            continue;
                        }
                        suggestions.add( new SuggestedValue( val, SuggestedValue.SuggestedValueType.FIELDVALUE,
                                                             dataType, tag.getTag() ) );
                        if( suggestions.size() >= maxValues )
                        {
                            return;
                        }
                    }
                    break;
                case Date:
                    // Date suggestions come from the clock in the client's short date format, not
                    // from the index.
                    DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() );
                    format.setTimeZone( ClientTimezone.getTimeZone() );

                    String val;
                    int count = 0;

                    // default list
                    long now = System.currentTimeMillis();
                    // One day in milliseconds: 86,400,000.
                    long day = 24 * 60 * 60 * 1000;
                    // Offers up to three of the last 100 days whose formatted date starts with the
                    // typed text, today first.
                    for( int i = 0; i < 100 && count < 3; i++ )
                    {
                        val = format.format( new Date( now - i * day ) );
                        if( val.startsWith( v ) )
                        {
                            suggestions.add(
                                new SuggestedValue( val, SuggestedValue.SuggestedValueType.FIELDVALUE, dataType,
                                                    tag.getTag() ) );
                            count++;
                        }
                    }
                    // Offers only the first seven-day range, from i days ago to i-7 days ago, that
                    // starts with the typed text; i = 7 gives the week ending today.
                    for( int i = 7; i < 100; i++ )
                    {
                        // week
                        val = format.format( new Date( now - i * day ) ) + "-"
                            + format.format( new Date( now - (i - 7) * day ) );
                        if( val.startsWith( v ) )
                        {
                            suggestions.add(
                                new SuggestedValue( val, SuggestedValue.SuggestedValueType.FIELDVALUE, dataType,
                                                    tag.getTag() ) );
                            break;
                        }
                    }

                    // duration shortcuts
                    for( String dayM : new String[]{"14d", "2m", "3y"} )
                    {
                        // Duration shortcuts are offered when they start with the typed text; an
                        // empty text offers all three.
                        if( dayM.startsWith( v ) )
                        {
                            suggestions.add(
                                new SuggestedValue( dayM, SuggestedValue.SuggestedValueType.FIELDVALUE, dataType,
                                                    tag.getTag() ) );
                        }
                    }

                    break;

                case String:
                default:
                    // String and other types pass the typed text to the lookup as a prefix.
                    values = function.apply( tag, suggest, v );
                    while( values.hasNext() )
                    {
                        String value = values.next();
                        if( value == null )
                        {
                            continue;
                        }
                        if( value.equals( v ) )
                        {
                            continue;
                        }
                        suggestions.add(
                            new SuggestedValue( value, SuggestedValue.SuggestedValueType.FIELDVALUE, dataType,
                                                tag.getTag() ) );
                        if( suggestions.size() >= maxValues )
                        {
                            return;
                        }
                    }
            }
        }
    }

    /**
     * Generic extraction from tag name
     */
    private static void addFieldSuggestions( @Nonnull Set<SuggestedValue> suggestions, @Nonnull String phrase,
                                             Collection< ? extends SuggestedTag> tags )
    {
        // Only tags marked as suggested are offered.
        for( SuggestedTag tag : tags )
        {
            if( tag.isSuggestedTag() )
            {
                addFieldSuggestion( suggestions, phrase, tag );
            }
        }
    }

    /**
     * Add the field suggestion
     * 
     * @param sink set to add values
     * @param phrase the search phrase
     * @param tag the tag
     * @return true if the tag matches the phrase
     */
    private static boolean addFieldSuggestion( Set<SuggestedValue> sink, String phrase, SuggestedTag tag )
    {
        String displayName = tag.getDisplayName();
        if( matchesPhrase( displayName, phrase ) )
        {
            // For a two-stage join matcher, a matching parent or child name is offered instead of
            // the matcher's own name. The matcher's name is added only when neither matches.
            if( tag instanceof JoinTokenMatcher )
            {
                JoinTokenMatcher< ? > matcher = (JoinTokenMatcher< ? >)tag;
                if( matcher.useTwoStage() )
                {
                    if( addFieldSuggestion( sink, phrase, ((JoinTokenMatcher<?>)tag).getParentSuggestedTag() ) )
                    {
                        return true;
                    }
                    if( addFieldSuggestion( sink, phrase, ((JoinTokenMatcher<?>)tag).getChildSuggestedTag() ) )
                    {
                        return true;
                    }
                }
            }
            sink.add( new SuggestedValue( displayName, SuggestedValue.SuggestedValueType.FIELD, tag.getDataType(),
                                          tag.getTag() ) );
            return true;
        }
        return false;
    }

    /**
     * Check for phrase
     * 
     * @param displayName name of the tag
     * @param phrase the search phrase
     * @return true if phrase match
     */
    private static boolean matchesPhrase( @Nonnull String displayName, @Nonnull String phrase )
    {
        // The phrase is not lowercased here; every caller passes a lowercase phrase.
        displayName = displayName.toLowerCase(); // case insensitive search suggest
        String name = TextSearchCommandBuilder.normalizedTagDisplayName( displayName );
        boolean matched = name.startsWith( phrase ) || displayName.startsWith( phrase );
        if( !matched )
        {
            // tokens
            TextSearchTokenizer tokenizer = TextSearchTokenizer.DEFAULT;
            // Besides prefixes of the whole name, a prefix of any token of the normalized name
            // matches. An empty phrase matches every name.
            for( String token : tokenizer.tokens( name, 1 ) )
            {
                if( token.startsWith( phrase ) )
                {
                    return true;
                }
            }
        }
        return matched;
    }

    private void addJoinSuggestions( @Nonnull Set<SuggestedValue> suggestions,
                                     @Nonnull final Collection< ? extends SuggestedTag> toolboxTags,
                                     @Nonnull final String searchPhrase, @Nonnull final JoinTokenMatcher<ID> matcher,
                                     @Nonnull final String v, boolean byParent )
    {
        Function<JoinTokenMatcher, SuggestedTag> parentSearch;
        Function<JoinTokenMatcher, SuggestedTag> childSearch;

        // With byParent false the roles swap, so the same code also finds parents from a child
        // name.
        if( byParent )
        {
            parentSearch = ( tm ) -> tm.getParentSuggestedTag();
            childSearch = ( tm ) -> tm.getChildSuggestedTag();
        }
        else
        {
            parentSearch = ( tm ) -> tm.getChildSuggestedTag();
            childSearch = ( tm ) -> tm.getParentSuggestedTag();
        }

        final SuggestedTag parent = parentSearch.apply( matcher );
        String parentName = parent.getDisplayName().toLowerCase(); // case insensitive search suggest
        String normalizedParentName = TextSearchCommandBuilder.normalizedTagDisplayName( parentName );

        // The phrase names the parent when it equals the parent's name or ends with it after a
        // space.
        if( searchPhrase.equals( normalizedParentName ) || searchPhrase.equals( parentName ) ||
            searchPhrase.endsWith( " " + normalizedParentName ) || searchPhrase.endsWith( " " + parentName ) )
        {
            // find matching parent
            final String parentTag = parent.getTag();
            // add all child values with the exact tag
            for( final SuggestedTag st : toolboxTags )
            {
                // Every suggested join matcher sharing this parent's tag contributes its child's
                // name, as long as that name matches the typed value.
                if( st instanceof JoinTokenMatcher && st.isSuggestedTag() )
                {
                    JoinTokenMatcher<ID> tm = (JoinTokenMatcher<ID>)st;
                    SuggestedTag stParent = parentSearch.apply( tm );
                    if( stParent.getTag().equals( parentTag ) )
                    {
                        SuggestedTag child = childSearch.apply( tm );
                        String value = child.getDisplayName();
                        if( matchesPhrase( value, v ) )
                        {
                            suggestions.add(
                                new SuggestedValue( value,
                                                    tm.getDisplayName(),
                                                    SuggestedValue.SuggestedValueType.FIELD,
                                                    child.getDataType(),
                                                    tm.getTag()) );
                        }
                    }
                }
            }
            if( suggestions.size() >= maxValues )
            {
                return;
            }

            final SearchDataType dataType = matcher.getDataType();
            // Only String matchers get value suggestions, and only while documents can match.
            if( dataType != SearchDataType.String )
            {
                return;
            }
            if( condition == IndexSearchEngine.MATCH_NONE )
            {
                return;
            }
            // Values come from the matcher's own iterator, filtered by the engine condition.
            Iterator<String> values = matcher.createDisplayValuesIterator( v, condition );
            while( values.hasNext() )
            {
                // this check here check the condition too
                Object obj = values.next();
                if( obj == null )
                {
                    continue;
                }
                String value = obj.toString();
                if( value.equals( v ) )
                {
                    continue;
                }
                suggestions.add(
                    new SuggestedValue( value, SuggestedValue.SuggestedValueType.FIELDVALUE, dataType,
                                        matcher.getTag()) );
                if( suggestions.size() >= maxValues )
                {
                    return;
                }
            }
        }
    }

}
