/*
 * Provides a lazily built, cached full-text index over translation labels of loaded plugin
 * bundles. One static MemoryStoreMap holds the index instance together with parsed bundle
 * properties, available-language sets and localized plugin and language display maps. The clear
 * methods remove those entries. TranslationDataCache lists one TranslationKey per plugin, bundle,
 * language and root key, and loads each key's label from the bundle's properties. Its update
 * method reports label edits to the index listeners. Two tag classes give display names for the
 * client locale of the current thread.
 */
package com.inet.classloader.translations;

import com.inet.cache.MemoryStoreMap;
import com.inet.classloader.LoaderUtils;
import com.inet.error.ErrorCode;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.AbstractSearchDataCache;
import com.inet.search.SearchDataCacheChangeListener;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Instances of this class provide a search API for {@link ResourceManager}.
 *
 */
public class TranslationSearchIndex {

    /**
     * Shared by entries of several kinds: the class object maps to the index,
     * "plugin|bundle|language" to Properties, "Languages|plugin|bundle" to a language set, and
     * "PluginMap|locale" or "LanguageMap|locale" to display maps.
     */
    private static final MemoryStoreMap<Object, Object> cache = new MemoryStoreMap<>( 900, true );

    private final IndexSearchEngine<TranslationKey> searchEngine;

    @Nonnull
    private final TranslationDataCache dataCache;

    /**
     * Get the instance.
     *
     * @return the SearchIndex.
     */
    public static TranslationSearchIndex getInstance() {
        TranslationSearchIndex index = (TranslationSearchIndex)cache.get( TranslationSearchIndex.class );
        // Double-checked: the second lookup under the class lock stops two threads from both
        // building the index. After clearInstance the next call builds a fresh one.
        if( index == null ) {
            synchronized( TranslationSearchIndex.class ) {
                index = (TranslationSearchIndex)cache.get( TranslationSearchIndex.class );
                if( index == null ) {
                    cache.put( TranslationSearchIndex.class, index = new TranslationSearchIndex() );
                }
            }
        }
        return index;
    }

    private TranslationSearchIndex() {
        ResourceManager.LOG.debug( "Create Label Index" );
        this.searchEngine = new IndexSearchEngine<>( null, null, false, TranslationKey.class, false );

        this.dataCache = new TranslationDataCache();
        try {
            // The label tag uses MessagePatternTokenizer so that MessageFormat placeholders are
            // not indexed as words.
            this.searchEngine.addTag( new SearchTag( "label", new MessagePatternTokenizer(), 100, () -> "label" ) );
            this.searchEngine.addTag( new PluginSearchTag() );
            this.searchEngine.addTag( new SearchTag( "bundle", 0, () -> "bundle" ) );
            this.searchEngine.addTag( new LanguageSearchTag() );
            this.searchEngine.addTag( new SearchTag( "key", 50, () -> "key" ) );
            // The data cache supplies the ids through its iterator and the field values through
            // getCacheEntry.
            this.searchEngine.setData( dataCache, 4 );
            ResourceManager.LOG.debug( "Label Index finish" );
        } catch( IOException e ) {
            ErrorCode.throwAny( e );
        }
    }

    /**
     * Returns the suggested tag values for the given phrase.
     *
     * @param phrase the phrase entered so far
     * @return the suggestions
     */
    @Nonnull
    public List<SuggestedValue> getSuggestedTags( String phrase ) {
        return searchEngine.getSuggestedValues( phrase, null );
    }

    /**
     * Searches the translations matching the given phrase.
     *
     * @param searchPhrase the search phrase
     * @return the matching translation keys
     */
    @Nonnull
    public Set<TranslationKey> search( String searchPhrase ) {
        SearchCommand search = new TextSearchCommandBuilder( searchEngine, searchPhrase ).build();
        return searchEngine.simpleSearch( search );
    }

    @Nonnull
    TranslationDataCache getDataCache() {
        return dataCache;
    }

    /**
     * Removes the index instance from the cache.
     */
    static void clearInstance() {
        cache.remove( TranslationSearchIndex.class );
    }

    /**
     * Delete the map of labels, because the labels inside this map has changed.
     *
     * @param changedResources map of changed labels
     */
    static void clearLabelCache( @Nonnull Map<TranslationKey, String> changedResources ) {
        // Keys from the same file share one cache key, so their Properties are reloaded from the
        // plugin on next access.
        for( TranslationKey label : changedResources.keySet() ) {
            cache.remove( cacheKey( label ) );
        }
    }

    /**
     * Clear all available languages of one bundle of a plugin.
     *
     * @param pluginId ID of the plugin
     * @param bundleName name of the bundle
     */
    static void clearLanguageCache( String pluginId, String bundleName ) {
        String key = languageCacheKey( pluginId, bundleName );
        cache.remove( key );
    }

    private static @Nonnull String languageCacheKey( String pluginId, String bundleName ) {
        // Example: plugin "p" with bundle "a.Msg" gives "Languages|p|a.Msg".
        return "Languages|" + pluginId + "|" + bundleName;
    }

    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Required language resources are read from the given plugin only. It is checked, that the plugin is actually available")
    static @Nonnull Set<String> getAvailableLanguages( String pluginId, String bundleName ) {
        String key = languageCacheKey( pluginId, bundleName );
        @SuppressWarnings("unchecked")
        Set<String> availableLanguages = (Set<String>)cache.get( key );
        // The computed set is cached even when empty, for example for an unloaded plugin, until
        // clearLanguageCache removes it. Callers receive the cached instance itself.
        if( availableLanguages == null ) {
            availableLanguages = new HashSet<>();

            // Zip entry names use slashes, so "com.x.Msg" becomes "com/x/Msg".
            String bundlePathName = bundleName.replace( ".", "/" );

            final ServerPluginDescription pd = ServerPluginManager.getInstance().getPluginDescription( pluginId );
            ServerPlugin plugin = pd != null ? pd.getServerPlugin() : null;

            if( plugin != null ) {
                // The plugin's code source location is read as a zip archive. A failure here is
                // logged and the resource zip is still scanned.
                try( InputStream pin = plugin.getClass().getProtectionDomain().getCodeSource().getLocation().openStream() ) {
                    scanLocales( availableLanguages, pin, bundlePathName );
                } catch( Exception e ) {
                    ResourceManager.LOG.debug( "AvaialableLanguage for: " + pluginId );
                    ResourceManager.LOG.error( e );
                }
                // Languages found in the resource zip for the plugin are added to those from the
                // plugin itself.
                File resourceZip = ResourceTools.getResourceZip( pluginId );
                if( resourceZip.isFile() ) {
                    try( InputStream zin = new FileInputStream( resourceZip ) ) {
                        scanLocales( availableLanguages, zin, bundlePathName );
                    } catch( Exception e ) {
                        ResourceManager.LOG.error( e );
                    }
                }
            } else {
                ResourceManager.LOG.warn( "Ignore not loaded plugin: " + pluginId + " with bundle " + bundleName );
            }

            cache.put( key, availableLanguages );
        }
        return availableLanguages;
    }

    private static void scanLocales( Set<String> availableLanguages, InputStream pin, String bundle ) throws IOException {
        ZipInputStream pin2 = new ZipInputStream( pin );
        for( ZipEntry entry; (entry = pin2.getNextEntry()) != null; ) {
            String entryName = entry.getName();
            // Any .properties entry whose name starts with the bundle path counts.
            if( entryName.startsWith( bundle ) && entryName.endsWith( ".properties" ) ) {
                availableLanguages.add( ResourceTools.extractLocale( entryName ) );
            }
        }
    }

    static String cacheKey( BundleKey label ) {
        // One key for every label of the same plugin, bundle and language, so it identifies a
        // single properties file.
        return label.pluginId + "|" + label.bundleName + "|" + label.language;
    }

    static class TranslationDataCache extends AbstractSearchDataCache<TranslationKey> {

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<String, Object> getCacheEntry( TranslationKey id ) {
            return loadEntry( id );
        }

        /**
         * Loads the search data of the given key, the properties of its bundle file are cached.
         *
         * @param searchKey the translation key
         * @return the search data
         */
        public Map<String, Object> loadEntry( final TranslationKey searchKey ) {
            String cacheKey = cacheKey( searchKey );
            Properties cache = (Properties)TranslationSearchIndex.cache.get( cacheKey );
            // Each bundle file is parsed once; if loading fails the empty Properties is cached,
            // and its labels read as null until clearLabelCache removes it.
            if( cache == null ) {
                Properties store = new Properties();
                // Resolved through the plugin's class loader. A null plugin description or
                // resource causes an exception that the catch below logs.
                try( InputStream in = ServerPluginManager.getInstance().getPluginDescription( searchKey.pluginId ).getClassLoader().getResource( searchKey.getResourceFilename() ).openStream() ) {
                    store.load( in );
                } catch( Exception e ) {
                    ResourceManager.LOG.error( e );
                }
                cache = store;
                TranslationSearchIndex.cache.put( cacheKey, cache );
            }
            // The label is null when the file lacks the key.
            return buildEntryMap( searchKey, cache.get( searchKey.key ) );
        }

        private Map<String, Object> buildEntryMap( TranslationKey searchKey, Object label ) {
            Map<String, Object> map = new HashMap<>();
            // These map keys match the tag names registered in the constructor.
            map.put( "label", label );
            map.put( "plugin", searchKey.pluginId );
            map.put( "bundle", searchKey.bundleName );
            map.put( "language", searchKey.language );
            map.put( "key", searchKey.key );
            return map;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Iterator<TranslationKey> iterator() {
            // Builds the whole id list eagerly: one id for each root key times each available
            // language of the bundle.
            List<TranslationKey> ids = new ArrayList<>();
            Locale en = Locale.ROOT;
            ServerPluginManager serverPluginManager = ServerPluginManager.getInstance();
            for( Map.Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() ) {
                String plugin = entry.getKey();
                final ServerPluginDescription pd = serverPluginManager.getPluginDescription( plugin );
                if( pd == null ) {
                    ResourceManager.LOG.warn( "Ignore not loaded plugin: " + plugin + " with bundles " + entry );
                    continue;
                }
                ClassLoader loader = pd.getClassLoader();
                for( String bundle : entry.getValue() ) {
                    try {
                        // Keys come from the Locale.ROOT bundle, so each root key is listed for
                        // every language even when that language's file lacks it.
                        ResourceBundle resourceBundle = LoaderUtils.getBundle( bundle, en, loader );
                        Set<String> availableLanguages = getAvailableLanguages( plugin, bundle );
                        Enumeration<String> keys = resourceBundle.getKeys();
                        while( keys.hasMoreElements() ) {
                            String key = keys.nextElement();
                            for( String lang : availableLanguages ) {
                                ids.add( new TranslationKey( plugin, bundle, lang, key ) );
                            }
                        }
                    } catch( MissingResourceException e ) {
                        ResourceManager.LOG.error( e );
                    }
                }
            }
            return ids.iterator();
        }

        /**
         * Notifies the listeners of the search index about a changed label.
         *
         * @param key object the changed object
         * @param oldLabel label before the cache was changed
         * @param newLabel label after the cache was changed
         */
        void update( TranslationKey key, String oldLabel, String newLabel ) {
            Map<String, Object> oldMap = buildEntryMap( key, oldLabel );
            Map<String, Object> newMap = buildEntryMap( key, newLabel );
            for( SearchDataCacheChangeListener<TranslationKey> listener : getListeners() ) {
                // Example: old "" and new "Hallo" counts as added, old "Hallo" and new "" as
                // removed, two non-empty labels as changed. If both are empty, entryAdded is still
                // sent.
                if( StringFunctions.isEmpty( oldLabel ) ) {
                    listener.entryAdded( key, newMap );
                } else if( StringFunctions.isEmpty( newLabel ) ) {
                    listener.entryRemoved( key, oldMap );
                } else {
                    listener.entryChanged( key, oldMap, newMap );
                }
            }
        }

    }

    private static class PluginSearchTag extends SearchTag {

        public PluginSearchTag() {
            super( "plugin", SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 0, () -> "plugin", true);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<? extends Comparable<?>, String> getMapData() {
            Locale displayLanguage = ClientLocale.getThreadLocale();
            // Cached per client locale, so display names are computed once per locale until the
            // entry is removed.
            String key = "PluginMap|" + displayLanguage;
            @SuppressWarnings("unchecked")
            Map<String, String> pluginMap = (Map<String, String>)cache.get( key );
            if( pluginMap == null ) {
                pluginMap = new HashMap<>();
                // Plugins without a description are left out of the map.
                for( String plugin : ServerPluginManager.getInstance().getLoadedPlugins() ) {
                    ServerPluginDescription pd = ServerPluginManager.getInstance().getPluginDescription( plugin );
                    if( pd != null ) {
                        pluginMap.put( plugin, pd.getDisplayName( "id", displayLanguage ) );
                    }
                }
                cache.put( key, pluginMap );
            }
            return pluginMap;
        }

    }

    private static class LanguageSearchTag extends SearchTag {

        public LanguageSearchTag() {
            super( "language", SearchDataType.StringMap, false, TextSearchTokenizer.DEFAULT, 0, () -> "language", true );
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Map<? extends Comparable<?>, String> getMapData() {
            Locale displayLanguage = ClientLocale.getThreadLocale();
            String key = "LanguageMap|" + displayLanguage;
            @SuppressWarnings("unchecked")
            Map<String, String> languageMap = (Map<String, String>)cache.get( key );
            if( languageMap == null ) {
                languageMap = new HashMap<>();
                for( Map.Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() ) {
                    String plugin = entry.getKey();
                    for( String bundle : entry.getValue() ) {
                        // The same language can appear in many bundles; only its first occurrence
                        // is put, since the display name depends only on the language and locale.
                        for( String lang : getAvailableLanguages( plugin, bundle ) ) {
                            if( !languageMap.containsKey( lang ) ) {
                                languageMap.put( lang, LocaleUtils.valueOf( lang ).getDisplayName( displayLanguage ) );
                            }
                        }
                    }
                }
                cache.put( key, languageMap );
            }
            return languageMap;
        }

    }
}
