/*
 * Maps the values of one tag to the ids that hold them and leaves storage, searching and listener
 * bookkeeping to subclasses through the abstract token methods. Values enter through add, remove
 * and update, which turn them into tokens with indexValue and then call addToken or removeToken
 * for each token. indexValue gives tokenizer words for the text, id and string map types and a
 * single converted value for the others. Searches go through searchToken, which turns the searched
 * value into tokens with searchTokens and calls search once per token, or once per round for a
 * value that splits into several tokens. Listener registration reuses the same token conversion,
 * so a listener watches the tokens that a search with the same value and condition would use.
 */
package com.inet.search.index;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The index of the values of one {@link SearchTag}: maps the tokens of the values to the ids that have them.
 *
 * @param <ID> the type of the ids
 */
public abstract class TagIndex<ID>
{

    /**
     * Stands for the null token where a token is used as key.
     */
    public static final Comparable<?> NULL = new Comparable<Object>()
    {
        // The sentinel compares as equal only to itself, which lets it stand in as a key for the
        // null token.
        @Override
        public int compareTo( Object o )
        {
            return o == this ? 0 : -1;
        }

        @Override
        public String toString()
        {
            return "NULL";
        }
    };

    /**
     * Matches every token, used for listeners on all values of the tag.
     */
    private static final ListenerTokenMatcher ALL_TOKENS = new ListenerTokenMatcher( "", SearchTermOperator.StartsWith )
    {
        // Accepts every value; this match never consults the empty text or the StartsWith operator
        // passed to the constructor.
        @Override
        public boolean match( @Nonnull Comparable value )
        {
            return true;
        }
    };

    /**
     * What an iterator of the index returns.
     */
    public enum IteratorType
    {
        /** the ids */
        ID,
        /** the tokens, each once */
        VALUES,
        /** the tokens with the set of their ids */
        ENTRY
    }

    /**
     * Supplies the name, data type, tokenizer and map data; every conversion below follows its
     * data type.
     */
    @Nonnull
    private final SearchTag tag;

    /**
     * Create the index of a tag.
     *
     * @param tag the tag
     */
    protected TagIndex( @Nonnull SearchTag tag )
    {
        this.tag = tag;
    }

    /**
     * @return the tag of this index
     */
    @Nonnull
    public SearchTag getSearchTag()
    {
        return tag;
    }

    /**
     * @return the name of the tag
     */
    @Nonnull
    public String getTag()
    {
        return tag.getTag();
    }

    /**
     * @return the type of the values of the tag
     */
    @Nonnull
    public SearchDataType getDataType()
    {
        return tag.getDataType();
    }

    /**
     * @return the class of the tokens of this index
     */
    @Nonnull
    public Class<?> getDataClass()
    {
        // Must stay in line with convertToken: Integer and IntegerMap tokens are Integer, Long and
        // Date tokens are Long milliseconds, Api keeps raw objects, and String, ID and StringMap
        // fall through to String.
        switch( getDataType() )
        {
            case Integer:
            case IntegerMap:
                return Integer.class;
            case Long:
            case Date:
                return Long.class;
            case Double:
                return Double.class;
            case Api:
                return Object.class;
            default:
                return String.class;
        }
    }

    /**
     * Convert a value into the form of the tokens of the tag: numbers to the number class of the data type, dates to
     * milliseconds and strings to trimmed lower case.
     *
     * @param value the value, can be null
     * @param tag the tag
     * @return the token, null for null
     * @throws NumberFormatException if a string is not a number for a number type
     */
    public static Object convertToken( @Nullable Object value, @Nonnull SearchTag tag )
    {
        if( value == null )
        {
            return null;
        }
        // Example: on an Integer tag the string " 42 " becomes 42 and the Double 3.9 becomes 3
        // through intValue, and on a Date tag a Date becomes its milliseconds; "abc" on a number
        // tag throws NumberFormatException, which searchTokens catches.
        switch( tag.getDataType() )
        {
            case Integer:
            case IntegerMap:
                return value instanceof Number ? Integer.valueOf( ((Number)value).intValue() ) : Integer.valueOf( value.toString().trim() );
            case Long:
            case Date:
                if( value instanceof Date )
                {
                    return Long.valueOf( ((Date)value).getTime() );
                }
                return value instanceof Number ? Long.valueOf( ((Number)value).longValue() ) : Long.valueOf( value.toString().trim() );
            case Double:
                return value instanceof Number ? Double.valueOf( ((Number)value).doubleValue() ) : Double.valueOf( value.toString().trim() );
            case Api:
                return value;
            default:
                // Text types are only trimmed and lower-cased here, so " Foo " and "foo" give the
                // same token.
                return value.toString().trim().toLowerCase();
        }
    }

    /**
     * @return true if the index has no stored data and must be indexed
     */
    protected abstract boolean isNew();

    /**
     * Add a token of an id.
     *
     * @param id the id
     * @param token the token, can be null
     * @return true if the index has changed
     */
    protected abstract boolean addToken( ID id, @Nullable Comparable<?> token );

    /**
     * Remove a token of an id.
     *
     * @param id the id
     * @param token the token
     * @return true if the index has changed
     */
    protected abstract boolean removeToken( ID id, Comparable<?> token );

    /**
     * Search the ids of the tokens that fulfill the condition with the given token.
     *
     * @param token the token in the form of the index
     * @param condition the condition
     * @param holder receives the ids
     * @param matchPattern the searched value as text
     */
    protected abstract void search( Object token, SearchCondition condition, SearchResultHolder<ID> holder, String matchPattern );

    /**
     * Add all ids with a value to the holder.
     *
     * @param holder receives the ids
     * @param condition the condition of the search
     */
    protected abstract void getAllIds( SearchResultHolder<ID> holder, SearchCondition condition );

    /**
     * Called after all values were indexed.
     */
    protected abstract void finishIndexing();

    /**
     * @return the smallest token or null
     */
    protected abstract Object getMinToken();

    /**
     * @return the largest token or null
     */
    protected abstract Object getMaxToken();

    /**
     * Create an iterator over the index.
     *
     * @param lowest true to start at the lowest token
     * @param itType what the iterator returns
     * @param start the token to start at or null
     * @param filter the ids to include
     * @param beautify converts the tokens for display, or null
     * @param <T> the type of the returned elements
     * @return the iterator
     */
    protected abstract <T> @Nonnull Iterator<T> createIterator( boolean lowest, @Nonnull IteratorType itType, @Nullable Comparable<?> start,
                                                                @Nonnull Predicate<ID> filter, @Nullable Function<Object, String> beautify );

    /**
     * Add or remove a listener for changes of a token.
     *
     * @param token the token, {@link #NULL} for the null token
     * @param listener the listener
     * @param install true to add, false to remove
     */
    protected abstract void handleTokenChangedListener( @Nonnull Comparable<?> token, @Nonnull SearchResultListener<ID> listener, boolean install );

    /**
     * Add or remove a listener for changes of all tokens that a matcher accepts.
     *
     * @param matcher the matcher
     * @param listener the listener
     * @param install true to add, false to remove
     */
    protected abstract void handleTokenChangedListener( @Nonnull ListenerTokenMatcher matcher, @Nonnull SearchResultListener<ID> listener, boolean install );

    /**
     * Add or remove a listener for changes of the tokens that a search with the value and condition finds.
     *
     * @param value the searched value
     * @param condition the condition
     * @param listener the listener
     * @param install true to add, false to remove
     */
    protected void handleTokenChangedListener( Object value, SearchCondition condition, @Nonnull SearchResultListener<ID> listener, boolean install )
    {
        // Each search token is turned into a listener key the same way searchToken would search
        // it.
        SearchTermOperator operator = condition.getOperator();
        for( Object token : searchTokens( value, condition ) )
        {
            // A value split into several tokens registers the listener on each token exactly,
            // because any one of them changing for an id can change whether the id matches.
            if( token instanceof Collection )
            {
                // the tokens of a tokenized value
                for( Object valueToken : (Collection<?>)token )
                {
                    handleTokenChangedListener( (Comparable<?>)valueToken, listener, install );
                }
            }
            else if( token == null || operator == SearchTermOperator.Equals || operator == SearchTermOperator.IN )
            {
                // Equals and IN search exact tokens, so an exact key is enough; null is replaced
                // by NULL because the token parameter is marked non-null.
                handleTokenChangedListener( token == null ? NULL : (Comparable<?>)token, listener, install );
            }
            else
            {
                // Other operators, such as StartsWith or a range given as a limits array, match
                // many tokens, so a matcher built from the token and the operator decides which
                // changed tokens concern the listener.
                handleTokenChangedListener( new ListenerTokenMatcher( token, operator ), listener, install );
            }
        }
    }

    /**
     * Add or remove a listener for changes of all tokens.
     *
     * @param listener the listener
     * @param install true to add, false to remove
     */
    protected void registerListener( @Nonnull SearchResultListener<ID> listener, boolean install )
    {
        // ALL_TOKENS accepts every token, so this listener hears about changes to any token of the
        // tag.
        handleTokenChangedListener( ALL_TOKENS, listener, install );
    }

    /**
     * Print the content of the index.
     *
     * @param out the stream
     * @throws IOException if writing fails
     */
    protected void dumpTo( PrintStream out ) throws IOException
    {
        // nothing stored
    }

    /**
     * Index a value of an id.
     *
     * @param id the id
     * @param value the value
     */
    void add( ID id, Object value )
    {
        // Conversion and insertion are separate steps, so the conversion in indexValue can be done
        // apart from the change to the index.
        insertValue( id, indexValue( id, value ) );
    }

    /**
     * Remove a value of an id from the index.
     *
     * @param id the id
     * @param value the value
     */
    void remove( ID id, Object value )
    {
        // The tokens are recomputed from the value, so the caller must pass the value exactly as
        // it was indexed; a different value would remove other tokens and leave the old ones in
        // place.
        for( Object token : tokensOf( indexValue( id, value ) ) )
        {
            removeToken( id, (Comparable<?>)token );
        }
    }

    /**
     * Change the value of an id.
     *
     * @param id the id
     * @param oldValue the previous value
     * @param newValue the new value
     */
    void update( ID id, Object oldValue, Object newValue )
    {
        // Only the difference is applied. Example: old tokens {a, b} and new tokens {b, c} remove
        // a and add c, and b stays untouched.
        Collection<Object> oldTokens = tokensOf( indexValue( id, oldValue ) );
        Collection<Object> newTokens = tokensOf( indexValue( id, newValue ) );
        for( Object token : oldTokens )
        {
            if( !newTokens.contains( token ) )
            {
                removeToken( id, (Comparable<?>)token );
            }
        }
        for( Object token : newTokens )
        {
            if( !oldTokens.contains( token ) )
            {
                addToken( id, (Comparable<?>)token );
            }
        }
    }

    /**
     * Convert a value into its tokens. Does not change the index, so it can run on any thread.
     *
     * @param id the id
     * @param value the value
     * @return the tokens, a collection for tokenized values
     * @see #insertValue(Object, Object)
     */
    Object indexValue( ID id, Object value )
    {
        switch( getDataType() )
        {
            case String:
            case ID:
            case StringMap:
                // A type of 3 asks the tokenizer for the single words and the whole value.
                // convertToken then trims and lower-cases each one, and the set drops duplicates
                // that differed only in case.
                Set<Object> tokens = new HashSet<>();
                for( String token : tag.getTokenizer().tokens( value, 3 ) )
                {
                    tokens.add( convertToken( token, tag ) );
                }
                return tokens;
            default:
                // IntegerMap and the other non-text types are indexed as one converted value,
                // which tokensOf later wraps into a single token.
                return convertToken( value, tag );
        }
    }

    /**
     * Add the tokens of a value to the index.
     *
     * @param id the id
     * @param normalizedValue the tokens from {@link #indexValue(Object, Object)}
     */
    void insertValue( ID id, Object normalizedValue )
    {
        for( Object token : tokensOf( normalizedValue ) )
        {
            addToken( id, (Comparable<?>)token );
        }
    }

    /**
     * Search the ids whose values fulfill the condition with the given value.
     *
     * @param value the searched value
     * @param condition the condition
     * @param holder receives the ids
     */
    void searchToken( Object value, SearchCondition condition, SearchResultHolder<ID> holder )
    {
        // The searched value as text is handed unchanged to search for every token; a value that
        // is not a String is turned into text with String.valueOf.
        String matchPattern = value instanceof String ? (String)value : String.valueOf( value );
        // searchTokens already splits an IN condition into single values, so each of them is
        // searched as Equals.
        SearchCondition tokenCondition = condition.getOperator() == SearchTermOperator.IN ? new SearchCondition( condition, SearchTermOperator.Equals ) : condition;
        for( Object token : searchTokens( value, condition ) )
        {
            if( token instanceof Collection )
            {
                if( ((Collection<?>)token).isEmpty() )
                {
                    // a value without tokens finds nothing
                    continue;
                }
                // an id must have all tokens of the value: each token is searched in its own round of a copy
                SearchResultHolder<ID> allTokens = holder.copy();
                for( Object valueToken : (Collection<?>)token )
                {
                    // Every round opens a work container before its search and commits it
                    // afterwards, which keeps the rounds for the separate tokens apart.
                    allTokens.ensureWorkContainer();
                    search( valueToken, tokenCondition, allTokens, matchPattern );
                    allTokens.commitWork();
                }
                // unionWith merges the copy's result back, so the ids matched by this value join
                // those found for the other tokens of the same search, such as other IN values.
                holder.unionWith( allTokens );
            }
            else
            {
                // A single token, a range limits array or a null token is searched directly in the
                // holder.
                search( token, tokenCondition, holder, matchPattern );
            }
        }
    }

    /**
     * Convert a searched value into the tokens to search: each value of an IN condition, both limits of a range, and
     * for map tags the keys whose display value or a word of it fits a text, with the tokens of the key. The text of an
     * Equals or IN condition on a text tag that the text parser has not tokenized is split, see
     * {@link #equalsToken(Object, SearchCondition)}.
     *
     * @param value the searched value
     * @param condition the condition
     * @return the tokens
     */
    private List<Object> searchTokens( Object value, SearchCondition condition )
    {
        List<Object> tokens = new ArrayList<>();
        if( condition.getOperator() == SearchTermOperator.IN )
        {
            // IN accepts an array or a collection of values, and each value becomes its own token.
            // Example: IN ("5", "x") on an Integer tag yields only 5, because "x" throws
            // NumberFormatException and is skipped.
            for( Object v : value instanceof Object[] ? Arrays.asList( (Object[])value ) : (Collection<?>)value )
            {
                try
                {
                    tokens.add( equalsToken( v, condition ) );
                }
                catch( NumberFormatException e )
                {
                    // a text that is no value of a number tag finds nothing
                }
            }
            return tokens;
        }
        if( value instanceof Object[] )
        {
            // The clone keeps the caller's limits from being overwritten; the converted limits
            // stay together as one array token that search treats as a range.
            Object[] limits = ((Object[])value).clone();
            for( int i = 0; i < limits.length; i++ )
            {
                limits[i] = convertToken( limits[i], tag );
            }
            tokens.add( limits );
            return tokens;
        }
        // On map tags a text is matched against the display values of the map, so a search by the
        // shown text finds the ids indexed under the key.
        if( value instanceof String && (getDataType() == SearchDataType.IntegerMap || getDataType() == SearchDataType.StringMap) )
        {
            String text = PhraseSearchExpression.normalize( (String)value );
            boolean startsWith = condition.getOperator() == SearchTermOperator.StartsWith;
            for( Map.Entry<? extends Comparable<?>, String> entry : tag.getMapData().entrySet() )
            {
                String display = entry.getValue() == null ? null : PhraseSearchExpression.normalize( entry.getValue() );
                // StartsWith checks the raw display and its words through startsWithWord, while
                // other operators need the whole normalized display to equal the text, and an
                // empty text matches nothing. Example: display "Open Issue" with text "open"
                // matches under StartsWith but not otherwise, where the text must be "open issue".
                if( display != null && !text.isEmpty() && (startsWith ? startsWithWord( entry.getValue(), text ) : display.equals( text )) )
                {
                    // the key is the indexed value
                    tokens.add( oneOrAll( tokensOf( indexValue( null, entry.getKey() ) ) ) );
                }
            }
            // When no display fits, the text falls through and is searched as it stands, so a
            // typed key still matches; on an IntegerMap tag a text that is not a number then finds
            // nothing.
            if( !tokens.isEmpty() )
            {
                return tokens;
            }
        }
        try
        {
            // Only Equals may split a text into words; StartsWith and the other operators keep the
            // whole converted value as one token.
            tokens.add( condition.getOperator() == SearchTermOperator.Equals ? equalsToken( value, condition ) : convertToken( value, tag ) );
        }
        catch( NumberFormatException e )
        {
            // a text that is no value of a number tag finds nothing
        }
        return tokens;
    }

    /**
     * Check whether a display value or one of its tokens starts with a text, as a StartsWith search on the tokens of an
     * indexed text.
     *
     * @param display the display value
     * @param text the normalized text
     * @return true if it starts with the text
     */
    private boolean startsWithWord( @Nonnull String display, @Nonnull String text )
    {
        // A type of 3 gives both the words and the whole value. A tag without a tokenizer checks
        // only the whole display. The whole display is always added, so a prefix spanning several
        // words, such as "open is" for "Open Issue", can still match.
        Set<String> words = new HashSet<>( tag.getTokenizer() == null ? Collections.emptySet() : tag.getTokenizer().tokens( display, 3 ) );
        words.add( display );
        for( String word : words )
        {
            if( PhraseSearchExpression.normalize( word ).startsWith( text ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Convert a value of an Equals condition into the form of the indexed values. The tokenizer of a text tag splits
     * the value into its words, as for a text search, and an id must have all of them. A value from the text parser
     * holds a token already.
     *
     * @param value the searched value
     * @param condition the condition
     * @return the token, see {@link #oneOrAll(Collection)}
     */
    private Object equalsToken( Object value, SearchCondition condition )
    {
        // There is no splitting for null, for a text the parser has already cut into one token, or
        // for tokenizers other than TextSearchTokenizer, such as GuidTokenizer, which keep the
        // value as one token.
        if( value == null || condition.isFromTextExpression() || !(tag.getTokenizer() instanceof TextSearchTokenizer) )
        {
            return convertToken( value, tag );
        }
        Set<Object> tokens = new HashSet<>();
        // A type of 1 asks only for single words, so the whole text is not required as a token; if
        // two words come back, oneOrAll returns both, and an id must have both.
        for( String token : tag.getTokenizer().tokens( value, 1 ) )
        {
            tokens.add( convertToken( token, tag ) );
        }
        return oneOrAll( tokens );
    }

    /**
     * Get the token to search for a value with the given tokens.
     *
     * @param tokens the tokens of the value
     * @return the single token, else the collection of the tokens that an id must all have
     */
    private static Object oneOrAll( Collection<Object> tokens )
    {
        // A single token is unwrapped so that searchToken searches it directly. An empty set stays
        // a collection, which searchToken skips, so a value without words finds nothing.
        return tokens.size() == 1 ? tokens.iterator().next() : tokens;
    }

    /**
     * Get the tokens of a value as collection.
     *
     * @param normalizedValue the result of {@link #indexValue(Object, Object)}
     * @return the tokens
     */
    @SuppressWarnings( "unchecked" )
    private static Collection<Object> tokensOf( Object normalizedValue )
    {
        // Anything that is not a collection, even null, becomes a one-element list, so a null
        // value yields one null token for addToken.
        return normalizedValue instanceof Collection ? (Collection<Object>)normalizedValue : Collections.singletonList( normalizedValue );
    }
}
