/*
 * Turns a free-text search phrase into a SearchCommand. build lowercases the phrase, and
 * parsePhrase walks the QueryLexer tokens, attaching each value to a tag or token matcher whose
 * name ended the previous term. addTerm and addTagTerm turn values into condition, phrase, date,
 * subtract or filter expressions by matcher type and data type, and addExpression puts them into
 * the command's top-level AND. The fields orExpression and subtractNext carry state between these
 * calls: a pending OR receives the next expression, and subtractNext wraps it. build must set the
 * command field before parsing, because the join matchers that registerTags creates lazily add
 * terms to it.
 */
package com.inet.search.command;

import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.Scope;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression.Type;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.index.SuggestedTag;
import com.inet.search.tokenizers.SearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.search.tokenizers.TextSearchTokenizerWithoutNormalize;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for creating a SearchCommand based on a text input.
 * <p>
 * Supports searches with tags and normal text.
 */
public class TextSearchCommandBuilder
{

    /**
     * Never null, because the constructor turns a null phrase into an empty string.
     */
    private final String searchPhrase;

    private final Set<SearchTag> tags;

    /**
     * May be null; build passes an empty list to the command instead, and registerTags skips it.
     */
    private final List<TokenMatcher<?>> tokenMatchers;

    /**
     * When true, tags are recognised by their tag name instead of their display name, and
     * map-typed values are looked up in the tag's map data. Only buildWithGenericLocale sets it,
     * and it stays set for later builds.
     */
    private boolean useGenericLocale;

    /**
     * Pending OR expression: addExpression puts the next expression into it instead of the
     * top-level AND and then clears it.
     */
    private OrSearchExpression orExpression;

    /**
     * Set by build and read by the join matchers created in registerTags, which add terms to this
     * command while the phrase is parsed.
     */
    private SearchCommand command;

    /**
     * Set when a tag asks for a subtract expression; addExpression wraps the next expression in a
     * SubtractSearchExpression and resets the flag.
     */
    private boolean subtractNext;

    /**
     * Create an instance with a phrase to search for
     * 
     * @param searchEngine the engine the command is created for. The tags and matchers of the engine are used.
     * @param searchPhrase the search string
     */
    public TextSearchCommandBuilder( @Nonnull IndexSearchEngine<?> searchEngine, String searchPhrase )
    {
        // The raw List cast lets the engine's matcher list be passed as a list of TokenMatcher.
        this( searchEngine.getTags(), (List)searchEngine.getTokenMatcher(), searchPhrase );
    }

    /**
     * Create an instance with a phrase to search for
     * 
     * @param tags the searchable tags
     * @param tokenMatcher additional token matchers, can be null
     * @param searchPhrase the search string
     */
    public TextSearchCommandBuilder( @Nonnull Set<SearchTag> tags, @Nullable List<TokenMatcher<?>> tokenMatcher,
                                     String searchPhrase )
    {
        this.tags = tags;
        this.tokenMatchers = tokenMatcher;
        this.searchPhrase = searchPhrase == null ? "" : searchPhrase;
    }

    /**
     * Creates the SearchCommand.
     * 
     * @return the SearchCommand based on the search phrase.
     */
    public @Nonnull SearchCommand build()
    {
        AndSearchExpression expression = new AndSearchExpression();
        // priority of each tag, filled below
        Map<String, Integer> priorityMap = new HashMap<>();
        // The command is created before parsing because the helpers add expressions to its AND,
        // and registerTags' join matchers reach it through the field. The priority map is passed
        // empty and filled after parsing.
        command = new SearchCommand( ClientLocale.getThreadLocale(), expression, priorityMap, tags,
                                     tokenMatchers != null ? tokenMatchers : Collections.emptyList() );

        // parse the phrase
        parsePhrase( searchPhrase.toLowerCase(), command );

        // A pending OR with a single branch wraps only the last AND element, as after a trailing
        // "or": "foo or" leaves OR(foo) as the last element, which is replaced by foo itself.
        // Clearing the field keeps the OR from catching an expression in a later build.
        if( orExpression != null )
        {
            if( orExpression.size() == 1 )
            {
                expression.remove( expression.size() - 1 );
                expression.add( orExpression.get( 0 ) );
            }
            orExpression = null;
        }

        // create the default priority
        for( SearchTag tag : tags )
        {
            priorityMap.put( tag.getTag(), tag.getPriority() );
        }
        return command;
    }

    /**
     * @param locale the local that is used for the search. All data in the search terms are interpreted in the context
     *            of they locale
     * @return the SearchCommand based on the search phrase.
     */
    public SearchCommand build( Locale locale )
    {
        // The thread locale is switched to the given locale while build runs, since build reads it
        // through ClientLocale.getThreadLocale, and the scope is closed afterwards.
        try (Scope locales = ClientLocale.scope( locale ))
        {
            return build();
        }
    }

    /**
     * Builds the command with tags matched by their tag name instead of their localized display name.
     * 
     * @return the SearchCommand based on the search phrase.
     */
    public SearchCommand buildWithGenericLocale()
    {
        // The flag stays set on this builder, so later build calls also match tags by their
        // generic names.
        useGenericLocale = true;
        return build();
    }

    private void parsePhrase( @Nonnull String searchPhrase, SearchCommand command )
    {
        // Built lazily by ensureTagMap on the first term and reused for the rest of the phrase.
        Map<String, SuggestedTag> remainingTags = null;

        QueryLexer lexer = new QueryLexer( searchPhrase );
        // currentTag holds the tag or matcher whose name ended the previous term, and the next
        // value becomes its value. operator holds an operator token that waits for the next value.
        SuggestedTag currentTag = null;
        SearchTermOperator operator = null;
        for( ;; )
        {
            boolean quotedTerm = false;
            String term;
            int id = lexer.nextToken();
            switch( id )
            {
                case 0:
                    // end of search phrase
                    if( currentTag != null )
                    {
                        // A tag still pending at the end is added with an empty value, as when the
                        // phrase ends in a tag name.
                        addTerm( currentTag, "", command, operator, false );
                    }
                    return;
                case 1:
                    // a term that can end with the name of a tag
                    remainingTags = ensureTagMap( remainingTags );
                    term = lexer.getValue();
                    SuggestedTag newTag = null;
                    // Tag names are tried in map order, search tags before token matchers, and the
                    // first match wins. A name matches only as the whole term or after a space.
                    // For "foo author" and tag name "author", startIndex is 4 and character 3 is a
                    // space, so "foo " is added for the previous tag and author becomes pending.
                    // "coauthor" does not match.
                    for( Entry<String, SuggestedTag> entry : remainingTags.entrySet() )
                    {
                        String tagName = entry.getKey();
                        if( term.endsWith( tagName ) )
                        {
                            int startIndex = term.length() - tagName.length();
                            if( startIndex > 0 )
                            {
                                if( term.charAt( startIndex - 1 ) != ' ' )
                                {
                                    continue;
                                }
                                addTerm( currentTag, term.substring( 0, startIndex ), command, operator, false );
                                // set them to null because added to condition
                                currentTag = null;
                                operator = null;
                            }
                            newTag = entry.getValue();
                            break;
                        }
                    }
                    // With no tag name at the end, the whole term becomes the value of any pending
                    // tag, or a plain search term.
                    if( newTag == null )
                    {
                        addTerm( currentTag, term, command, operator, quotedTerm );
                        currentTag = null;
                        operator = null;
                    }
                    else
                    {
                        // When two tag names come in a row, the earlier one is added without a
                        // value before the new one becomes pending.
                        if( currentTag != null )
                        {
                            addTerm( currentTag, "", command, operator, quotedTerm );
                            // set them to null because added to condition
                            currentTag = null;
                            operator = null;
                        }
                        currentTag = newTag;
                    }
                    continue;
                case 2:
                    term = lexer.getValue();
                    break;
                case 3:
                    // The value is searched as a quoted term, which later defaults its operator to
                    // Equals.
                    quotedTerm = true;
                    term = lexer.getValue();
                    break;
                case 4:
                    // an operator for the next value
                    if( operator == null )
                    {
                        switch( lexer.getValue() )
                        {
                            case "*":
                                operator = SearchTermOperator.Contains;
                                break;
                            case "<":
                                operator = SearchTermOperator.LT;
                                break;
                            case ">":
                                operator = SearchTermOperator.GT;
                                break;
                            case "<>":
                            case "!=":
                                operator = SearchTermOperator.Unequals;
                                break;
                            case ">=":
                                operator = SearchTermOperator.GE;
                                break;
                            case "<=":
                                operator = SearchTermOperator.LE;
                                break;
                            default:
                                //nothing
                                break;
                        }
                    }
                    // prepare the next value
                    continue;
                case 5:
                    quotedTerm = true;
                    term = lexer.getValue();
                    if( operator == null )
                    {
                        // without an explicit operator this term is searched with StartsWith
                        operator = SearchTermOperator.StartsWith;
                    }
                    break;
                default:
                    continue;
            }

            // now we have a term, add it to the search command
            addTerm( currentTag, term, command, operator, quotedTerm );
            // Each tag and operator is consumed by exactly one value.
            currentTag = null;
            operator = null;
        }

    }

    /**
     * Add a term to the search command for search in the index.
     * 
     * @param tag the suggested tag of the term. Can be null if the term should only match a normal search query
     * @param searchTerm the value to search in the index
     * @param command the current search command
     * @param operator operator to used compare the value
     * @param quotedTerm true if the search term was a quoted term else its false.
     */
    private void addTerm( @Nullable SuggestedTag tag, @Nonnull String searchTerm, SearchCommand command,
                          @Nullable SearchTermOperator operator, boolean quotedTerm )
    {
        if( tag == null )
        {
            // Without a tag the term is searched with a null tag name.
            addTagTerm( null, searchTerm, command, operator, quotedTerm );
        }
        else if( tag instanceof SearchTag )
        {
            // An unquoted empty value means the tag name stood alone, so the tag gets a StartsWith
            // condition on the empty string.
            if( searchTerm.isEmpty() && !quotedTerm )
            {
                // a tag without a term
                addCondition( command, tag.getTag(), searchTerm, SearchTermOperator.StartsWith );
            }
            else
            {
                addTagTerm( (SearchTag)tag, searchTerm, command, operator, quotedTerm );
            }
        }
        else
        {
            // Any other tag is a TokenMatcher. Unquoted values are cut to their first word: "bob
            // smith" gives "bob" to the matcher, and "smith" is searched without a tag afterwards.
            String[] tagTerms = null;
            if( !quotedTerm )
            {
                // Split into the first word
                tagTerms = searchTerm.split( "\\s", 2 );
                searchTerm = tagTerms[0];
            }
            switch( ( (TokenMatcher<?>)tag ).getType() )
            {
                case Condition:
                    // we need only one term
                    if( operator == null )
                    {
                        // The default operator is Equals for quoted values and StartsWith
                        // otherwise.
                        operator = quotedTerm ? SearchTermOperator.Equals : SearchTermOperator.StartsWith;
                    }
                    // For a two-stage join matcher registered in registerTags, this call also adds
                    // the parent-tag term and uses orExpression. The OR it returns is then added
                    // here.
                    SearchExpression expression = ( (ConditionTokenMatcher<?>)tag ).createSearchExpression( searchTerm,
                                                                                                           operator,
                                                                                                           quotedTerm,
                                                                                                           useGenericLocale );
                    addExpression( command, expression );
                    break;
                case Filter:
                    FilterTokenMatcher<?> filterTokenMatcher = (FilterTokenMatcher<?>)tag;
                    Predicate<?> searchFilter = filterTokenMatcher.createSearchFilter( searchTerm );
                    // When the matcher gives no filter, its lowercased display name and the value
                    // are both searched without a tag instead.
                    if( searchFilter != null )
                    {
                        command.addFilter( searchFilter );
                    }
                    else
                    {
                        addTagTerm( null, tag.getDisplayName().toLowerCase(), command, operator, false );
                        addTagTerm( null, searchTerm, command, operator, false );
                    }
                    break;
                default:
                    break;
            }
            // Only unquoted values were split, so tagTerms is null for quoted ones.
            if( tagTerms != null && tagTerms.length >= 2 )
            {
                // now add a term search for all other terms
                addTagTerm( null, tagTerms[1], command, operator, quotedTerm );
            }
        }
    }

    /**
     * Creates the name-to-tag map once per parse. Search tags are registered before token
     * matchers, so they come first in iteration. A later entry under an equal name replaces the
     * value but keeps the key's position.
     */
    private @Nonnull Map<String, SuggestedTag> ensureTagMap( Map<String, SuggestedTag> remainingTags )
    {
        if( remainingTags == null )
        {
            remainingTags = new LinkedHashMap<>();
            registerTags( tags, remainingTags );
            registerTags( tokenMatchers, remainingTags );
        }
        return remainingTags;
    }

    /**
     * Adds every tag under its name. Each two-stage join matcher also gets two condition matchers:
     * one under the parent tag's name, which collects into an OR, and one under the child tag's
     * name, which delegates to the join matcher.
     */
    private void registerTags( @Nullable Collection<? extends SuggestedTag> tags, @Nonnull Map<String, SuggestedTag> remainingTags )
    {
        if( tags == null )
        {
            return;
        }
        for( SuggestedTag tag : tags )
        {
            putTag( tag, remainingTags );
            if( tag instanceof JoinTokenMatcher )
            {
                JoinTokenMatcher<?> joinTokenMatcher = (JoinTokenMatcher<?>)tag;
                if( joinTokenMatcher.useTwoStage() )
                {
                    // add single matcher
                    putTag( new ConditionTokenMatcher<Object>() {

                        @Override
                        public @Nonnull String getTag()
                        {
                            return joinTokenMatcher.getParentSuggestedTag().getTag();
                        }

                        @Override
                        public @Nonnull String getDisplayName()
                        {
                            return joinTokenMatcher.getParentSuggestedTag().getDisplayName();
                        }

                        @Override
                        public @Nonnull SearchExpression createSearchExpression( @Nonnull String value,
                                                                                 @Nonnull SearchTermOperator operator,
                                                                                 boolean quotedTerm,
                                                                                 boolean useGenericLocale )
                        {
                            // collect the join condition in an OR expression and also search the term in the parent tag
                            OrSearchExpression expression = orExpression;
                            OrSearchExpression oldExpression = null;
                            boolean subtract = false;
                            // For Unequals the join is built in a separate OR with Equals and
                            // returned wrapped in a SubtractSearchExpression. The OR that was
                            // pending before is restored afterwards.
                            if( operator == SearchTermOperator.Unequals )
                            {
                                oldExpression = orExpression;
                                expression = null;
                                subtract = true;
                                operator = SearchTermOperator.Equals;
                            }
                            if( expression == null )
                            {
                                // The new OR is stored in the field so that the parent-tag term
                                // added below goes into it through addExpression.
                                expression = orExpression = new OrSearchExpression();
                            }
                            expression.add( ( (JoinTokenMatcher<?>)tag ).createValueExpression( value, operator,
                                                                                                   quotedTerm ) );
                            // The first expression that addTerm adds for the parent tag lands in
                            // the pending OR, because addExpression uses and clears orExpression.
                            // The returned OR then reaches the AND through the caller's
                            // addExpression.
                            addTerm( joinTokenMatcher.getParentSuggestedTag(), value, command, null, quotedTerm );
                            if( subtract )
                            {
                                orExpression = oldExpression;
                                return new SubtractSearchExpression( expression );
                            }
                            return expression;
                        }
                    }, remainingTags );
                    // Registered under the child tag's name; it hands every call to the join
                    // matcher's own createSearchExpression.
                    ConditionTokenMatcher<Object> childMatcher = new ConditionTokenMatcher<Object>() {

                        @Override
                        public @Nonnull String getTag()
                        {
                            return joinTokenMatcher.getChildSuggestedTag().getTag();
                        }

                        @Override
                        public @Nonnull String getDisplayName()
                        {
                            return joinTokenMatcher.getChildSuggestedTag().getDisplayName();
                        }

                        @Override
                        public @Nonnull SearchExpression createSearchExpression( @Nonnull String value,
                                                                                 @Nonnull SearchTermOperator operator,
                                                                                 boolean quotedTerm,
                                                                                 boolean useGenericLocale )
                        {
                            return joinTokenMatcher.createSearchExpression( value, operator, quotedTerm,
                                                                            useGenericLocale );
                        }
                    };
                    // If a condition matcher already held the child name, both are merged into a
                    // CompositeConditionMatcher that ORs their expressions. Any other previous
                    // entry is put back so it keeps the name.
                    SuggestedTag old = putTag( childMatcher, remainingTags );
                    if( old instanceof ConditionTokenMatcher )
                    {
                        putTag( CompositeConditionMatcher.merge( (ConditionTokenMatcher<?>)old, childMatcher ),
                                remainingTags );
                    }
                    else if( old != null )
                    {
                        putTag( old, remainingTags );
                    }
                }
            }
        }
    }

    /**
     * Stores the tag under its trimmed, lowercased name and under the hyphenated form from
     * normalizedTagDisplayName, so "Due Date" is stored under "due date" and "due-date". The name
     * is the tag name with generic locale, otherwise the display name. Returns what the plain name
     * mapped to before.
     */
    private SuggestedTag putTag( @Nonnull SuggestedTag tag, @Nonnull Map<String, SuggestedTag> remainingTags )
    {
        String name = ( useGenericLocale ? tag.getTag() : tag.getDisplayName() ).trim().toLowerCase();
        SuggestedTag old = remainingTags.put( name, tag );
        remainingTags.put( normalizedTagDisplayName( name ), tag );
        return old;
    }

    /**
     * Turns one value into expressions for a search tag, or for no tag when tag is null. The value
     * is split on whitespace; when unquoted, only the first word is searched in the tag and the
     * rest as StartsWith text without a tag. Quoted string values that tokenize differently become
     * one phrase expression. Other values become conditions by data type, or one condition per
     * token from the tag's tokenizer.
     */
    private void addTagTerm( @Nullable SearchTag tag, @Nonnull String searchTerm, @Nonnull SearchCommand command,
                             @Nullable SearchTermOperator operator,
                             boolean quotedTerm )
    {
        String tagName;
        SearchTokenizer tagTokenizer;
        SearchDataType searchDataType;
        if( tag != null )
        {
            tagName = tag.getTag();
            tagTokenizer = tag.getTokenizer();
            if( tagTokenizer == null )
            {
                tagTokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            }
            searchDataType = tag.getDataType();
            // A tag may ask for its operator to be expressed as a subtraction: the condition is
            // built with Equals, and subtractNext makes addExpression wrap it.
            if( tag.useSubtractSearchExpression( operator ) )
            {
                subtractNext = true;
                operator = SearchTermOperator.Equals;
            }
        }
        else
        {
            tagName = null;
            tagTokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
            searchDataType = SearchDataType.String;
        }
        searchTerm = searchTerm.trim();
        if( operator == null )
        {
            if( quotedTerm )
            {
                operator = SearchTermOperator.Equals;
            }
            else
            {
                operator = SearchTermOperator.StartsWith;
            }
        }

        String[] terms = searchTerm.split( "\\s" );
        boolean allTokens = false;
        // Quoted ID and String values are tokenized as a whole; other quoted types are tokenized
        // only when the value is empty.
        if( quotedTerm && terms.length > 0 )
        {
            switch( searchDataType )
            {
                case ID:
                case String:
                    //allow tokens
                    allTokens = true;
                    break;
                default:
                    // an empty term is tokenized for every data type
                    allTokens = searchTerm.isEmpty();
                    break;
            }
            if( allTokens )
            {
                Set<String> searchTokens = tagTokenizer.tokens( searchTerm, 1 );
                // A phrase expression is needed when tokenizing changes the value: several tokens,
                // an empty value with a tag, or one token that differs from the value ignoring
                // case. If quoted "new york" yields two tokens, it becomes one phrase expression.
                // A single token equal to the value is searched like an unquoted term.
                if( searchTokens.size() > 1 || searchTerm.isEmpty() && tagName != null
                    || searchTokens.size() == 1 && !searchTokens.iterator().next().equalsIgnoreCase( searchTerm ) )
                {
                    // the tokens are different or no tokens exits, so we need a expression to match the phrase
                    PhraseSearchExpression expression = new PhraseSearchExpression( tagName, operator, searchTerm,
                                                                                    searchTokens );
                    addExpression( command, expression );
                    return;
                }
                else
                {
                    // the search term is the only token so we can use a condition like if we do not have a quoted term
                    terms = searchTokens.toArray( new String[searchTokens.size()] );
                }
            }
        }
        for( String term : terms )
        {
            if( term.isEmpty() )
            {
                continue;
            }

            // In untagged unquoted text, "or", "|" and "||" wrap the last top-level expression in
            // an OR, or reuse it if it already is one, and leave that OR pending. The next
            // expression added becomes another branch, so "a or b" gives OR(a, b). With nothing
            // before it, the word is dropped.
            if( !quotedTerm && tagName == null )
            {
                switch( term )
                {
                    case "||":
                    case "|":
                    case "or":
                        AndSearchExpression andExpression = command.getSearchExpression();
                        if( andExpression.size() > 0 )
                        {
                            SearchExpression expression = andExpression.remove( andExpression.size() - 1 );
                            if( expression.getType() != Type.Or )
                            {
                                orExpression = new OrSearchExpression();
                                orExpression.add( expression );
                            }
                            else
                            {
                                orExpression = (OrSearchExpression)expression;
                            }
                            andExpression.add( orExpression );
                        }
                        continue;
                    default:
                        // No or feature
                }
            }

            boolean conditionAdded = false;
            switch( searchDataType )
            {
                case String:
                    // strings are added with the tokenizer below
                    break;
                // A quoted date is parsed once from the whole value and ends the method. An
                // unquoted date is parsed from the current word only, because later words lose the
                // tag.
                case Date:
                    if( quotedTerm )
                    {
                        // a quoted date is parsed from the whole search term
                        SearchExpression expression = DateConditionParser.parseCondition( tagName, operator, searchTerm,
                                                                                          useGenericLocale );
                        addExpression( command, expression );
                        return;
                    }
                    else
                    {
                        SearchExpression expression = DateConditionParser.parseCondition( tagName, operator, term,
                                                                                          useGenericLocale );
                        addExpression( command, expression );
                        conditionAdded = true;
                    }
                    break;
                // A number that does not parse falls through to the tokenizer search below.
                case Integer:
                    try
                    {
                        addCondition( command, tagName, Integer.valueOf( term ), operator );
                        conditionAdded = true;
                    }
                    catch( NumberFormatException ex )
                    {
                        // normal search then
                    }
                    break;
                case Long:
                    try
                    {
                        addCondition( command, tagName, Long.valueOf( term ), operator );
                        conditionAdded = true;
                    }
                    catch( NumberFormatException ex )
                    {
                        // normal search then
                    }
                    break;
                case Double:
                    // is this a comparable number?
                    try
                    {
                        // Parses the whole trimmed search term with the thread locale's number
                        // format and stores the result as a Double, so a parsed Long 5 becomes
                        // 5.0.
                        Number number = NumberFormat.getInstance( ClientLocale.getThreadLocale() ).parse( searchTerm );
                        if( number.getClass() != Double.class )
                        {
                            number = Double.valueOf( number.doubleValue() );
                        }
                        addCondition( command, tagName, number, operator );
                        conditionAdded = true;
                    }
                    catch( ParseException ex )
                    {
                        // normal search then
                    }
                    break;
                case StringMap:
                case IntegerMap:
                case Api:
                    // With generic locale the value is first looked up as a key of the tag's map
                    // data, as an Integer for IntegerMap when it parses. A hit replaces the value
                    // with the lowercased mapped text and treats it as quoted.
                    if( useGenericLocale )
                    {
                        Map<?, String> map = tag.getMapData();
                        Object searchKey = searchTerm;
                        if( searchDataType == SearchDataType.IntegerMap )
                        {
                            try
                            {
                                searchKey = Integer.valueOf( searchTerm );
                            }
                            catch( NumberFormatException ex )
                            {
                                // can fail but we return the input term
                            }
                        }
                        Object val = map.get( searchKey );
                        if( val != null )
                        {
                            // map to an translation so create a term condition for full search with the term and not only the key
                            searchTerm = val.toString().toLowerCase();
                            quotedTerm = true;
                        }
                    }
                    // A quoted map value becomes a single condition on the whole value, and no
                    // token search follows.
                    if( quotedTerm )
                    {
                        addCondition( command, tagName, searchTerm, operator );
                        // we do not handle only tokens
                        return;
                    }
                    break;
                default:
                    break;
            }

            if( !conditionAdded )
            {
                // The AND's size before this word's conditions, so that addSuggestedTokens can
                // regroup exactly those conditions.
                final int oldSize = command.getSearchExpression().size();
                Set<String> tokens = tagTokenizer.tokens( term, 1 );
                for( String token : tokens )
                {
                    addCondition( command, tagName, token, operator );
                }
                // If the first token that the tokenizer returns for argument 2 is not among the
                // tokens for argument 1, it is added as a visible boosting StartsWith condition.
                Set<String> preTokens = tagTokenizer.tokens( term, 2 );
                if( preTokens.size() > 0 )
                {
                    String preToken = preTokens.iterator().next();
                    if( !tokens.contains( preToken ) )
                    {
                        command.addVisibleBoostingExpression( new SearchCondition( tagName, SearchTermOperator.StartsWith,
                                                                                   preToken, true ) );
                    }
                }
                // Only text without a tag that has several tokens tries the tokenizers of other
                // suggested tags.
                if( tag == null && !quotedTerm && tokens.size() > 1 )
                {
                    // there are a tokens that might match in other tags
                    addSuggestedTokens( term, tokens, operator, command, oldSize );
                }
            }

            // After the first unquoted word, the remaining words are StartsWith text without the
            // tag: with tag author and value "bob smith", "bob" is searched in author and "smith"
            // with no tag.
            if( !quotedTerm )
            {
                // the following terms are searched without the tag
                tagName = null;
                tagTokenizer = TextSearchTokenizerWithoutNormalize.DEFAULT;
                searchDataType = SearchDataType.String;
                operator = SearchTermOperator.StartsWith;
            }
        }

    }

    /**
     * Adds alternatives for each suggested tag whose own tokenizer is set, is not
     * TextSearchTokenizer.DEFAULT, and yields non-empty tokens that differ from the given ones.
     * The first such tag starts an OR whose first branch is an AND of the expressions added since
     * index. That OR then takes their place at the end of the top-level AND.
     */
    private void addSuggestedTokens( @Nonnull String searchTerm, Set<String> tokens, @Nonnull SearchTermOperator operator, SearchCommand command, final int index )
    {
        OrSearchExpression orExpression = null;
        for( SearchTag tag : tags )
        {
            SearchTokenizer tagTokenizer = tag.getTokenizer();
            if( !tag.isSuggestedTag() || tagTokenizer == null || tagTokenizer == TextSearchTokenizer.DEFAULT )
            {
                continue;
            }
            Set<String> newTokens = tagTokenizer.tokens( searchTerm, 1 );
            if( !newTokens.isEmpty() && !newTokens.equals( tokens ) )
            {
                if( orExpression == null )
                {
                    orExpression = new OrSearchExpression();
                    AndSearchExpression andSearchExpression = new AndSearchExpression();
                    orExpression.add( andSearchExpression );
                    // move the conditions added for this term into the first branch of the new OR expression
                    AndSearchExpression exprList = command.getSearchExpression();
                    while( exprList.size() > index )
                    {
                        andSearchExpression.add( exprList.remove( index ) );
                    }
                    exprList.add( orExpression );
                }
                ArrayList<SearchExpression> expr;
                // A single token is added as its own branch; several tokens must all match, so
                // they go into a nested AND branch.
                if( newTokens.size() == 1 )
                {
                    expr = orExpression;
                }
                else
                {
                    expr = new AndSearchExpression();
                    orExpression.add( (SearchExpression)expr );
                }
                for( String token : newTokens )
                {
                    expr.add( new SearchCondition( tag.getTag(), operator, token, true ) );
                }
            }
        }
    }

    private void addCondition( SearchCommand command, String tagName, @Nonnull Object value, @Nonnull SearchTermOperator operator )
    {
        addExpression( command, new SearchCondition( tagName, operator, value, true ) );
    }

    /**
     * Every expression ends up here. It goes once into a pending OR, which is then cleared, or
     * else into the top-level AND. subtractNext wraps it first, and an expression equal to one
     * already in the target list is not added again.
     */
    private void addExpression( SearchCommand command, SearchExpression expression )
    {
        List<SearchExpression> searchExpression;
        if( orExpression != null )
        {
            searchExpression = orExpression;
            orExpression = null;
        }
        else
        {
            searchExpression = command.getSearchExpression();
        }
        if( subtractNext )
        {
            expression = new SubtractSearchExpression( expression );
            subtractNext = false;
        }
        if( !searchExpression.contains( expression ) )
        {
            searchExpression.add( expression );
        }
    }

    /**
     * Normalizes a tag display name.
     * 
     * @param displayName unnormalized tag name
     * @return normalized by replacing all spaces to '-'
     */
    public static @Nonnull String normalizedTagDisplayName( @Nonnull String displayName )
    {
        // "due date" becomes "due-date"; only the space character is replaced, not other
        // whitespace.
        return displayName.replace( ' ', '-' );
    }
}
