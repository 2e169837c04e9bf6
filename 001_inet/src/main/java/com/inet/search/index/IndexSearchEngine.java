package com.inet.search.index;

import com.inet.classloader.I18nMessages;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.json.Json;
import com.inet.lib.util.Scope;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.persistence.Persistence;
import com.inet.persistence.SearchIndexPersistence;
import com.inet.search.SearchDataCache;
import com.inet.search.SearchDataType;
import com.inet.search.SearchResult;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.TagIndexSupport;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ConditionTokenMatcher;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PhraseSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.SearchID;
import com.inet.search.command.SubtractSearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.shared.utils.WeakValueMap;
import com.inet.thread.DirectExecutorService;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.IOException;
import java.io.PrintStream;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A search engine who index data by search terms for fast search in big data environment.
 */
@SuppressWarnings( { "FieldMayBeFinal", "InnerClassMayBeStatic" } )
public class IndexSearchEngine<ID> extends TagIndexSupport implements SearchTagProvider
{

    /** translation file 'com.inet.search.i18n.LanguageResources' */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.search.i18n.LanguageResources", IndexSearchEngine.class );

    /** Default logger */
    public static final Logger LOGGER = LogManager.getLogger( "IndexSearchEngine" );

    /** All engines registered under its name */
    private static final WeakValueMap<String, IndexSearchEngine<?>> engines = new WeakValueMap<>();

    /** Constant result to communicate that search was cancelled */
    public static final Set CANCEL_RESULT = Collections.unmodifiableSet( Collections.emptySet() );

    /**
     * Global predicate which matches every given value.
     */
    @Nonnull
    public static final Predicate MATCH_ALL = id -> true;

    /**
     * Global predicate which fails for every given value.
     */
    @Nonnull
    public static final Predicate MATCH_NONE = id -> false;

    /**
     * The lock used by this index to synchronize access and reindex operation
     */
    private final IndexLock indexLock;

    /** All tags that should be searchable in this index mapped by there key */
    private Map<SearchTag, TagIndex<ID>> tagIndexMap = new LinkedHashMap<>();

    /** Lookup map to get the tag by their name. */
    private Map<String, SearchTag> tagsByName = new LinkedHashMap<>();

    /** Set of all SearchTag used on this index */
    private Set <@Nonnull SearchTag> allTags;

    /** A list of TokenMatcher to translate search terms into token. */
    private List<@Nonnull TokenMatcher<ID>> tokenMatchers;

    /** The listener that collects notification while of an running indexing */
    private final IndexCacheListener<ID> cacheListener;

    /**
     * The source of the data that will be indexed
     */
    private SearchDataCache<ID> dataCache;

    /** The persistence that read/write the index to disc. */
    private final SearchIndexPersistence<ID> persistence;

    /** The key to validate if the index is outdated an need to reindexed */
    private final String reindexKey;

    /** Type of ID used in this search engine. */
    @Nonnull
    private final IdType<ID> idType;

    /** True if this search engine belongs to a async reindex operation. */
    private final boolean isReindex;

    /** Information about the currently running index. Do NOT send it via JSON! */
    private int runningIndexCount = -1;

    /** Information about the currently running index. Do NOT send it via JSON! */
    private long runningStartTime = -1l;

    /**
     * If this search engine currently reindexing or has reindexed, this handles all new update until reindexed is
     * finish. Then the current engine will replaced with all content of this engine.
     */
    private IndexSearchEngine<ID> reindexEngine;

    /** Collects the result of the current search. */
    private final WeakValueMap<SearchID, SearchResultHolder<ID>> resultHolders = new WeakValueMap<>();

    /** The thread to index this engine, or null, if no thread is running */
    private Thread indexingThread;

    /**
     * The current lock on the persistence layer. Enforce that activly reindexing is allow only on one index.
     */
    private ServerLock serverLock;

    /** The amount of threads that will be used for the indexing operation. */
    private int threadCount;

    /** A notification that informs the admin, if a reindex happened an reindex of the index is requested. */
    private Notification reindexNotification;

    /** The primary tag used for MatchAll expression. */
    private SearchTag primaryTag;

    /**
     * Create a new search engine full memory. Can be used as child engine.
     */
    @SuppressWarnings( "unchecked" )
    public IndexSearchEngine()
    {
        // No persistence name and Object as id type.
        this( null, null, false, (Class<ID>)Object.class );
    }

    /**
     * Create a new persistent search engine.
     *
     * @param persistenceName the name of the persistent storage.
     * @param reindexKey a new key if the already stored index is outdated an reindex needed. Is <code>null</code> if
     *            key should not be checked.
     * @param useRecovery true if failsafe persitence is required
     * @param idType type of the used ID
     */
    public IndexSearchEngine( @Nullable String persistenceName, @Nullable String reindexKey, boolean useRecovery,
                              @Nonnull Class<ID> idType )
    {
        this( persistenceName, reindexKey, useRecovery, idType, true );
    }

    /**
     * Create a new persistent search engine.
     *
     * @param persistenceName the name of the persistent storage.
     * @param reindexKey a new key if the already stored index is outdated an reindex needed. Is <code>null</code> if
     *            key should not be checked.
     * @param useRecovery true if failsafe persitence is required
     * @param idType type of the used ID
     * @param blocking true if search will block while reindexing
     */
    public IndexSearchEngine( @Nullable String persistenceName, @Nullable String reindexKey, boolean useRecovery,
                              @Nonnull Class<ID> idType, boolean blocking )
    {
        this( persistenceName, reindexKey, useRecovery, IdType.of( idType ), blocking );
    }

    /**
     * Create a new persistent search engine.
     *
     * @param persistenceName the name of the persistent storage.
     * @param reindexKey a new key if the already stored index is outdated an reindex needed. Is <code>null</code> if
     *            key should not be checked.
     * @param useRecovery true if failsafe persistence is required
     * @param idType type of the used ID
     * @param blocking true if search will block while reindexing
     */
    public IndexSearchEngine( @Nullable String persistenceName, @Nullable String reindexKey, boolean useRecovery,
                              @Nonnull IdType<ID> idType, boolean blocking )
    {
        this( createPersistence( persistenceName, useRecovery ), reindexKey, idType, blocking, false );
    }

    /**
     * Create a new File persistenced index. Allow access to improved API.
     *
     * @param persistence the file persistence
     * @param reindexKey a new key if the already stored index is outdated an reindex needed. Is <code>null</code> if
     *            key should not be checked.
     * @param idType type of the used ID
     */
    public IndexSearchEngine( @Nonnull FileSearchIndexPersistence<ID> persistence, @Nullable String reindexKey,
                              @Nonnull Class<ID> idType )
    {
        this( persistence, reindexKey, IdType.of( idType ), true, false );
    }

    // indexLock is created before cacheListener, because the listener takes it. tagIndexMap is
    // already set by its field initializer.
    private IndexSearchEngine( @Nonnull SearchIndexPersistence<ID> persistence, @Nullable String reindexKey,
                               @Nonnull IdType<ID> idType, boolean blocking, boolean isReindex )
    {
        indexLock = new IndexLock( blocking );
        cacheListener = new IndexCacheListener<>( tagIndexMap, indexLock, persistence );

        this.persistence = persistence;
        persistence.setEngine( this );
        this.reindexKey = reindexKey;

        this.idType = idType;
        this.isReindex = isReindex;
        // No data cache exists yet, so the name comes from the persistence or is empty.
        String name = getName();
        LOGGER.debug( "Index " + name + " created" );
        // Reindex engines and unnamed engines stay out of the registry, so a name lookup returns
        // the live engine.
        if( !isReindex && !StringFunctions.isEmpty( name ) )
        {
            engines.put( name, this );
        }
    }

    /**
     * Create a new persistence layer.
     *
     * @param persistenceName the name of the persistence
     * @param useRecovery true if recovery should be use.
     * @param <ID> the id type of the engine.
     * @return the new persistence.
     */
    @SuppressWarnings( "unchecked" )
    private static <ID> @Nonnull SearchIndexPersistence<ID> createPersistence( @Nullable String persistenceName, boolean useRecovery )
    {
        // A null name creates a FileSearchIndexPersistence without a name.
        if( persistenceName == null )
        {
            return new FileSearchIndexPersistence<>( null );
        }
        else
        {
            // useRecovery selects the recovery-enabled persistence instance.
            Persistence persistence = useRecovery ? Persistence.getRecoveryEnabledInstance() : Persistence.getInstance();
            return persistence.getSearchIndexPersistence( persistenceName );
        }
    }

    /**
     * Check if index must be changed.
     *
     * @param indexes indexes to index all if index must be clear
     */
    private void checkIndexAttributes( @Nonnull List<TagIndex<ID>> indexes )
    {
        // Compares the stored key and tag set with the current ones. It may mark the index for
        // reindex, add tag indexes to the given list or clear it, and rewrites the attributes when
        // they differ.
        Map attributes = persistence.loadIndexAttributes();
        // Without stored attributes nothing is checked or saved.
        if( attributes == null )
        {
            return;
        }
        try
        {
            boolean updateAttributes = false;
            boolean reindexNeeded = false;
            // Empty attributes mean a new store. Only a reindexKey that is set can force a reindex
            // here.
            if( attributes.size() == 0 )
            {
                updateAttributes = true;
                if( reindexKey != null )
                {
                    // don't reindex if index is new and doesn't contained by the cache
                    for( TagIndex<ID> tagIndex : tagIndexMap.values() )
                    {
                        // Only tags that already have stored data and are not Api tags force the
                        // reindex.
                        if( !tagIndex.isNew() && tagIndex.getDataType() != SearchDataType.Api )
                        {
                            reindexNeeded = true;
                            LOGGER.info( "Reindex " + getName() + " because attributes was not loaded" );
                            break;
                        }
                    }
                }
            }
            else
            {
                String storedKey = (String)attributes.get( "key" );
                // Objects.equals treats two null keys as equal, while a null key against a set one
                // differs.
                if( !Objects.equals( reindexKey, storedKey ) )
                {
                    updateAttributes = true;
                    reindexNeeded = true;
                    LOGGER.info( "Reindex " + getName() + " because key has changed from " + storedKey + " to " + reindexKey );
                }
            }

            Set<String> currentTags = tagIndexMap.values().stream().map( ( ti ) -> ti.getTag() ).collect( Collectors.toSet() );
            String storedTagsStr = (String)attributes.get( "tags" );
            if( storedTagsStr == null )
            {
                updateAttributes = true;
            }
            else
            {
                try
                {
                    Json json = new Json();
                    HashSet<String> storedTags = json.fromJson( storedTagsStr, HashSet.class );
                    if( !Objects.equals( currentTags, storedTags ) )
                    {
                        // if any entry was deleted, we will not reindex. It seems that this will just a possible wrong ui rendering.
                        // search result will be unaffected.
                        if( storedTags.containsAll( currentTags ) )
                        {
                            updateAttributes = true;
                        }
                        else
                        {
                            // index contains data that it shouldn't, this can be the absence of the current index map or just a new permission
                            // but we need to reindex
                            HashSet missingTags = new HashSet( currentTags );
                            missingTags.removeAll( storedTags );
                            // A full reindex happens when the new tags cover every tag in the
                            // list. Example: stored {a,b}, current {a,b,c}, list [c] gives missing
                            // {c} and a reindex. An empty list also triggers the reindex, because
                            // containsAll of an empty set is true.
                            if( missingTags.containsAll( indexes.stream().map( ( ti ) -> ti.getTag() ).collect( Collectors.toSet() ) ) )
                            {
                                LOGGER.info( "Reindex " + getName() + " because new tags in index: " + missingTags );
                                reindexNeeded = true;
                                // Clearing the list stops setData from indexing these tags a
                                // second time on its own.
                                indexes.clear();
                                updateAttributes = true;
                            }
                            else
                            {
                                // we can just remove the new entries and add them by adding the new tags
                                updateAttributes = true;
                                for( TagIndex<ID> ti : tagIndexMap.values() )
                                {
                                    // Only missing tags that are not already in the list are
                                    // added, so nothing is indexed twice.
                                    if( missingTags.contains( ti.getTag() ) && !indexes.contains( ti ) )
                                    {
                                        indexes.add( ti );
                                    }
                                }
                            }
                        }
                    }
                }
                catch( Throwable t )
                {
                    // Unreadable stored tags are simply overwritten with the current set.
                    updateAttributes = true;
                }
            }

            // Reindex engines never mark their persistence, so a reindex cannot trigger another
            // one.
            if( !isReindex && reindexNeeded )
            {
                persistence.markForReindex();
            }

            if( updateAttributes )
            {
                attributes.put( "key", reindexKey );
                Json json = new Json();
                attributes.put( "tags", json.toJson( currentTags ) );
                persistence.saveIndexAttributes( attributes );
            }
        }
        catch( IOException e )
        {
            // IO errors are only logged, and setData continues with the index as loaded.
            LOGGER.error( e );
        }
    }

    /**
     * Add a tag should be searchable of this index.
     *
     * @param tag the tag will be added.
     * @throws IOException if an file acess error happened.
     * @throws IllegalStateException if the tag should be added after the dataCache was set.
     */
    public void addTag( SearchTag tag ) throws IOException, IllegalStateException
    {
        // the tag index will indexed the data in the local map
        if( dataCache != null )
        {
            // Tags must be added before setData. After that, use changeTagsAndReindex.
            throw new IllegalStateException( "SearchDataCache already set." );
        }
        TagIndex<ID> tagIndex = createTagIndex( tag, persistence );
        tagIndexMap.put( tag, tagIndex );
        tagsByName.put( tag.getTag(), tag );
    }

    /**
     * Adds a new TokenMatcher for the engine.
     *
     * @param tokenMatcher the new TokenMatcher.
     */
    public void addTokenMatcher( @Nonnull TokenMatcher<ID> tokenMatcher )
    {
        // The list is created on first use. Without matchers the field stays null.
        if( tokenMatchers == null )
        {
            tokenMatchers = new ArrayList<>();
        }
        tokenMatchers.add( tokenMatcher );
    }

    /**
     * Removes a TokenMatcher from the engine.
     *
     * @param tokenMatcher the TokenMatcher to remove.
     */
    public void removeTokenMatcher( @Nonnull TokenMatcher<ID> tokenMatcher )
    {
        if( tokenMatchers == null )
        {
            return;
        }
        tokenMatchers.remove( tokenMatcher );
    }

    /**
     * Get a list of all active TokenMatcher.
     *
     * @return all active TokenMatcher
     */
    public @Nullable List<@Nonnull TokenMatcher<ID>> getTokenMatcher()
    {
        return tokenMatchers == null ? null : Collections.unmodifiableList( tokenMatchers );
    }

    /**
     * Get a TokenMatcher for the specified tag.
     *
     * @param tag the key of the tag related to the matcher
     * @return the TokenMatcher or null if not set.
     */
    public @Nullable TokenMatcher<ID> getTokenMatcher( @Nonnull String tag )
    {
        // The field is read once into a local. The first matcher with an equal tag wins.
        List tempTokenMatchers = tokenMatchers;
        if( tempTokenMatchers != null )
        {
            for( TokenMatcher<ID> tm : (List<TokenMatcher<ID>>)tempTokenMatchers )
            {
                if( tag.equals( tm.getTag() ) )
                {
                    return tm;
                }
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see com.inet.search.index.SearchTagProvider#getTag(java.lang.String)
     */
    @Override
    public @Nullable SearchTag getTag( @Nonnull String tagKey )
    {
        return tagsByName.get( tagKey );
    }

    /**
     * Sets the primary tag.
     *
     * @param tag primary tag.
     */
    public void setPrimaryTag( @Nonnull SearchTag tag )
    {
        // Only a tag already added to this engine can be primary.
        if( !tagIndexMap.containsKey( tag ) )
        {
            throw new IllegalArgumentException();
        }
        this.primaryTag = tag;
    }

    /**
     * Get the tag index for the specified {@link SearchTag}.
     *
     * @param tag the search tag
     * @return the tag index or null if not used.
     */
    /* package */@Nullable TagIndex<ID> getTagIndex( SearchTag tag )
    {
        return tagIndexMap.get( tag );
    }

    /**
     * Get a list of the all used search tags.
     *
     * @return all search tags
     * @throws IllegalStateException if no SearchDataCache was set.
     */
    @Override
    public @Nonnull Set<@Nonnull SearchTag> getTags()
    {
        if( allTags == null )
        {
            throw new IllegalStateException( "SearchDataCache was not set." );
        }
        return allTags;
    }

    /**
     * Suggest values that starts with the given token.
     *
     * @param startsWith token to compare with
     * @param maxValues max search result, negative means all
     * @param tags optional search tags which should be searched.
     * @return a list of possible tokens
     */
    public @Nonnull List<SuggestedValue> getSuggestedValues( @Nullable String startsWith, int maxValues,
                                                             @Nullable Set<SearchTag> tags )
    {
        // getTokenMatchers of this filter reads the field when called, so it may return null.
        return getSuggestedValues( startsWith, new SuggestedValuesFilter<ID>()
        {
            @Override
            public int getMaxValues()
            {
                return maxValues;
            }

            @Override
            public Collection<SearchTag> getSearchTags()
            {
                return tags;
            }

            @Override
            public Collection<TokenMatcher<ID>> getTokenMatchers()
            {
                return tokenMatchers;
            }
        } );
    }

    /**
     * Suggest values that starts with the given token.
     *
     * @param startsWith token to compare with
     * @param filter optional filter to apply to the search.
     * @return a list of possible tokens
     */
    public @Nonnull List<SuggestedValue> getSuggestedValues( @Nullable String startsWith, SuggestedValuesFilter<ID> filter )
    {
        // A null filter gets the default filter.
        if( filter == null )
        {
            filter = new SuggestedValuesFilter<>();
        }
        final SuggestedValuesBuilder<ID> suggestedValuesBuilder = new SuggestedValuesBuilder<>( this, filter );
        return suggestedValuesBuilder.suggest( startsWith );
    }

    /**
     * Get the name of this search engine.
     *
     * @return the name.
     */
    private String getName()
    {
        // Uses the persistence name first, then the data cache class name, else an empty string.
        String name = persistence.getName();
        if( name != null )
        {
            return name;
        }

        if( dataCache != null )
        {
            return dataCache.getClass().getName();
        }
        return "";
    }

    /**
     * Gets the name of the reindex lock.
     *
     * @return the name of the reindex lock.
     */
    private @Nonnull String reindexLockName()
    {
        String name = persistence.getName();
        if( name == null )
        {
            // Only valid after setData, because dataCache is needed here. The identity hash keeps
            // unnamed engines over the same cache class apart, so cache class "a.B" and hash 42
            // give "reindex-a.B42".
            name = dataCache.getClass().getName() + System.identityHashCode( this );
        }
        return "reindex-" + name;
    }

    /**
     * Get the type of the ID used in this search engine.
     *
     * @return the type.
     */
    public @Nonnull IdType<ID> getIdType()
    {
        return idType;
    }

    /**
     * Change the saved tags and reindex.
     *
     * @param removedTags the tags that will removed
     * @param addedTags the tags that should be added
     * @throws IOException if any io error occurred
     */
    public void changeTagsAndReindex( List<SearchTag> removedTags, List<SearchTag> addedTags ) throws IOException
    {
        LOGGER.info( "Change tags of index " + getName() );
        indexLock.lockWrite();
        try
        {
            // Pending writes are stored before any tag data is deleted.
            persistence.saveOutstanding();
            for( SearchTag tag : removedTags )
            {
                tagIndexMap.remove( tag );

                String tagKey = tag.getTag();
                tagsByName.remove( tagKey );
                // The stored data of a removed tag is deleted right away.
                persistence.deleteTag( tagKey );
            }

            // builder indexes for added tags
            ArrayList<TagIndex<ID>> indexesToIndex = new ArrayList<>();
            for( SearchTag tag : addedTags )
            {
                TagIndex<ID> tagIndex = createTagIndex( tag, persistence );
                tagIndexMap.put( tag, tagIndex );
                tagsByName.put( tag.getTag(), tag );
                indexesToIndex.add( tagIndex );
            }

            // allTags is rebuilt as a new unmodifiable copy, so sets already handed out stay
            // unchanged.
            allTags = Collections.unmodifiableSet( new LinkedHashSet<>( tagIndexMap.keySet() ) );

            // index data for added tags
            if( dataCache != null && indexesToIndex.size() > 0 )
            {
                // Before setData only the maps are updated. Indexing the new tags needs a data
                // cache.
                @SuppressWarnings( "unchecked" )
                final TagIndex<ID>[] indexes = indexesToIndex.toArray( new TagIndex[indexesToIndex.size()] );
                Runnable task = () -> {
                    // prevent change operation to prevent to concurrent change on the index while async changing
                    synchronized( cacheListener )
                    {
                        // Holding cacheListener's monitor keeps two runs of this task from
                        // indexing at the same time. The lock may be null, and indexing still
                        // runs.
                        ServerLock serverLock = acquireLock( false );
                        indexLock.lockIfExclusive();
                        try
                        {
                            runIndexing( dataCache, threadCount, indexes );
                        }
                        finally
                        {
                            indexLock.unlockIfExclusive();
                            releaseLock( serverLock );
                        }
                    }
                };
                // Started while the write lock is still held. Its inserts wait until this method
                // unlocks.
                Thread thread = indexingThread = new Thread( task, "Indexing Main " + getName() );
                thread.setDaemon( true );
                thread.start();
            }
        }
        finally
        {
            indexLock.unlockWrite();
        }
    }

    /**
     * Set the {@link SearchDataCache} that provide all data. After calling this method, this engine will index the
     * data and will update the index if changes was made to the {@link SearchDataCache}.
     * <p>
     * Can be used only once in a lifetime. If there was already a saved index and its marked for reindexing this
     * operation did perform an automatically reindex is needed.
     * </p>
     *
     * @param dataCache the cache that provides the data.
     * @throws IOException if the saved index can not read.
     * @throws IllegalStateException if the {@link SearchDataCache} was already set.
     */
    public void setData( SearchDataCache<ID> dataCache ) throws IOException, IllegalStateException
    {
        this.setData( dataCache, 0 );
    }

    /**
     * Set the {@link SearchDataCache} that provide all data. After calling this method, this engine will index the
     * data and will update the index if changes was made to the {@link SearchDataCache}.
     *
     * @param dataCache the cache that provides the data.
     * @param threadCount threads that will be used for indexing. If 0 or less, a {@link DirectExecutorService} is
     *            used.
     * @throws IOException if the saved index can not read.
     * @throws IllegalStateException if the {@link SearchDataCache} was already set.
     */
    @SuppressWarnings( "unchecked" )
    public void setData( SearchDataCache<ID> dataCache, int threadCount ) throws IOException, IllegalStateException
    {
        // threadCount is also reused by changeTagsAndReindex and doReindex.
        this.threadCount = threadCount;
        boolean reindexAll = true;
        List<TagIndex<ID>> indexesToIndex = new ArrayList<>( tagIndexMap.values() );
        // don't reindex if all search tags already have indices
        for( Iterator<TagIndex<ID>> iterator = indexesToIndex.iterator(); iterator.hasNext(); )
        {
            TagIndex<ID> tagIndex = iterator.next();
            // Only new tag indexes need data. Existing ones were loaded from storage.
            if( !tagIndex.isNew() )
            {
                iterator.remove();
            }
        }
        // May add tag indexes to the list or clear it, so the array below is built only
        // afterwards.
        checkIndexAttributes( indexesToIndex );
        final TagIndex<ID>[] indexes = indexesToIndex.toArray( new TagIndex[indexesToIndex.size()] );

        // The exclusive lock wraps the write lock, the same nesting as in changeTagsAndReindex.
        indexLock.lockIfExclusive();
        try
        {
            indexLock.lockWrite();
            try
            {
                // A second call throws here, after threadCount and the stored attributes have
                // already been updated.
                if( this.dataCache != null )
                {
                    throw new IllegalStateException( "SearchDataCache already set." );
                }
                this.dataCache = dataCache;
                // From here getTags works. Before setData it throws.
                allTags = Collections.unmodifiableSet( new LinkedHashSet<>( tagIndexMap.keySet() ) );

                // A pending mark starts an async reindex, which then replaces the initial
                // indexing. In exclusive mode this check happens after the inline run at the end.
                if( !indexLock.isExclusive() && persistence.needReindex() )
                {
                    LOGGER.info( "Reindex async " + getName() + " because index was mark for reindexing. Can be in a previous server run." );
                    // if we switch into exclusive mode we can index inline
                    reindexAll = false;
                    reIndexAsync();
                }
                // Every tag already has stored data, so only the listener is attached.
                if( indexes.length == 0 )
                {
                    // index is already loaded and no data changed
                    reindexAll = false;
                }
                else if( !SearchIndexPersistence.isReindex( getName() ) )
                {
                    LOGGER.info( "Reindex " + getName() + " because new tags " + indexesToIndex.stream().map( ti -> ti.getTag() ).collect( Collectors.toList() ) );
                }
            }
            finally
            {
                indexLock.unlockWrite();
            }

            if( reindexAll )
            {
                if( indexLock.isExclusive() )
                {
                    // In exclusive mode indexing runs inline on the caller thread, while the
                    // exclusive lock is held.
                    runIndexing( dataCache, threadCount, indexes );
                }
                else
                {
                    Runnable task = () -> {
                        // The result may be null. Indexing still runs, and releaseLock accepts
                        // null.
                        ServerLock serverLock = acquireLock( false );
                        try
                        {
                            runIndexing( dataCache, threadCount, indexes );
                        }
                        finally
                        {
                            releaseLock( serverLock );
                        }
                    };
                    // The field is set so isReindexRunning and isIndexThread see the thread at
                    // once.
                    Thread thread = indexingThread = new Thread( task, "Indexing Main " + getName() );
                    thread.setDaemon( true );
                    thread.start();
                }
            }
            else
            {
                // The listener is attached under the write lock, so no search runs during the
                // switch.
                indexLock.lockWrite();
                try
                {
                    // all data already indexed (during last server run or by the previous created engine for this index). We
                    // can directly listen to the data cache for any changes.
                    dataCache.addChangeListener( cacheListener );
                }
                finally
                {
                    indexLock.unlockWrite();
                }
            }
        }
        finally
        {
            indexLock.unlockIfExclusive();
        }

        // Pending writes are stored once indexing was started or has run.
        if( reindexAll )
        {
            // save state!
            persistence.saveOutstanding();
        }

        if( indexLock.isExclusive() )
        {
            // Checked only after the exclusive section is over, so the async reindex does not run
            // inside it.
            if( persistence.needReindex() )
            {
                LOGGER.info( "Reindex async " + getName() + " because index was mark for reindexing. Can be in a previous server run." );
                reIndexAsync();
                reindexAll = false;
            }
        }
    }

    /**
     * Run the indexing process. Will run synchronously.
     *
     * @param dataProvider the data provider to read the data from.
     * @param threads the threads that will be created for indexing. If 0 or less, a {@link DirectExecutorService} is
     *            used.
     * @param tagIndexes all tag that should be indexed.
     */
    private void runIndexing( SearchDataCache<ID> dataProvider, int threads, final TagIndex<ID>[] tagIndexes )
    {
        final String name = getName();
        LOGGER.info( "Start Indexing: " + name + " on thread " + Thread.currentThread().getName() );

        IndexChangeBuffer<ID> indexChangeBuffer = null;
        // In exclusive mode changes made while indexing are parked in a separate buffer and merged
        // in the finally block. Otherwise the live cache listener is attached before the first id
        // is read, so no change made during the iteration is lost.
        if( indexLock.isExclusive() )
        {
            indexChangeBuffer = new IndexChangeBuffer<>();
            dataProvider.addChangeListener( indexChangeBuffer );
        }
        else
        {
            // listen to changes from now on
            dataProvider.addChangeListener( cacheListener );
        }
        // runningIndexCount is -1 while idle and counts submitted ids from 0 while running.
        // runningStartTime is -1 before the first run and 0 after a finished run.
        runningIndexCount = 0; // 0 means in progress until -1 is set at the end
        long start = runningStartTime = System.currentTimeMillis();
        // 0 or fewer threads selects a DirectExecutorService. Pool threads are daemons, so a pool
        // left running never keeps the JVM alive.
        ExecutorService executorService = threads <= 0
            ? new DirectExecutorService()
            : Executors.newFixedThreadPool( threads, runnable -> {
                        Thread t = new Thread( runnable, "Indexing " + name );
                        t.setDaemon( true );
                        return t;
                    } );
        try
        {
            Object lastId = null;
            try
            {
                // make async process of indexing, because the most cpu workload is to normalize the data. We use to
                // merge to commit the changes to disc.
                // collect max threads*2 before commit results, but give priority to the threads that are done and
                // commit them
                ArrayDeque<Future<IndexedEntry<ID>>> submittedEntries = new ArrayDeque<>();
                for( Iterator<ID> it = dataProvider.iterator(); it.hasNext(); )
                {
                    final ID id = (ID)(lastId = it.next());
                    runningIndexCount++;
                    submittedEntries.add( executorService.submit( () -> {
                        try
                        {
                            IndexedEntry<ID> pe = new IndexedEntry<>();
                            pe.id = id;
                            // A null cache entry leaves indexedValues null, and drainFutures then
                            // skips the whole id.
                            Map<String, Object> cacheEntry = dataProvider.getCacheEntry( id );
                            if( cacheEntry != null )
                            {
                                int count = tagIndexes.length;
                                // Layout of indexedValues: slot 2*i holds tagIndexes[i] and slot
                                // 2*i+1 its normalized value. With 3 tags the array has 6 slots
                                // and tag 1 sits at 2 and 3. Slots stay null for Api tags, for a
                                // failed read and for a key missing from the entry, and
                                // drainFutures skips those pairs.
                                pe.indexedValues = new Object[count * 2];
                                for( int i = 0; i < count; i++ )
                                {
                                    // Normalization runs here on the worker thread. The insert
                                    // into the index happens later in drainFutures on the calling
                                    // thread.
                                    TagIndex index = tagIndexes[i];
                                    // it's allowed to set or removed a value at this time, but not insert or remove IDs
                                    // normalize the value in the current thread. It allows to perform the modification in
                                    // another thread.

                                    SearchTag tagIndex = index.getSearchTag();
                                    if( tagIndex.getDataType() != SearchDataType.Api )
                                    {
                                        final String tag = tagIndex.getTag();
                                        Object value;
                                        try
                                        {
                                            value = cacheEntry.get( tag );
                                        }
                                        catch( Throwable t )
                                        {
                                            // A failing read skips only this tag. The remaining
                                            // tags of the same id are still indexed.
                                            LOGGER.error( "Unexpected excption when indexing id '" + id + "' for tag '" + tag + "' of index '" + name + "'",
                                                          t );
                                            continue;
                                        }
                                        // A key that is present with a null value is still
                                        // indexed. A key that is absent leaves this tag untouched
                                        // for the id.
                                        if( value != null || cacheEntry.containsKey( tag ) )
                                        {
                                            pe.indexedValues[2 * i] = index;
                                            pe.indexedValues[2 * i + 1] = index.indexValue( id, value );
                                        }
                                    }
                                }
                            }
                            return pe;
                        }
                        catch( Throwable t )
                        {
                            // Rethrown so the future fails. drainFutures logs it again and
                            // continues with the next entry.
                            LOGGER.error( "Unexpected excption when indexing id '" + id + "' of index '" + name + "'", t );
                            throw t;
                        }
                    } ) );

                    // Keeps at most threads*2 futures in flight, so with 4 threads there are 8.
                    // With 0 or fewer threads the limit is 0 or less, and every future is
                    // committed before the next id is read.
                    drainFutures( submittedEntries, threads * 2 );
                    // Every 1000 ids (1000, 2000, ...) the partial state is committed. In
                    // exclusive mode this is skipped, because changes go to the buffer until the
                    // end.
                    if( !indexLock.isExclusive() && runningIndexCount % 1000 == 0 )
                    {
                        // during long time indexing we can split to commit it
                        // sometime but not so often
                        cacheListener.notifyAfterReindex();
                    }
                }

                // A limit of 0 waits for every remaining future, so finishIndexing below sees all
                // inserted values.
                drainFutures( submittedEntries, 0 );
                for( int i = 0; i < tagIndexes.length; i++ )
                {
                    tagIndexes[i].finishIndexing();
                }
            }
            catch( Throwable t )
            {
                // lastId and the count exist only for this log line. The error is rethrown after
                // logging, and the finally block still merges listeners.
                LOGGER.error( name + ", last id: " + lastId + " indexCount: " + runningIndexCount, t );
                throw t;
            }
        }
        finally
        {
            executorService.shutdown();
            // The progress counters are reset only when SearchIndexPersistence does not report a
            // reindex under this name.
            if( !SearchIndexPersistence.isReindex( name ) )
            {
                runningIndexCount = -1;
                runningStartTime = 0;
            }

            if( indexLock.isExclusive() )
            {
                // Under the write lock no search or insert can run while listeners are swapped.
                // The live cache listener is added before the buffer is removed, so there is no
                // moment in which the cache has neither listener. The changes collected during the
                // run are then flushed into the live listener.
                indexLock.lockWrite();
                try
                {
                    // the indexing was performed in a separate engine. Now lock the current index, so now new data can be
                    // comming from the cache. So the new engine can directly listen to the data cache for any further
                    // changes.
                    dataProvider.addChangeListener( cacheListener );
                    // now we can remove the separate buffer engine and merge the data.
                    dataProvider.removeChangeListener( indexChangeBuffer );
                    indexChangeBuffer.replay( cacheListener );
                }
                finally
                {
                    indexLock.unlockWrite();
                }
            }
        }
        LOGGER.info( "Indexing of " + getName() + " finish after " + (System.currentTimeMillis() - start) + "ms" );
    }

    /**
     * Commits the finished indexing futures until at most the given amount of futures remains in the queue.
     *
     * @param futures the futures to perform indexing
     * @param aboveAmountToMinimum the amount of futures that may remain in the queue. If 0, wait for the last future.
     */
    private void drainFutures( ArrayDeque<Future<IndexedEntry<ID>>> futures, int aboveAmountToMinimum )
    {
        // Commits finished futures in the order they finish and blocks only while more than
        // aboveAmountToMinimum are queued. Example: limit 8, 10 queued, none done: it waits on the
        // oldest twice and returns with 8 left. With a limit of 0 or less the queue is always
        // emptied.
        while( futures.size() > 0 )
        {
            Future<IndexedEntry<ID>> task;
            // A finished head is taken first, so entries keep their submit order when possible.
            if( futures.peek().isDone() )
            {
                // done futures from front
                task = futures.poll();
            }
            else if( futures.size() > aboveAmountToMinimum )
            {
                task = null;
                // check if there is a done future inside the object
                for( Iterator<Future<IndexedEntry<ID>>> it = futures.iterator(); it.hasNext(); )
                {
                    Future<IndexedEntry<ID>> next = it.next();
                    if( next.isDone() )
                    {
                        it.remove();
                        task = next;
                        break;
                    }
                }
                if( task == null )
                {
                    // no finished future, wait for the oldest one
                    task = futures.poll();
                }
            }
            else
            {
                return;
            }
            ID id = null;
            try
            {
                // A task that threw surfaces here as an exception. It is logged below and only
                // that entry is skipped. If get() itself failed, id is still null in the log line.
                IndexedEntry<ID> entry = task.get();
                id = entry.id;
                Object[] indexedValues = entry.indexedValues;
                if( indexedValues != null )
                {
                    // The lock is held only around the inserts of one entry, not for the whole
                    // indexing run.
                    indexLock.lockIfShared();
                    try
                    {
                        // Walks the [TagIndex, value] pairs and advances two slots per step.
                        for( int i = 0; i < indexedValues.length; )
                        {
                            @SuppressWarnings( "unchecked" )
                            TagIndex<ID> tagIndex = (TagIndex<ID>)indexedValues[i++];
                            Object normalizedValue = indexedValues[i++];
                            // A null tag slot marks a tag that was skipped for this id.
                            if( tagIndex == null )
                            {
                                continue;
                            }
                            tagIndex.insertValue( id, normalizedValue );
                        }
                    }
                    finally
                    {
                        indexLock.unlockIfShared();
                    }
                }
            }
            catch( Throwable t )
            {
                LOGGER.error( "Unexpected excption when indexing id '" + id + "' of index '" + getName() + "'", t );
            }
        }
    }

    /**
     * Throws an exception if we reindexing and deactivate this exception. If an stacktrace is set, a notification is
     * created.
     *
     * @param t the stacktrace of the old exception or null
     */
    void checkNotReindexing( @Nullable Throwable t )
    {
        String name = getName();
        if( SearchIndexPersistence.isReindex( name ) )
        {
            // The notification is created once, while the exception is thrown on every call.
            if( reindexNotification == null )
            {
                String message = MSG.getMsg( "ReindexOnReindex", name );
                if( t != null )
                {
                    message += '\n' + StringFunctions.getUserFriendlyErrorMessage( t );
                }
                reindexNotification = new Notification( "Error", message );
                reindexNotification.setCritical( true );
                reindexNotification.setTargetUrl( "diagnostics/logging" );
                NotificationManager.getInstance().sendNotificationToAllAdministrators( reindexNotification );
            }
            throw new IllegalStateException( "Reindex on reindex of " + name );
        }
    }

    /**
     * Starts the reindex asynchron.
     *
     * @return true if reindex was started, false if already running.
     */
    public boolean reIndexAsync()
    {
        // Throws IllegalStateException before setData.
        getTags(); // test if cache is set
        // The same monitor as acquireLock, so two calls cannot both start a thread.
        synchronized( indexLock )
        {
            // check a running thread that is running for initial load
            if( !isReindexRunning() )
            {
                LOGGER.info( "Reindex " + getName() + " triggered from " + ThreadUtils.getCallerName( 1 ) );
                // indexingThread is set before start, so isReindexRunning is true at once.
                Thread thread = indexingThread = new Thread( "Reindex " + getName() )
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            doReindex( false );
                        }
                        catch( Throwable t )
                        {
                            // Errors are only logged, because nothing waits on this daemon thread.
                            LOGGER.error( t );
                        }
                    }
                };
                thread.setDaemon( true );
                thread.start();
                return true;
            }
            return false;
        }
    }

    /**
     * Get the currently count of indexed entries of a running reindex operation.
     *
     * @return the currently count of indexed entries of a running reindex operation or -1 if no indexing is running.
     */
    public int getRunningIndexCount()
    {
        // The field is read once, so it cannot turn null between the check and the use.
        IndexSearchEngine<ID> temp = reindexEngine;
        return temp != null ? temp.runningIndexCount : runningIndexCount;
    }

    /**
     * Get the start time of a running reindex operation.
     *
     * @return the start time of a running reindex operation or a value less than 1 if no indexing is running.
     */
    public long getRunningStartTime()
    {
        IndexSearchEngine<ID> temp = reindexEngine;
        return temp != null ? temp.runningStartTime : runningStartTime;
    }

    /**
     * Return true if a reindex operation is running at the moment.
     *
     * @return true if a reindex operation is running at the moment
     */
    public boolean isReindexRunning()
    {
        // do not report falsy result based on a lock here, if the reindex wasn't started yet
        if( serverLock != null | indexingThread != null )
        {
            // A started thread counts as running even before it holds the lock.
            return true;
        }

        // is a reindex (e.g. by a previous server run)
        if( Persistence.isFilePersistence() )
        {
            return serverLock != null;
        }

        // in application persistence we may have no reindex thread but a lock (by another
        // application server) or no reindex needed.
        try( ServerLock repositoryLock = Persistence.getInstance().tryLock( reindexLockName() ) )
        {
            // try-with-resources accepts a null resource. A lock obtained here is closed at once,
            // so the probe never keeps it. null means another holder has the lock, which counts as
            // running.
            return repositoryLock == null;
        }
    }

    /**
     * Check if current thread is the thread running the indexing.
     *
     * @return true if we are running inside the indexing thread.
     */
    public boolean isIndexThread()
    {
        // false while no indexing thread is set.
        return indexingThread != null && Thread.currentThread() == indexingThread;
    }

    /**
     * Gets the current indexer status.
     *
     * @param batchCount the current count of batch processing files
     * @return the current status.
     */
    public IndexerStatus getIndexerStatus( long batchCount )
    {
        return new IndexerStatus( getName(), isReindexRunning(), getRunningIndexCount(), batchCount, getRunningStartTime() );
    }

    /**
     * Reindex the data cache. The operation blocks until all entries are reindexed.
     *
     * @throws IOException if the disc io access failed.
     */
    public void reIndex() throws IOException
    {
        // Blocks until the reindex is done, or until a reindex running elsewhere has ended.
        doReindex( true );
    }

    /**
     * Builds the current index again with the current data. Merge all entries that was changed during the
     * re-indexing.
     * <p>
     * For an index that is marked for reIndexing, to use this method is preferred, because of the advantages of the
     * separate engine approach.
     * </p>
     *
     * @param sync true if reindexing should be performed synchron
     * @throws IOException if any io error occurred on persistence.
     */
    void doReindex( boolean sync ) throws IOException
    {
        String name = getName();
        SearchIndexPersistence<ID> newPersistace = null;
        // null means this engine already holds the server lock or another holder has it.
        ServerLock serverLock = acquireLock( sync );
        if( serverLock == null )
        {
            // index on reindex error or there is an running reindex that we can sync with
            Thread toWaitFor = indexingThread;
            if( sync )
            {
                LOGGER.debug( "Waiting on Reindex: " + name );
                try
                {
                    // A reindex started by this engine is waited for by joining its thread.
                    if( toWaitFor != null )
                    {
                        toWaitFor.join();
                    }
                    else
                    {
                        // no thread to wait, then we wait for the db
                        ServerLock serverLock2;
                        // The reindex runs elsewhere, for example on another application server.
                        // The lock is polled once per second until it can be taken.
                        do
                        {
                            Thread.sleep( 1000 );
                            serverLock2 = Persistence.getInstance().tryLock( reindexLockName() );
                        }
                        while( serverLock2 == null );
                        // there was no reindex running so we haven't the lock, we must close it
                        serverLock2.close();
                    }
                }
                catch( InterruptedException interrupted )
                {
                    // An interrupt ends the wait early, and the method returns without reindexing.
                    LOGGER.debug( interrupted );
                }
            }
            else if( toWaitFor == Thread.currentThread() )
            {
                // we are in a indexing Thread, so removed it
                this.indexingThread = null;
            }
            return;
        }
        LOGGER.debug( "Reindex: " + name );
        Set<SearchTag> allTags = getTags();
        try
        {
            cacheListener.notifyBeforeReindex();
            // Throws IllegalStateException when a reindex is already registered under this name.
            // The admin notification is sent only once per engine.
            checkNotReindexing( null );

            // The copy is built by a separate engine with isReindex true. It is not put in the
            // name registry and never marks the persistence for reindex.
            newPersistace = persistence.copy();
            reindexEngine = new IndexSearchEngine<>( newPersistace, reindexKey, idType, true, true );
            for( SearchTag tag : allTags )
            {
                reindexEngine.addTag( tag );
            }

            // Indexes every entry of the same cache into the copy, using the same thread count as
            // the initial load.
            reindexEngine.setData( dataCache, threadCount );

            // The copy is stored completely before it replaces the live persistence.
            newPersistace.saveOutstanding();

            // merge also existing changes and replace
            IndexSearchEngine<ID> reindexSearchEngineLocal = reindexEngine;
            // Lock order is the reindex engine first, then this engine. Any other path that takes
            // both write locks must use the same order to avoid a deadlock.
            reindexSearchEngineLocal.indexLock.lockWrite();
            //as reindexEngine may be null we reference it here so NPE's are avoided.
            try
            {
                indexLock.lockWrite();
                try
                {
                    // The copy stops receiving cache changes before the swap. After this point
                    // only this engine's own listener gets updates.
                    reindexSearchEngineLocal.dataCache.removeChangeListener( reindexSearchEngineLocal.cacheListener );

                    persistence.replaceWith( newPersistace, reindexEngine.tagIndexMap );
                    // now swap the index map
                    tagIndexMap.clear();
                    tagIndexMap.putAll( reindexEngine.tagIndexMap );
                }
                finally
                {
                    indexLock.unlockWrite();
                }
            }
            finally
            {
                reindexSearchEngineLocal.indexLock.unlockWrite();
            }

            // register running searches in the new cache listener
            for( SearchResultListener<ID> listener : cacheListener.getListeners() )
            {
                registerListener( listener, true );
            }
        }
        catch( Throwable t )
        {
            // On any failure the half-built copy is deleted and the error is rethrown. The live
            // index stays unchanged.
            if( newPersistace != null )
            {
                newPersistace.delete();
            }
            throw t;
        }
        finally
        {
            releaseLock( serverLock );

            // clear reference to release the IndexCacheListener!
            reindexEngine = null;
            // -1 marks the cached entry count as unknown, so getIndexCountOfIDs counts again after
            // the swap.
            cacheListener.setState( -1, null );
        }
        LOGGER.debug( "Reindex finish: " + name );
    }

    /**
     * Acquires the index lock.
     *
     * @param sync true if we do booting and sync with the serverLock. Otherwise we start this on a separate thread and
     *            register this at runtime. So no need to sync.
     * @return the acquired lock or <code>null</code>
     */
    private ServerLock acquireLock( boolean sync )
    {
        // Synchronized on indexLock, like reIndexAsync and releaseLock, so checking and setting
        // serverLock and indexingThread happen as one step.
        synchronized( indexLock )
        {
            // Only one server lock per engine. A second call while it is held returns null.
            if( serverLock == null )
            {
                serverLock = Persistence.getInstance().tryLock( reindexLockName() );
                if( serverLock != null )
                {
                    // Progress starts at 0. Only a non-sync call stores the current thread as
                    // indexingThread.
                    runningIndexCount = 0;
                    // do not overwrite the indexingThread, release lock will also remove it. if called by reindexAsync()
                    if( !sync )
                    {
                        // the indexingThread may be already running, do reset it in this case, it will be overwritten on
                        // call to reset it the reindexing is really running
                        indexingThread = Thread.currentThread();
                    }
                }
                if( serverLock == null )
                {
                    LOGGER.info( "No index lock received for " + getName() );
                }
                // null when another holder has the lock.
                return serverLock;
            }
            LOGGER.info( "Index " + getName() + " already locked" );
            return null;
        }
    }

    /**
     * Releases the provided lock.
     *
     * @param lock the lock to release. Can be <code>null</code> then nothing is perform.
     */
    private void releaseLock( @Nullable ServerLock lock )
    {
        // A null lock closes nothing, but listeners are still notified. So callers can pass
        // acquireLock's result unchecked.
        if( lock != null )
        {
            synchronized( indexLock )
            {
                // the lock is used as identifier can close it here
                lock.close();
                serverLock = null;
                indexingThread = null;

                runningIndexCount = -1;
            }
        }
        // we reset the reindex information. @see #getRunningIndexCount
        cacheListener.notifyAfterReindex();
    }

    /**
     * Select the tag indexes that are used by the given command.
     *
     * @param command the search command that should be executed
     * @return the entries of the tags and their indexes to search in
     */
    private @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> selectIndexes( @Nonnull SearchCommand command )
    {
        Set<Entry<SearchTag, TagIndex<ID>>> entries = tagIndexMap.entrySet();

        Set<SearchTag> requestedTags = command.getTags();
        if( requestedTags != null && !Objects.equals( getTags(), requestedTags ) )
        {
            entries = entries.stream().filter( ( e ) -> requestedTags.contains( e.getKey() ) ).collect( Collectors.toSet() );
        }
        return entries;
    }

    /**
     * Get the current token matcher.
     *
     * @param command the command
     * @return the used TokenMatcher.
     */
    private @Nullable List<TokenMatcher<ID>> getTokenMatchers( @Nonnull SearchCommand command )
    {
        List<TokenMatcher<ID>> commandMatchers = command.getTokenMatcher();
        return commandMatchers == null ? tokenMatchers : commandMatchers;
    }

    /**
     * Search and merge or intersect the result with the given result. Wait until all indexing results are merged into
     * this index.
     *
     * @param command the command.
     * @return the found result.
     */
    public @Nonnull Set<ID> simpleSearch( @Nonnull SearchCommand command )
    {
        // For a cancelled search the result is CANCEL_RESULT. It is a distinct instance, so a
        // cancel can be told apart from an empty result by identity. A search overtaken by a newer
        // one returns a fresh empty set instead.
        AndSearchExpression expression = command.getSearchExpression();
        SearchResultHolder<ID> collector;
        // The holder type depends on the id node type. Any other node type uses a HashSet holder.
        if( idType.getNodeType() == 'S' )
        {
            collector = new IdSearchResultHolder<>();
        }
        else
        {
            collector = new HashSetSearchResultHolder<>();
        }
        if( !prepareHolder( command, collector ) )
        {
            return new HashSet<>();
        }

        Set<Entry<SearchTag, TagIndex<ID>>> entrySet = selectIndexes( command );
        List<TokenMatcher<ID>> tMatchers = getTokenMatchers( command );

        // we acquire a read lock to ensure that the index is not changed while we use its values
        indexLock.lockRead();
        try (Scope scope = ClientLocale.scope( command.getLocale() ))
        {
            searchExpression( collector, expression, entrySet, tMatchers );

            // filter after all is found
            List<Predicate<ID>> filters = command.getFilters();
            if( filters != null )
            {
                for( Predicate<ID> filter : filters )
                {
                    // Filters run inside the read lock, after all expressions are evaluated.
                    collector.filter( filter );
                }
            }

            collector.snapshot();
        }
        finally
        {
            indexLock.unlockRead();
        }
        // if the result limit is 0, the user has executed a cancel search.
        return collector.getResultLimit() == 0 ? CANCEL_RESULT : (Set<ID>)collector.getResult();
    }

    /**
     * Search and merge or intersect the result with the given result. Wait until all indexing results are merged into
     * this index.
     * <p>
     * Some results will be filtered out until an entry to the command paramater are added anymore.
     * </p>
     *
     * @param command the command.
     * @return the found result.
     */
    public @Nonnull SearchResult<ID> search( SearchCommand command )
    {
        AndSearchExpression expression = command.getSearchExpression();
        Map priorityMap = command.getPriorities();
        List<Predicate<ID>> filters = command.getFilters();
        SearchResultCollector<ID> collector = new SearchResultCollector<>( this );
        if( !prepareHolder( command, collector ) )
        {
            // A search already overtaken by a newer one returns an empty partial result.
            return new SearchResult<>( new ArrayList<IndexSearchResultEntry>(), true );
        }

        Set<Entry<SearchTag, TagIndex<ID>>> entrySet = selectIndexes( command );
        List<TokenMatcher<ID>> tMatchers = getTokenMatchers( command );

        List<IndexSearchResultEntry<ID>> result = new ArrayList<>();
        // we acquire a read lock to ensure that the index is not changed while we use its values
        indexLock.lockRead();
        try (Scope scope = ClientLocale.scope( command.getLocale() ))
        {
            searchExpression( collector, expression, entrySet, tMatchers );
            collector.snapshot();

            // searchExpression() can cancel the request if a new search is triggered
            if( !collector.isEmpty() )
            {
                // Visible boosting runs before markFrozen, and the remaining boosting runs
                // after it.
                addBoostingExpressions( collector, command.getVisibleBoostingExpressions(), entrySet, tMatchers );
                // switch to the rest of the options, evaluated after user action
                collector.markFrozen();
                addBoostingExpressions( collector, command.getBoostingExpressions(), entrySet, tMatchers );
            }
        }
        finally
        {
            indexLock.unlockRead();
        }

        // now filter the results (outside of the index lock)
        for( IndexSearchResultEntry<ID> indexResultEntry : collector.frozenValues() )
        {
            // Filters run outside the index lock, so slow predicates do not block writers. Only
            // passing entries are scored.
            if( filters != null )
            {
                boolean filterPassed = true;
                for( Predicate<ID> filter : filters )
                {
                    if( !filter.test( indexResultEntry.getId() ) )
                    {
                        filterPassed = false;
                        break;
                    }
                }
                if( !filterPassed )
                {
                    continue;
                }
            }
            result.add( indexResultEntry );
            indexResultEntry.computeScore( priorityMap );
            // A cancel during filtering stops the loop and keeps the entries added so far.
            if( collector.getResultLimit() == 0 )
            {
                break;
            }
        }
        // Sorting uses the natural order of the entries, after computeScore has set their scores.
        Collections.sort( result );
        return new SearchResult<>( result, collector.isPartialResult() );
    }

    /**
     * Prepare the result holder for collecting the result.
     *
     * @param command the command that information to prepare
     * @param holder the holder that collects the result of the search.
     * @return true if search can be continued
     */
    private boolean prepareHolder( SearchCommand command, SearchResultHolder<ID> holder )
    {
        // set the limit
        holder.setResultLimit( command.getResultLimit() );

        // A newer SearchID with the same key already registered aborts this search. Otherwise the
        // older holder is cancelled by a limit of 0, and this one replaces it.
        SearchID searchID = command.getID();
        if( searchID != null )
        {
            Entry<SearchID, SearchResultHolder<ID>> entry = resultHolders.getEntry( searchID );
            if( entry != null )
            {
                if( entry.getKey().getTimestamp() > searchID.getTimestamp() )
                {
                    // a new search already registered, abort
                    return false;
                }
                // cancel also the old request, if it is already use the collector
                entry.getValue().setResultLimit( 0 );
            }
            resultHolders.put( searchID, holder );
        }

        return true;
    }

    /**
     * Cancel the given search.
     *
     * @param searchId the search that will cancel.
     */
    public void cancel( @Nonnull SearchID searchId )
    {
        // An unknown or already finished search id is ignored.
        Entry<SearchID, SearchResultHolder<ID>> entry = resultHolders.getEntry( searchId );
        if( entry != null )
        {
            entry.getValue().setResultLimit( 0 );
        }
    }

    /**
     * Search for all optional value and change the current result by applying the search expressions. The aplying are
     * performed with an separate collector and later intersect and boost with the main result.
     *
     * @param collector the main result collector that adjust the result
     * @param expressions boosting expressions
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private void addBoostingExpressions( SearchResultCollector<ID> collector, @Nullable List<SearchExpression> expressions,
                                         @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes, @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        if( expressions != null )
        {
            for( SearchExpression expression : expressions )
            {
                // Each boosting expression is collected in its own work container and counted as
                // one round.
                collector.ensureWorkContainer();
                searchExpression( collector, expression, indexes, tokenMatchers );
                collector.commitWork();
                collector.incrementMatchCounts();
            }
        }
    }

    /**
     * Merge or intersect the result with the given result. This method is mainly for intern use.
     *
     * @param <CONTAINER> the container type, defined in the implementing class
     * @param holder the result holder that collects result of index terms
     * @param searchExpression the search to execute
     * @param indexes the indexes will used for searching
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private <CONTAINER> void searchExpression( SearchResultHolder<ID> holder, SearchExpression searchExpression,
                                               @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes,
                                               @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        // we enter a new OR/AND stage, so we open a previously nothing does
        holder.adjustLevel( true );

        // special handling of some search types, other execute the default method, which depends on the index type
        // not the search expression type
        switch( searchExpression.getType() )
        {
            case Condition:
                searchCondition( holder, (SearchCondition)searchExpression, indexes, tokenMatchers );
                break;
            case And:
                searchAnd( holder, (AndSearchExpression)searchExpression, indexes, tokenMatchers );
                break;
            case Or:
                searchOr( holder, (OrSearchExpression)searchExpression, indexes, tokenMatchers );
                break;
            case Pre:
                holder.addPrefiltered( (PrefilteredSearchExpression<ID>)searchExpression );
                break;
            case Phrase:
                searchPhrase( holder, (PhraseSearchExpression)searchExpression, indexes, tokenMatchers );
                break;
            case Subtract:
                searchSubtract( holder, (SubtractSearchExpression)searchExpression, indexes, tokenMatchers );
                break;
            case MatchAll:
                searchMatchAll( holder, indexes, tokenMatchers );
                break;
        }

        // Closes the level opened at the start of this method. Every expression runs in exactly
        // one level.
        holder.adjustLevel( false );
    }

    /**
     * Merge all results by intersect and merge properly.
     *
     * @param <CONTAINER> the container type, defined in the implementing class
     * @param holder the result holder that collects result of index terms
     * @param andExpression the and search expression to execute
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private void searchAnd( SearchResultHolder<ID> holder, @Nonnull AndSearchExpression andExpression,
                            @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes, @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        // the expression is constantly locked (holder is locked and cannot merge again) and unlocked (when work
        // processed and commited), so without a level, holder does merge all entries correctly
        AndSearchExpression flatten = ExpressionFlattener.flatten( andExpression );

        // The AND is flattened first. Only the last part is evaluated as ordered.
        int size = flatten.size();
        for( int i = 0; i < size; i++ )
        {
            SearchExpression subExpression = flatten.get( i );
            holder.setOrdered( i == size - 1 ); // last is always ordered
            holder.ensureWorkContainer();
            searchExpression( holder, subExpression, indexes, tokenMatchers );
            holder.commitWork();
            // An empty intermediate result cannot grow under AND, so the remaining parts are
            // skipped.
            if( holder.isEmpty() )
            {
                break;
            }
        }
        // Reset so later expressions in the same holder are not ordered.
        holder.setOrdered( false );
    }

    /**
     * Merge all results by union and merge properly.
     *
     * @param <CONTAINER> the container type, defined in the implementing class
     * @param holder the result holder that collects result of index terms
     * @param orExpression the or search expression to execute
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private void searchOr( SearchResultHolder<ID> holder, OrSearchExpression orExpression,
                           @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes, @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        for( SearchExpression expression : orExpression )
        {
            SearchExpression.Type expressionType = expression.getType();
            switch( expressionType )
            {
                // These types add directly into the holder's current OR stage.
                case Condition:
                case Or:
                case Pre:
                case MatchAll:
                    // the holder already in a OR stage
                    searchExpression( holder, expression, indexes, tokenMatchers );
                    break;

                default:
                    // we open a temporally collector for the OR level under the current OR/AND level
                    SearchResultHolder<ID> orHolder = holder.copy();
                    // Other types need their own intermediate result. It is built in a copy and
                    // united with holder.
                    searchExpression( orHolder, expression, indexes, tokenMatchers );
                    holder.unionWith( orHolder );
            }
        }
    }

    /**
     * Subtract the result of the right search expression from the interim search result on the left of the expression.
     *
     * @param <CONTAINER> the type of the ids holder
     * @param holder the future result of the search
     * @param subtractExpression the subtract search
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private <CONTAINER> void searchSubtract( SearchResultHolder<ID> holder, SubtractSearchExpression subtractExpression,
                                             @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes, @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        // A fresh holder first gets every id of the primary tag, so a leading subtraction removes
        // from all entries. Without a primary tag nothing is seeded.
        if( holder.fresh && primaryTag != null )
        {
            // a fresh holder starts with all entries of the primary tag
            holder.ensureWorkContainer();
            searchMatchAll( holder, indexes, tokenMatchers );
            holder.commitWork();
        }

        // The right side is evaluated in a copy and then combined with holder.
        SearchResultHolder<ID> subHolder = holder.copy();
        subHolder.ensureWorkContainer();
        searchExpression( subHolder, subtractExpression.getRight(), indexes, tokenMatchers );
        subHolder.commitWork();
        holder.intersectWith( subHolder );
    }

    /**
     * Search for all. Use primary tag. If not set, this is a no op.
     *
     * @param <CONTAINER> the type of the ids holder
     * @param holder the future result of the search
     * @param index the indexes to search for.
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private void searchMatchAll( SearchResultHolder<ID> holder, @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> index,
                                 @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        // Without a primary tag MatchAll adds nothing.
        SearchCondition searchAll = createMatchAllCondition();
        if( searchAll != null )
        {
            searchCondition( holder, searchAll, index, tokenMatchers );
        }
    }

    /**
     * Creates a condition which matches all documents.
     *
     * @return condition.
     */
    private @Nullable SearchCondition createMatchAllCondition()
    {
        SearchTag searchTag = primaryTag;
        // StartsWith with an empty string on the primary tag selects every id that has a value
        // there.
        return searchTag == null ? null : new SearchCondition( searchTag.getTag(), SearchCondition.SearchTermOperator.StartsWith, "" );
    }

    /**
     * Search a phrase.
     *
     * @param <CONTAINER> the container type, defined in the implementing class
     * @param holder the result holder that collects result of index terms
     * @param phraseSearchExpression the phrase search to execute
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private <CONTAINER> void searchPhrase( SearchResultHolder<ID> holder, PhraseSearchExpression phraseSearchExpression,
                                           @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes,
                                           @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        String leftOperand = phraseSearchExpression.getLeftOperand();
        if( leftOperand == null )
        {
            // search with unknown tag, means search for all suggested tags..
            holder.ensureWorkContainer();
            // A phrase without a tag is searched in every suggested tag, each in its own copy that
            // is then united.
            for( Entry<SearchTag, TagIndex<ID>> entry : indexes )
            {
                SearchTag searchTag = entry.getKey();
                if( searchTag.isSuggestedTag() )
                {
                    // open pre in every related search tag
                    SearchResultHolder<ID> subHolder = holder.copy();
                    searchPhraseInTag( subHolder, phraseSearchExpression, searchTag, indexes, tokenMatchers );
                    holder.unionWith( subHolder );
                }
            }
            if( tokenMatchers != null )
            {
                for( TokenMatcher<ID> tokenMatcher : tokenMatchers )
                {
                    if( tokenMatcher.isSuggestedTag() && tokenMatcher.getType() == TokenMatcher.MatcherType.Condition )
                    {
                        ConditionTokenMatcher<ID> conditionTokenMatcher = (ConditionTokenMatcher<ID>)tokenMatcher;
                        if( conditionTokenMatcher.isUsedForFreeSearch() )
                        {
                            // now search with named tag
                            SearchExpression searchCondition = conditionTokenMatcher.createSearchExpression( phraseSearchExpression.getPhrase(),
                                                                                                             phraseSearchExpression.getOperator(), true,
                                                                                                             false );
                            // Only matchers that produce a plain SearchCondition take part.
                            if( searchCondition instanceof SearchCondition )
                            {
                                searchCondition( holder, (SearchCondition)searchCondition, indexes, tokenMatchers );
                            }
                        }
                    }
                }
            }
            holder.commitWork();
        }
        else
        {
            // An unknown tag name adds nothing.
            SearchTag tag = tagsByName.get( leftOperand );
            if( tag != null )
            {
                searchPhraseInTag( holder, phraseSearchExpression, tag, indexes, tokenMatchers );
            }
        }
    }

    /**
     * Search a phrase in a given tag.
     *
     * @param <CONTAINER> the container type, defined in the implementing class
     * @param holder the result holder that collects result of index terms
     * @param phraseSearchExpression the phrase search to execute
     * @param leftSearchTag the current tag to search in
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private <CONTAINER> void searchPhraseInTag( SearchResultHolder<ID> holder, PhraseSearchExpression phraseSearchExpression,
                                                @Nonnull SearchTag leftSearchTag, @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes,
                                                @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        String phrase = phraseSearchExpression.getPhrase();
        Collection<String> tokens = phraseSearchExpression.getTokens();
        // Only a non-empty phrase with Equals uses the index lookup. An empty phrase or any other
        // operator goes to the subtract branch below.
        if( !phrase.isEmpty() && phraseSearchExpression.getOperator() == SearchCondition.SearchTermOperator.Equals )
        {
            holder.ensureWorkContainer();
            try
            {
                switch( leftSearchTag.getDataType() )
                {
                    case ID:
                    case String:
                    case IntegerMap:
                    case StringMap:
                    {
                        TagIndex<ID> tagIndex = tagIndexMap.get( leftSearchTag );
                        // The copy is taken before the whole phrase is searched, so the token
                        // rounds start from the holder's state before this lookup.
                        SearchResultHolder<ID> subHolder = holder.copy();
                        tagIndex.searchToken( phrase, new SearchCondition( leftSearchTag.getTag(), SearchCondition.SearchTermOperator.Equals, phrase, true ), holder );
                        switch( leftSearchTag.getDataType() )
                        {
                            // Map tags return after the whole-phrase lookup. The finally block
                            // still commits the work.
                            case IntegerMap: // get exact token only, all user friendly values use startsWith, text will not be used here
                            case StringMap: // get exact token only, all user friendly values use startsWith, text will not be used here
                                return;
                            default:
                                // for other cases normalize text and chek all token
                                for( String token : tokens )
                                {
                                    // Each token is searched in its own work round of subHolder,
                                    // and the outcome is then united with holder.
                                    subHolder.ensureWorkContainer();
                                    tagIndex.searchToken( token, new SearchCondition( leftSearchTag.getTag(), SearchCondition.SearchTermOperator.Equals, token, true ), subHolder );
                                    subHolder.commitWork();
                                }
                                holder.unionWith( subHolder );
                                break;
                        }
                    }
                        break;
                    case Api:
                    {
                        SearchCondition condition = new SearchCondition( leftSearchTag.getTag(), SearchCondition.SearchTermOperator.Equals, phrase, true );
                        ApiSearchTag apiTag = (ApiSearchTag)leftSearchTag;
                        // Api tags do their own search and skip the cache check below.
                        apiTag.search( condition, holder, phrase );
                    }
                        return;
                    default:
                        // Other data types add nothing here. commitWork in finally still runs.
                        return;
                }
            }
            finally
            {
                holder.commitWork();
            }

            // An empty result needs no check against the cache data.
            if( holder.isEmpty() )
            {
                return; // doesn't need to go on slow way
            }
            // if we have just one word, the previous search already filtered the result
            String normalizedPhrase = PhraseSearchExpression.normalize( phrase );
            // A single token equal to the normalized phrase was already matched exactly by the
            // index lookup.
            if( tokens.size() == 1 && normalizedPhrase.equalsIgnoreCase( tokens.iterator().next() ) )
            {
                return;
            }

            try
            {
                // release the index read lock while the slow filter reads the data cache
                indexLock.unlockRead();
                // The deadline is now plus 20000 ms. Ids tested after it are kept unchecked, so a
                // slow search returns a wider result instead of failing.
                long startTime = System.currentTimeMillis() + 20000; // wait 20 seconds, then abort
                holder.filter( ( id ) -> {
                    // A cancelled search drops every remaining id.
                    if( holder.getResultLimit() == 0 )
                    {
                        return false; // search canceled by external request
                    }
                    if( System.currentTimeMillis() > startTime )
                    {
                        // search takes too long just go on and return the result, ignore the not scanned entries
                        return true;
                    }
                    Map<String, Object> entry = dataCache.getCacheEntry( id );
                    // An id without a cache entry cannot contain the phrase and is dropped.
                    if( entry == null )
                    {
                        return false;
                    }
                    return leftSearchTag.isPhraseContainsIn( normalizedPhrase, entry.get( leftSearchTag.getTag() ) );
                } );
            }
            finally
            {
                indexLock.lockRead();
            }
        }
        else
        {
            SearchExpression search;
            // An empty phrase subtracts every id that has any value in this tag.
            if( phrase.isEmpty() )
            {
                // just search for non empty entries
                search = new SearchCondition( leftSearchTag.getTag(), SearchCondition.SearchTermOperator.StartsWith, "" );
            }
            else
            {
                // Any operator other than Equals is run as a subtraction of the same phrase
                // searched with Equals.
                search = new PhraseSearchExpression( phraseSearchExpression.getLeftOperand(), SearchCondition.SearchTermOperator.Equals, phrase, phraseSearchExpression.getTokens() );
            }
            searchSubtract( holder, new SubtractSearchExpression( search ), indexes, tokenMatchers );
        }
    }

    /**
     * Merge all entries of an index matched the condition with all result collected before this merge operation.
     *
     * @param <CONTAINER> the type of the ids holder
     * @param resultContainer the future result of the search
     * @param condition the condition
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private void searchCondition( SearchResultHolder<ID> resultContainer, SearchCondition condition,
                                  @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes,
                                  @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        searchWithVisitor( new TagIndexVisitor<ID>()
        {
            @Override
            void visitAll( @Nonnull TagIndex<ID> index )
            {
                index.getAllIds( resultContainer, condition );
            }

            @Override
            void visit( @Nonnull TagIndex<ID> index, @Nonnull Object value, SearchCondition condition2 )
            {
                index.searchToken( value, condition2, resultContainer );
            }
        }, condition, indexes, tokenMatchers );
    }

    /**
     * Search with the given condition and invoke the visitor for every index and search value.
     *
     * @param visitor the visitor called for every search.
     * @param condition the condition to search for
     * @param indexes the indexes will used for searching with there tags
     * @param tokenMatchers the tokenMatchers that will be used.  Can be <code>null</code> if not set.
     */
    private void searchWithVisitor( TagIndexVisitor<ID> visitor, SearchCondition condition, @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes,
                                    @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {
        String leftOperand = condition.getLeftOperand();
        Object rightOperand = condition.getRightOperand();
        SearchTermOperator operator = condition.getOperator();
        Object normalizedRightOperand = null;

        // normalize search text to the same stored format, if possible
        switch( operator )
        {
            // The operand is an array of two bounds. It is normalized only if both bounds are
            // strings. Otherwise it stays null, and chooseOperand passes the raw array on.
            case BETWEEN:
            case NOT_BETWEEN:
                Object[] operands = (Object[])rightOperand;
                String normalizedRightOperand1 = normalizeString( operands[0] );
                String normalizedRightOperand2 = normalizeString( operands[1] );
                if( normalizedRightOperand1 != null && normalizedRightOperand2 != null )
                {
                    normalizedRightOperand = new Object[] { normalizedRightOperand1, normalizedRightOperand2 };
                }
                break;
            default:
                normalizedRightOperand = normalizeString( rightOperand );
                break;
        }

        if( leftOperand == null )
        {
            // A free search without a tag needs a non-empty string, so a non-string right operand
            // is rejected here too.
            if( "".equals( normalizedRightOperand ) || normalizedRightOperand == null )
            {
                throw new IllegalArgumentException( "Empty left and right operand in search condition" );
            }
            else
            {
                for( Entry<SearchTag, TagIndex<ID>> entry : indexes )
                {
                    SearchTag tagIndex = entry.getKey();
                    // A free search only covers tags flagged as suggested.
                    if( tagIndex.isSuggestedTag() )
                    {
                        Object value = chooseOperand( tagIndex, condition, operator, normalizedRightOperand, rightOperand );
                        visitor.visit( entry.getValue(), value, condition );
                    }
                }
                if( tokenMatchers != null )
                {
                    for( TokenMatcher<ID> tokenMatcher : tokenMatchers )
                    {
                        if( tokenMatcher.isSuggestedTag() && tokenMatcher.getType() == TokenMatcher.MatcherType.Condition )
                        {
                            ConditionTokenMatcher<ID> tokenCondition = (ConditionTokenMatcher<ID>)tokenMatcher;
                            if( tokenCondition.isUsedForFreeSearch() )
                            {
                                // now search with named tag
                                SearchExpression searchCondition = tokenCondition.createSearchExpression( (String)rightOperand, SearchTermOperator.StartsWith, false, false );
                                if( searchCondition instanceof SearchCondition )
                                {
                                    // visit the matcher searchterm
                                    searchWithVisitor( visitor, (SearchCondition)searchCondition, indexes, tokenMatchers );
                                }
                            }
                        }
                    }
                }
            }
        }
        else
        {
            SearchTag tagIndex = tagsByName.get( leftOperand );
            // An unknown tag name adds nothing to the result.
            if( tagIndex != null )
            {
                TagIndex<ID> index = tagIndexMap.get( tagIndex );
                Object normalizedOperand = chooseOperand( tagIndex, condition, operator, normalizedRightOperand, rightOperand );

                // StartsWith with an empty operand means every id that has a value in this tag.
                // createMatchAllCondition relies on this.
                if( operator == SearchCondition.SearchTermOperator.StartsWith && ("".equals( normalizedOperand ) || normalizedOperand == null) )
                {
                    visitor.visitAll( index );
                }
                else
                {
                    visitor.visit( index, normalizedOperand, condition );
                }
            }
        }
    }

    /**
     * Normalize the value to search for an string value.
     *
     * @param value the value to normalize
     * @return the normalized value of <code>null</code> if the value is not a String
     */
    private static String normalizeString( Object value )
    {
        // Only String values are normalized: trimmed, lower-cased with the default locale and cut
        // to 100 chars. "  Foo Bar " becomes "foo bar", and a 150-char text keeps its first 100
        // chars.
        if( value != null && value.getClass() == String.class )
        {
            String operand = ((String)value).trim().toLowerCase();
            if( operand.length() > 100 )
            {
                operand = operand.substring( 0, 100 );
            }
            return operand;
        }
        return null;
    }

    /**
     * Select perfect fitting operand depending on index type.
     *
     * @param tagIndex the used tag index
     * @param condition the condition
     * @param operator the operator
     * @param normalizedOperand the loewr case and trimmed right operand
     * @param rightOperand the unaltered right operand
     * @return the choosen normalizedOperand
     */
    private static Object chooseOperand( @Nonnull SearchTag tagIndex, SearchCondition condition, SearchCondition.SearchTermOperator operator,
                                         @Nullable Object normalizedOperand, @Nullable Object rightOperand )
    {
        // Non-string operands, such as numbers, dates or raw BETWEEN arrays, are always passed
        // unchanged.
        if( normalizedOperand == null )
        {
            return rightOperand;
        }
        switch( tagIndex.getDataType() )
        {
            // A hard-coded Equals on a map tag matches the exact key, so it keeps the original
            // case.
            case StringMap:
                // hardcoded Equals searches (not from a text expression) use the unaltered value
                if( operator == SearchCondition.SearchTermOperator.Equals && !condition.isFromTextExpression() )
                {
                    return rightOperand;
                }
                else
                {
                    // search for text start with pattern but they will normalized first
                    return normalizedOperand;
                }
            // Ids are matched exactly, never normalized.
            case ID:
                return rightOperand;
            default:
                return normalizedOperand;
        }
    }

    /**
     * Get the minimum inserted value of the given search tag.
     *
     * @param searchTag the tag to search for
     * @param <T> the type of the requested value
     * @return the min value or null
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nullable T getMinToken( @Nonnull SearchTag searchTag )
    {
        // The tag must have been added to this engine. An unknown tag makes the lookup null and
        // the call throws NullPointerException.
        return (T)tagIndexMap.get( searchTag ).getMinToken();
    }

    /**
     * Get the maximum inserted value of the given search tag.
     *
     * @param searchTag the tag to search for
     * @param <T> the type of the requested value
     * @return the min value or null
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nullable T getMaxToken( @Nonnull SearchTag searchTag )
    {
        return (T)tagIndexMap.get( searchTag ).getMaxToken();
    }

    /**
     * Create a iterator for all values of the given search tag. This will list every inserted value only once even if
     * multiple ids have the same value.
     *
     * @param searchTag the tag to search for
     * @param startsWith the caller is responsible to validate the startsWith. Is not allowed to contain null and
     *            regular expression. This will be not really a "startWith", it only iterates exactly at the given
     *            position.
     * @param filter optional filter to filter out some id.
     * @param <T> the type of the requested value
     * @return the new iterator
     */
    @SuppressWarnings( { "unchecked" } )
    public <T> @Nonnull Iterator<T> createValuesIterator( @Nonnull SearchTag searchTag, @Nullable Comparable<T> startsWith,
                                                          @Nonnull Predicate<ID> filter )
    {
        return (Iterator<T>)tagIndexMap.get( searchTag ).createIterator( true, TagIndex.IteratorType.VALUES, startsWith, filter, null );
    }

    /**
     * Create a iterator for all values of the given search tag. This will list every inserted value only once even if
     * multiple ids have the same value.
     *
     * @param searchTag the tag to search for
     * @param forward true if iterator iterate forward
     * @param <T> the type of the requested value
     * @return the new iterator
     */
    @SuppressWarnings( { "unchecked" } )
    public <T> @Nonnull Iterator<T> createValuesIterator( @Nonnull SearchTag searchTag, boolean forward )
    {
        return (Iterator<T>)tagIndexMap.get( searchTag ).createIterator( forward, TagIndex.IteratorType.VALUES, null, MATCH_ALL, null );
    }

    /**
     * Create a iterator for all values of the given search tag. This will list every inserted value only once even if
     * multiple ids have the same value.
     *
     * @param searchTag the tag to search for
     * @param forward true if iterator iterate forward
     * @param startsWith the caller is responsible to validate the startsWith. Is not allowed to contain null and
     *            regular expression. This will be not really a "startWith", it only iterates exactly at the given
     *            position.
     * @param filter optional filter to filter out some values.
     * @param <T> the type of the requested value
     * @return the new iterator
     */
    @SuppressWarnings( { "unchecked" } )
    public <T> @Nonnull Iterator<T> createValuesIterator( @Nonnull SearchTag searchTag, boolean forward, @Nullable Comparable<T> startsWith,
                                                          @Nonnull Predicate<ID> filter )
    {
        return (Iterator<T>)tagIndexMap.get( searchTag ).createIterator( forward, TagIndex.IteratorType.VALUES, startsWith, filter, null );
    }

    /**
     * Create a iterator for all values of the given search tag. This will list every inserted id. The order of the tags
     * are in natural order.
     *
     * @param searchTag the tag to search for
     * @param forward true if iterator iterate forward
     * @return the new iterator
     */
    @SuppressWarnings( { "unchecked" } )
    public @Nonnull Iterator<ID> createIdsIterator( @Nonnull SearchTag searchTag, boolean forward )
    {
        return createIdsIterator( searchTag, forward, MATCH_ALL );
    }

    /**
     * Create a iterator for all values of the given search tag. This will list every inserted id. The order of the tags
     * are in natural order.
     *
     * @param searchTag the tag to search for
     * @param forward true if iterator iterate forward
     * @param filter optional filter to filter out some id.
     * @return the new iterator
     */
    @SuppressWarnings( { "unchecked" } )
    public @Nonnull Iterator<ID> createIdsIterator( @Nonnull SearchTag searchTag, boolean forward, Predicate<ID> filter )
    {
        return (Iterator<ID>)tagIndexMap.get( searchTag ).createIterator( forward, TagIndex.IteratorType.ID, null, filter, null );
    }

    /**
     * Create a iterator for all values with the ids that have the value of the given search tag. There are only
     * entries, which containing ids. The order of the tags are in natural order.
     *
     * @param searchTag the tag to search for
     * @param <T> the type of the requested value
     * @param forward true if iterator iterate forward
     * @return the new iterator
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nonnull Iterator<Entry<T, Set<ID>>> createEntryIterator( @Nonnull SearchTag searchTag, boolean forward )
    {
        return (Iterator<Entry<T, Set<ID>>>)(Iterator)tagIndexMap.get( searchTag ).createIterator( forward, TagIndex.IteratorType.ENTRY, null, MATCH_ALL, null );
    }

    /**
     * Create a iterator for all values with the ids that have the value of the given search tag. There are only
     * entries, which containing ids. The order of the tags are in natural order.
     *
     * @param searchTag the tag to search for
     * @param key the value to start searching AFTER this value. Search starts at the next token.
     * @param <T> the type of the requested value
     * @return the new iterator
     */
    public <T> @Nonnull Iterator<Entry<T, Set<ID>>> createEntryIterator( @Nonnull SearchTag searchTag, @Nullable Comparable<T> key )
    {
        return createEntryIterator( searchTag, key, MATCH_ALL );
    }

    /**
     * Create a iterator for all values with the ids that have the value of the given search tag. There are only
     * entries, which containing ids. The order of the tags are in natural order.
     *
     * @param searchTag the tag to search for
     * @param key the value to start searching AFTER this value. Search starts at the next token.
     * @param filter optional filter to filter out some id.
     * @param <T> the type of the requested value
     * @return the new iterator
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nonnull Iterator<Entry<T, Set<ID>>> createEntryIterator( @Nonnull SearchTag searchTag, @Nullable Comparable<T> key, @Nonnull Predicate<ID> filter )
    {
        return (Iterator<Entry<T, Set<ID>>>)(Iterator)tagIndexMap.get( searchTag ).createIterator( true, TagIndex.IteratorType.ENTRY, key, filter, null );
    }

    /**
     * Create a iterator for all values with the ids that have the value of the given search tag. There are only
     * entries, which containing ids. The order of the tags are in natural order.
     *
     * @param searchTag the tag to search for
     * @param forward true if iterator iterate forward
     * @param key the value to start searching AFTER this value. Search starts at the next token.
     * @param filter optional filter to filter out some id.
     * @param <T> the type of the requested value
     * @return the new iterator
     */
    @SuppressWarnings( "unchecked" )
    public <T> @Nonnull Iterator<Entry<T, Set<ID>>> createEntryIterator( @Nonnull SearchTag searchTag, boolean forward, @Nullable Comparable<T> key,
                                                                         @Nonnull Predicate<ID> filter )
    {
        return (Iterator<Entry<T, Set<ID>>>)(Iterator)tagIndexMap.get( searchTag ).createIterator( forward, TagIndex.IteratorType.ENTRY, key, filter, null );
    }

    /**
     * Count the indexed values for the given tag, not the entries. There can be more entries than values.
     *
     * @param searchTag the tag to count
     * @return the index count
     */
    public int getIndexCountOfValues( @Nonnull SearchTag searchTag )
    {
        return countIndex( searchTag, true );
    }

    /**
     * Count the indexed ids for a single given tag.
     *
     * @param searchTag the tag to count
     * @return the id count
     */
    public int getIndexCountOfIDs( @Nonnull SearchTag searchTag )
    {
        return countIndex( searchTag, false );
    }

    /**
     * Count the indexed ids of the primary tag. The count is cached in the cache listener.
     *
     * @return the id count
     */
    public int getIndexCountOfIDs()
    {
        SearchTag primarySearchTag = primaryTag;
        if( primarySearchTag == null )
        {
            throw new IllegalStateException( "No primary searchtag set" );
        }
        int entryCount = cacheListener.getEntryCount();
        // A negative cached count means it is unknown. It is recounted only when no reindex runs,
        // so during a reindex the negative value is returned.
        if( entryCount < 0 && !isReindexRunning() )
        {
            indexLock.lockRead();
            try
            {
                // count entries for main tag
                entryCount = countIndex( primarySearchTag, false );
                cacheListener.setState( entryCount, primarySearchTag );
            }
            finally
            {
                indexLock.unlockRead();
            }
        }
        return entryCount;
    }

    /**
     * Count the indexed values or ids of the given tag.
     *
     * @param searchTag the tag to count
     * @param values true to count the values, false to count the ids
     * @return the count
     */
    private int countIndex( @Nonnull SearchTag searchTag, boolean values )
    {
        // Walks the whole index, so the cost grows with the number of values or ids.
        TagIndex<ID> index = tagIndexMap.get( searchTag );
        int amount = 0;
        Iterator<?> iterator = index.createIterator( true, values ? TagIndex.IteratorType.VALUES : TagIndex.IteratorType.ID, null, MATCH_ALL, null );
        while( iterator.hasNext() )
        {
            iterator.next();
            amount++;
        }
        return amount;
    }

    /**
     * Returns an iterator with the values that would be displayed to the user, if that value was indexed. Optional user
     * substitution are applied. To every substitution exist user values that have a legal index entry in this index
     * tag. Values that are not user relevant are skipped.
     *
     * @param searchTag the tag to use. Can be a map tag.
     * @param startsWith the caller is responsible to validate the startsWith. Is not allowed to contain null and regular
     *            expression. This will be not really a "startWith", it only iterate at the exact given position.
     * @param <T> the type of the requested value
     * @return the iterator.
     */
    public <T> Iterator<String> createDisplayValuesIterator( @Nonnull SearchTag searchTag, Comparable<T> startsWith )
    {
        return createDisplayValuesIterator( searchTag, startsWith, MATCH_ALL );
    }

    /**
     * Returns an iterator with the values that would be displayed to the user, if that value was indexed. Optional user
     * substitution are applied. To every substitution exist user values that have a legal index entry in this index
     * tag. Values that are not user relevant are skipped.
     *
     * @param searchTag the tag to use. Can be a map tag.
     * @param startsWith the caller is responsible to validate the startsWith. Is not allowed to contain null and regular
     *            expression. This will be not really a "startWith", it only iterate at the exact given position.
     * @param filter optional filter to filter out some values.
     * @param <T> the type of the requested value
     * @return the iterator.
     */
    public <T> @Nonnull Iterator<String> createDisplayValuesIterator( @Nonnull SearchTag searchTag, Comparable<T> startsWith, @Nonnull Predicate<ID> filter )
    {
        Function<Object, String> converter = null;
        TagIndex<ID> index = tagIndexMap.get( searchTag );
        switch( index.getDataType() )
        {
            case StringMap:
            case IntegerMap:
            {
                // Map labels match when they contain the input anywhere, ignoring case. This is
                // not a prefix match.
                String startsWithInput = startsWith == null ? null : ((String)startsWith).toLowerCase();
                Map<Object, String> usefulValues = new HashMap<>();
                Map mapData = searchTag.getMapData();
                // collect the map values that contain the input
                for( Entry entry : (Set<Entry>)mapData.entrySet() )
                {
                    String value = (String)entry.getValue();
                    if( value == null )
                    {
                        continue;
                    }
                    String valueCompare = value.toLowerCase();
                    if( startsWithInput == null || valueCompare.contains( startsWithInput ) )
                    {
                        usefulValues.put( entry.getKey(), (String)entry.getValue() );
                    }
                }
                List<String> entries = new ArrayList<>();
                Iterator<?> it = index.createIterator( true, TagIndex.IteratorType.VALUES, null, filter, null );
                while( it.hasNext() )
                {
                    Object object = it.next();
                    // Indexed keys with a matching label are shown by label. Keys that have no
                    // label are shown as plain strings when showAlsoNonMapValues allows it.
                    String map = usefulValues.get( object );
                    if( map != null )
                    {
                        entries.add( map );
                    }
                    else if( searchTag.showAlsoNonMapValues() && !mapData.containsKey( object ) && object != null )
                    {
                        String string = object.toString();
                        if( !string.isEmpty() && (startsWithInput == null || string.contains( startsWithInput )) )
                        {
                            // also add missing values as non map values that should be also shown
                            entries.add( object.toString() );
                        }
                    }
                }

                // Sorted with a collator for the client locale, so the order follows that
                // language.
                entries.sort( Collator.getInstance( ClientLocale.getThreadLocale() ) );
                return entries.iterator();
            }
            case Date:
            {
                // A Date tag formats its values as short dates, then falls through to read a
                // string startsWith as a Long.
                DateFormat format = DateFormat.getDateInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() );
                format.setTimeZone( ClientTimezone.getTimeZone() );
                converter = o -> format.format( o );
                //$FALL-THROUGH$
            }
            case Long:
            {
                try
                {
                    if( startsWith != null && startsWith.getClass() == String.class )
                    {
                        // An empty string means no start position.
                        if( StringFunctions.isEmpty( (String)startsWith ) )
                        {
                            startsWith = null;
                        }
                        else
                        {
                            startsWith = (Comparable<T>)Long.valueOf( (String)startsWith );
                        }
                    }
                }
                catch( NumberFormatException e )
                {
                    // A startsWith that is not a number yields no values at all.
                    return Collections.emptyIterator();
                }
                break;
            }
            case Integer:
            {
                try
                {
                    if( startsWith != null && startsWith.getClass() == String.class )
                    {
                        if( StringFunctions.isEmpty( (String)startsWith ) )
                        {
                            startsWith = null;
                        }
                        else
                        {
                            startsWith = (Comparable<T>)Integer.valueOf( (String)startsWith );
                        }
                    }
                }
                catch( NumberFormatException e )
                {
                    return Collections.emptyIterator();
                }
                break;
            }
            case Double:
            {
                try
                {
                    if( startsWith != null && startsWith.getClass() == String.class )
                    {
                        if( StringFunctions.isEmpty( (String)startsWith ) )
                        {
                            startsWith = null;
                        }
                        else
                        {
                            // Parsed with the client locale, so with a German locale "1,5" becomes
                            // 1.5.
                            Number parsedNumber = NumberFormat.getInstance( ClientLocale.getThreadLocale() ).parse( (String)startsWith );
                            startsWith = (Comparable<T>)Double.valueOf( parsedNumber.doubleValue() );
                        }
                    }
                }
                catch( NumberFormatException | ParseException e )
                {
                    return Collections.emptyIterator();
                }
                final NumberFormat format = NumberFormat.getInstance( ClientLocale.getThreadLocale() );
                if( format instanceof DecimalFormat )
                {
                    ((DecimalFormat)format).setMaximumFractionDigits( Integer.MAX_VALUE );
                }
                converter = o -> format.format( o );
                break;
            }
        }

        if( converter == null )
        {
            // All other types are shown by toString.
            converter = o -> o.toString();
        }
        return index.createIterator( true, TagIndex.IteratorType.VALUES, startsWith, filter, converter );
    }

    /**
     * Add a listener that can be listen to any changes that affect the received data of the search.
     *
     * @param listener the listener to add
     */
    public void addSearchResultListener( @Nonnull SearchResultListener<ID> listener )
    {
        // The engine is set on the listener before it is registered.
        listener.setSearchEngine( this );
        registerListener( listener, true );
        cacheListener.addSearchResultListener( listener );
    }

    /**
     * Remove the listener.
     *
     * @param listener the listener to remove
     */
    public void removeSearchResultListener( @Nonnull SearchResultListener<ID> listener )
    {
        // The listener is unregistered before its engine reference is cleared.
        registerListener( listener, false );
        cacheListener.removeSearchResultListener( listener );
        listener.setSearchEngine( null );
    }

    /**
     * Add the listener to the indexed that persistence inside the current engine.
     *
     * @param listener the listener to register
     * @param add true if listener should be added
     */
    private void registerListener( @Nonnull SearchResultListener<ID> listener, boolean add )
    {
        // Mirrors the search paths, so a listener is attached to every token its command depends
        // on.
        SearchCommand command = listener.getCommand();
        Set<Entry<SearchTag, TagIndex<ID>>> index = selectIndexes( command );
        List<TokenMatcher<ID>> tokenMatchers = getTokenMatchers( command );

        registerExpressions( listener, add, command.getSearchExpression(), index, tokenMatchers );
        // register also on optional boosting
        List<SearchExpression> boostingExpressions = command.getBoostingExpressions();
        // Boosting expressions can change the result too, so they are registered as well.
        if( boostingExpressions != null )
        {
            registerExpressions( listener, add, boostingExpressions, index, tokenMatchers );
        }
    }

    /**
     * Add the listener to the indexes by iterating over the expressions inside the current engine.
     *
     * @param listener the listener to register
     * @param add true if listener should be added
     * @param expressions the expressions inside that contains the conditions
     * @param indexes the indexes to which should be registered the listener
     * @param tokenMatchers the used token matcher
     */
    private void registerExpressions( @Nonnull SearchResultListener<ID> listener, boolean add, List<SearchExpression> expressions,
                                      @Nonnull Set<Entry<SearchTag, TagIndex<ID>>> indexes, @Nullable List<TokenMatcher<ID>> tokenMatchers )
    {

        // Flattened the same way as in searchAnd, so registration and search see the same parts.
        if( expressions instanceof AndSearchExpression )
        {
            expressions = ExpressionFlattener.flatten( (AndSearchExpression)expressions );
        }

        for( SearchExpression expression : expressions )
        {
            switch( expression.getType() )
            {
                case Condition:
                    if( expression instanceof JoinSearchCondition )
                    {
                        JoinSearchCondition joinSearchCondition = (JoinSearchCondition)expression;
                        // process nested engine
                        IndexSearchEngine<ID> joinEngine = (IndexSearchEngine<ID>)joinSearchCondition.getSubengine();
                        // A join is registered in its sub engine. That engine's own cache listener
                        // reports its changes.
                        joinEngine.registerExpressions( listener, add, joinSearchCondition.getCommand().getSearchExpression(), indexes, tokenMatchers );
                        // add with own cache listener to support themself nested engines
                        if( add )
                        {
                            joinEngine.cacheListener.addSearchResultListener( listener );
                        }
                        else
                        {
                            joinEngine.cacheListener.removeSearchResultListener( listener );
                        }
                    }
                    else
                    {
                        // An empty StartsWith registers on the whole tag index. Other conditions
                        // register on their token only.
                        searchWithVisitor( new TagIndexVisitor<ID>()
                        {
                            @Override
                            void visitAll( @Nonnull TagIndex<ID> index )
                            {
                                index.registerListener( listener, add );
                            }

                            @Override
                            void visit( @Nonnull TagIndex<ID> index, @Nonnull Object value, SearchCondition condition1 )
                            {
                                index.handleTokenChangedListener( value, condition1, listener, add );
                            }
                        }, (SearchCondition)expression, indexes, tokenMatchers );
                    }
                    break;
                case And:
                case Or:
                {
                    List<SearchExpression> milist = (ArrayList<SearchExpression>)expression;
                    registerExpressions( listener, add, milist, indexes, tokenMatchers );
                }
                    break;
                case Phrase:
                {
                    // convert to list of AND search collector, apply with subtract
                    PhraseSearchExpression phraseSearchExpression = (PhraseSearchExpression)expression;
                    // A phrase is registered as one Equals condition per token.
                    List<SearchExpression> terms = new ArrayList<>();
                    for( String string : phraseSearchExpression.getTokens() )
                    {
                        // create AND search term and use it
                        SearchCondition condition = new SearchCondition( phraseSearchExpression.getLeftOperand(), SearchCondition.SearchTermOperator.Equals, string );
                        terms.add( condition );
                    }
                    registerExpressions( listener, add, terms, indexes, tokenMatchers );
                }
                    break;

                case Subtract:
                    SubtractSearchExpression subtractSearchExpression = (SubtractSearchExpression)expression;
                    // Only the right side of a subtraction holds conditions to watch.
                    registerExpressions( listener, add, Collections.<SearchExpression>singletonList( subtractSearchExpression.getRight() ), indexes, tokenMatchers );
                    break;

                case MatchAll:
                    // Without a primary tag MatchAll registers nothing.
                    SearchCondition condition = createMatchAllCondition();
                    if( condition != null )
                    {
                        registerExpressions( listener, add, Collections.<SearchExpression>singletonList( condition ), indexes, tokenMatchers );
                    }
                    break;
            }
        }
    }

    /**
     * Print the content of the index into a given stream.
     *
     * @param ps the stream to write on.
     * @throws IOException if write errors occur
     */
    public void dumpTo( PrintStream ps ) throws IOException
    {
        for( TagIndex<ID> idx : tagIndexMap.values() )
        {
            ps.println( idx.getTag() );
            idx.dumpTo( ps );
        }
    }

    /**
     * Get an not destroyed engine that was build under the given name.
     *
     * @param name the name of the engine.
     * @return the initialized engine or null
     */
    public static @Nullable IndexSearchEngine<?> getSearchEngine( String name )
    {
        // Only engines that are not reindex copies and have a non-empty name are found here.
        return engines.get( name );
    }

    /**
     * Get all name of current active not garbaged engines.
     *
     * @return the name of the engines
     */
    public static @Nonnull Set<String> getSearchEngineNames()
    {
        return engines.keySet();
    }

    /**
     * This visitor is used to visit every ID and indexed value that is searched.
     *
     * @param <ID> the type of the id
     */
    abstract static class TagIndexVisitor<ID>
    {

        /**
         * Apply or collect collected data for all entries of an given index for all IDs.
         *
         * @param index the index
         */
        abstract void visitAll( @Nonnull TagIndex<ID> index );

        /**
         * Apply or collect collected data for all entries of an given index for the specific search value.
         *
         * @param index the index
         * @param value the value to get the IDs
         * @param condition the condition used for searching
         */
        abstract void visit( @Nonnull TagIndex<ID> index, @Nonnull Object value, SearchCondition condition );
    }

    /**
     * Entry to indexed to some thread.
     *
     * @param <ID> the Id type
     */
    private static class IndexedEntry<ID>
    {
        /** The indexed id. */
        private ID id;

        /**
         * The indexed values. Stored as [TagIndex,value] with the tagIndex at the even position. The array is null, if
         * this entry not found.
         */
        private Object[] indexedValues;
    }

}
