package com.inet.search.index;

import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.command.SearchCondition;
import com.inet.search.tokenizers.SearchTokenizer;

import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A api search tag that uses a main tag for the search.
 *
 * @param <ID> the type of the document ids
 */
public abstract class ApiSearchTag<ID> extends SearchTag
{
    /**
     * engine and mainTag may be null, in which case getAllIds and createIterator yield nothing.
     */
    private final IndexSearchEngine<ID> engine;

    /**
     * Field initializers run after the SearchTag constructor, so the index receives a constructed
     * tag. It reads engine and mainTag later, through ApiSearchTag.this.
     */
    private final ApiSearchTag<ID>.ApiTagIndex tagIndex = new ApiTagIndex( this );

    private final SearchTag mainTag;

    public ApiSearchTag( String tag, SearchTokenizer tokenizer, int priority, @Nonnull Supplier<String> displayName,
                         @Nullable IndexSearchEngine<ID> index, @Nullable SearchTag mainTag )
    {
        super( tag, SearchDataType.Api, true, tokenizer, priority, displayName, true );
        this.engine = index;
        this.mainTag = mainTag;
    }

    /**
     * Search for documents ids base on the set parameters.
     *
     * @param condition      the SearchCondition
     * @param resultHolder   the result collection
     * @param resultTag      the tag name with which found documents are added
     */
    protected abstract void search( SearchCondition condition, SearchResultHolder<ID> resultHolder,
                          String resultTag );


    /**
     * Check if a id is part of the main tag.
     *
     * @param id the id to check
     * @return true if the id is part of the main tag.
     */
    protected boolean isIdInMainTag(ID id) {
        // Scans the main tag's ids until one matches, so the cost grows with the size of the tag.
        // Objects.equals tolerates a null id.
        if( engine == null || mainTag == null ) {
            return false;
        }
        Iterator<ID> iterator = engine.createIdsIterator(mainTag, false);
        while(iterator.hasNext()) {
            if(Objects.equals(id, iterator.next())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Get all ids matching a certain condition from the main tag.
     *
     * @param resultHolder the result collection
     * @param invalidTags  the search condition
     */
    protected void getAllIds( SearchResultHolder<ID> resultHolder, SearchCondition invalidTags )
    {
        if( engine != null && mainTag != null )
        {
            engine.getTagIndex( mainTag ).getAllIds( resultHolder, invalidTags );
        }
    }

    /**
     * Create a iterator based on the main tag.
     *
     * @param forward if true a forward order will be used.
     * @param startWithFrom could be a start value to start search from.
     * @param filter filter to allow only the matching ids.
     * @param itType defines the type of the iterator, required if a index is available.
     * @param valueConverter optional converter to convert tag token
     * @param <T> the type of the iterated elements
     * @return the iterator
     */
    protected <T> @Nonnull Iterator<T> createIterator( boolean forward, TagIndex.@Nonnull IteratorType itType,
                                                       @Nullable Comparable<?> startWithFrom,
                                                       @Nonnull Predicate<ID> filter,
                                                       @Nullable Function<Object, String> valueConverter )
    {
        if( engine != null && mainTag != null )
        {
            return engine.getTagIndex(mainTag)
                    .createIterator( forward,itType,  startWithFrom, filter, valueConverter );
        }
        return Collections.emptyIterator();
    }

    @Override
    protected TagIndex<ID> createTagIndex( SearchIndexPersistence persistence ) throws IOException
    {
        // The persistence is not used; every call returns the same delegating index.
        return tagIndex;
    }

    /**
     * Holds no tokens of its own. Token writes and min/max throw, while search, getAllIds and
     * iteration go to the outer tag and its main tag. Listener hooks do nothing, so this index
     * raises no change events.
     */
    class ApiTagIndex extends TagIndex<ID>
    {

        /**
         * Create a new TagIndex
         *
         * @param tag              the tag for this tag
         */
        protected ApiTagIndex( SearchTag tag )
        {
            super( tag);
        }

        @Override
        protected boolean isNew()
        {
            return false;
        }

        @Override
        protected boolean addToken( Object docId, Comparable token )
        {
            // Documents can't be indexed under this tag; any attempt throws.
            throw new UnsupportedOperationException();
        }

        @Override
        protected boolean removeToken( Object docId, Comparable token )
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected void search( Object valueHolder, SearchCondition leftOptionalOperand,
                               SearchResultHolder<ID> resultHolder, String resultTag )
        {
            // The valueHolder is ignored; only the condition reaches the outer search.
            ApiSearchTag.this.search( leftOptionalOperand, resultHolder, resultTag );
        }

        @Override
        protected void getAllIds( SearchResultHolder<ID> resultHolder, SearchCondition leftOptionalOperand )
        {
            ApiSearchTag.this.getAllIds(  resultHolder, leftOptionalOperand );
        }

        @Override
        protected void finishIndexing()
        {
        }

        @Override
        protected Object getMinToken()
        {
            // There are no token bounds, so anything that needs a min or max token can't use this
            // index.
            throw new UnsupportedOperationException();
        }

        @Override
        protected Object getMaxToken()
        {
            throw new UnsupportedOperationException();
        }

        @Override
        protected <T> @Nonnull Iterator<T> createIterator( boolean forward, @Nonnull IteratorType itType,
                                                           @Nullable Comparable<?> startWithFrom,
                                                           @Nonnull Predicate<ID> filter,
                                                           @Nullable Function<Object, String> valueConverter )
        {
            return ApiSearchTag.this.createIterator( forward, itType, startWithFrom,filter,valueConverter);
        }

        @Override
        protected void handleTokenChangedListener( Object token,
                                                   SearchCondition condition,
                                                   @Nonnull SearchResultListener<ID> listener, boolean addListener )
        {
        }

        @Override
        protected void handleTokenChangedListener( @Nonnull Comparable<?> startWith,
                                                   @Nonnull SearchResultListener<ID> listener, boolean addListener )
        {
        }

        @Override
        protected void handleTokenChangedListener( @Nonnull ListenerTokenMatcher tokenMatcher,
                                                   @Nonnull SearchResultListener<ID> listener, boolean addListener )
        {

        }
    }
}
