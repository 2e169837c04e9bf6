package com.inet.classloader.translations;

import com.inet.classloader.LoaderUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.plugin.DynamicExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.thread.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Controls access to the i18n resoures and the changes to them.
 * 
 */
public class ResourceManager
{
    /**
     * Chosen once, when the class loads. The "Translations" logger is used only if that plugin is
     * already loaded at that moment.
     */
    static final Logger LOG = ServerPluginManager.getInstance().isPluginLoaded( "translations" )
        ? LogManager.getLogger( "Translations" )
        : LogManager.getConfigLogger();

    private static final ResourceManager instance = new ResourceManager();

    /**
     * Copy-on-write lets update and saveNextPluginBatch iterate the listeners while other threads
     * add more, without a ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<ResourceEventListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Keys registered here are added to getOriginalLabels as expected strings, even when the
     * properties file lacks them.
     */
    private final DynamicExtension<TranslationKey> translationKeys = new DynamicExtension<>( TranslationKey.class );

    /**
     * Gives access to the manager.
     * 
     * @return the singleton instance of this class
     */
    public static ResourceManager getInstance()
    {
        return instance;
    }

    /**
     * This must stay below the listeners field. Instance fields initialise in textual order, so
     * moving it above would pass null.
     */
    private PendingTranslationWriter labelCache = new PendingTranslationWriter(listeners);

    /**
     * Calculates the strings that we expect to be translated.
     * 
     * @param key the system that will provide the translations
     * @return the original strings that need to be translated
     */
    public @Nonnull Properties getOriginalLabels( @Nonnull BundleKey key )
    {
        ClassLoader loader = ServerPluginManager.getInstance().getPluginDescription( key.pluginId ).getClassLoader();

        Properties result = new Properties();
        try
        {
            // Only the first matching resource is read. Files with the same name found later on
            // the loader's path are ignored.
            Enumeration<URL> resources = loader.getResources( key.getResourceFilename() );
            if( resources.hasMoreElements() )
            {
                URL url = resources.nextElement();
                try( InputStream input = url.openStream() )
                {
                    result.load( input );
                }
            }
            for( TranslationKey translationKey : translationKeys.get() )
            {
                if( key.bundleName.equals( translationKey.bundleName ) && key.pluginId.equals( translationKey.pluginId ) )
                {
                    // putIfAbsent keeps the text from the file. Keys that only come from
                    // extensions are counted with an empty value.
                    result.putIfAbsent( translationKey.key, "" );
                }
            }
        }
        catch( IOException ex )
        {
            // If reading fails, whatever was loaded before the error is still returned.
            LOG.error( ex );
        }

        return result;
    }

    /**
     * Extracts the existing i18n strings that are provided by the plugin itself. If several languages are stacked
     * in one resource folder, then only the files that match the key are regarded.
     * 
     * @param key system and the language that will provide the translations
     * @return the strings that are translated in the resources of the plugin and are currently in use
     */
    public @Nonnull Properties getCurrentLabels( @Nonnull BundleKey key )
    {
        ClassLoader loader = ServerPluginManager.getInstance().getPluginDescription( key.pluginId ).getClassLoader();

        Properties result = new Properties();
        // getResource takes the first match, just as getOriginalLabels does.
        URL url = loader.getResource( key.getResourceFilename() );
        if( url != null )
        {
            try( InputStream input = url.openStream() )
            {
                result.load( input );
            }
            catch( IOException ex )
            {
                LOG.error( ex );
            }
        }
        // Add changes to labels that are already known
        applyCachedLabels( key, result );
        return result;
    }

    /**
     * Extracts the existing i18n strings that are defined in the user-defined translation file. If several languages are stacked
     * in one resource folder, then only the files that match the key are regarded. Changes that were requested
     * are reported, even if they have not been written to the file yet.
     * 
     * @param key system and the language that will provide the translations
     * @return the strings that are translated in the resources of the plugin and are currently defined by the administrator
     */
    public @Nonnull Properties getUserLabels( @Nonnull BundleKey key )
    {
        Properties result = new Properties();

        // This creates the translations directory if it is missing and throws for an empty plugin
        // id. The zip file itself may not exist, hence the isFile check.
        File resourceZip = ResourceTools.getResourceZip( key.pluginId );
        if( resourceZip.isFile() )
        {
            try( ZipFile zip = new ZipFile( resourceZip ) )
            {
                ZipEntry entry = zip.getEntry( key.getResourceFilename() );
                if( entry != null )
                {
                    // Closing the ZipFile also closes this entry stream.
                    result.load( zip.getInputStream( entry ) );
                }
            }
            catch( IOException ex )
            {
                LOG.error( ex );
            }
        }

        // Add changes to labels that are already known
        applyCachedLabels( key, result );

        return result;
    }

    /**
     * Pending changes for the same plugin, bundle and language override the file values. A pending
     * null is shown as "" so that the key still appears.
     */
    private void applyCachedLabels( @Nonnull BundleKey key, Properties result )
    {
        for( Entry<TranslationKey, String> cachedEntry : labelCache.entrySet() )
        {
            TranslationKey translationKey = cachedEntry.getKey();
            if( key.equalsOrSub( translationKey ) )
            {
                String value = cachedEntry.getValue();
                if( value == null )
                {
                    value = "";
                }
                result.put( translationKey.key, value );
            }
        }
    }

    /**
     * Calculates the total number of strings that we expect to be translated in the given languages.
     * 
     * @param pluginId the plugin or null to calculate it for all plugins
     * @param language locale id
     * @return the number of strings that need to be translated
     */
    public int getOriginalLabelCount( @Nullable String pluginId, @Nonnull String language )
    {
        // Both null and "" select all plugins.
        if( StringFunctions.isEmpty( pluginId ) )
        {
            return getOriginalLabelCountForAllPlugins( language );
        }
        int count = 0;
        Set<String> loadedPlugins = LoaderUtils.getLoadedBundles().get( pluginId );
        // An unknown plugin counts as 0.
        if( loadedPlugins == null )
            return 0;
        for( String bundleName : loadedPlugins )
        {
            count += getOriginalLabels( new BundleKey( pluginId, bundleName, language ) ).size();
        }
        return count;
    }

    private int getOriginalLabelCountForAllPlugins( @Nonnull String language )
    {
        int count = 0;
        for( Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() )
        {
            for( String bundleName : entry.getValue() )
            {
                count += getOriginalLabels( new BundleKey( entry.getKey(), bundleName, language ) ).size();
            }
        }
        return count;
    }

    /**
     * Calculates the total number of translated strings in the given languages.
     * 
     * @param pluginId the plugin or null to calculate it for all plugins
     * @param language locale id
     * @return the number of defined strings
     */
    public int getCurrentLabelCount( @Nullable String pluginId, @Nonnull String language )
    {
        if( StringFunctions.isEmpty( pluginId ) )
        {
            return getCurrentLabelCountForAllPlugins( language );
        }
        int count = 0;
        Set<String> loadedPlugins = LoaderUtils.getLoadedBundles().get( pluginId );
        if( loadedPlugins != null )
        {
            for( String bundleName : loadedPlugins )
            {
                Properties props = getCurrentLabels( new BundleKey( pluginId, bundleName, language ) );
                count += removeEmptyLabelsAndCount( props );
            }
        }
        return count;
    }

    private int getCurrentLabelCountForAllPlugins( @Nonnull String language )
    {
        int count = 0;
        for( Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() )
        {
            for( String bundleName : entry.getValue() )
            {
                Properties props = getCurrentLabels( new BundleKey( entry.getKey(), bundleName, language ) );
                count += removeEmptyLabelsAndCount( props );
            }
        }
        return count;
    }

    /**
     * This mutates props. Keys whose pending change is null or empty count as untranslated.
     */
    private int removeEmptyLabelsAndCount( Properties props )
    {
        props.entrySet().removeIf( val -> StringFunctions.isEmpty( (String)val.getValue() ) );
        return props.size();
    }

    /**
     * Provides a list of all languages that are provided by all plugins. Please note that some languages might be
     * incomplete.
     * 
     * @param pluginId a plugin id that should be checked or null to check all plugins
     * @return the language ids
     */
    public @Nonnull Set<String> getSupportedLanguages( String pluginId )
    {
        // Only null selects all plugins here, whereas the counters also accept an empty id for
        // that.
        if( pluginId == null )
        {
            return getSupportedLanguages();
        }
        Set<String> result = new HashSet<>();
        Set<String> loadedPlugins = LoaderUtils.getLoadedBundles().get( pluginId );
        if( loadedPlugins == null )
        {
            return result;
        }
        for( String bundleName : loadedPlugins )
        {
            result.addAll( TranslationSearchIndex.getAvailableLanguages( pluginId, bundleName ) );
        }
        return result;
    }

    
    /**
     * Provides a list of all languages that are provided by this plugin. Please note that some languages might be
     * incomplete.
     * 
     * @param pluginId a plugin id that should be checked
     * @param bundleName a bundle name that should be checked
     * @return the language ids
     */
    public @Nonnull Set<String> getSupportedLanguages( String pluginId, String bundleName )
    {
        return new HashSet<>( TranslationSearchIndex.getAvailableLanguages( pluginId, bundleName ) );
    }

    /**
     * Provides a list of all languages that are provided by all plugins. Please note that some languages might be
     * incomplete.
     * 
     * @return the language ids
     */
    public @Nonnull Set<String> getSupportedLanguages()
    {
        Set<String> result = new HashSet<>();
        for( Entry<String, Set<String>> entry : LoaderUtils.getLoadedBundles().entrySet() )
        {
            for( String bundleName : entry.getValue() )
            {
                result.addAll( TranslationSearchIndex.getAvailableLanguages( entry.getKey(), bundleName ) );
            }
        }
        // This also adds languages that exist only in pending changes, which the per-plugin
        // overloads do not report.
        result.addAll( labelCache.entrySet().stream().map( val -> val.getKey().language ).collect( Collectors.toSet() ) );
        return result;
    }

    /**
     * Writes a list of translation changes to the translation files of the plugins, notifies the listeners
     * and clears the search index.
     * 
     * @param changes the new labels that need to be written to file.
     */
    public void writeLabels( @Nonnull final Map<TranslationKey, String> changes )
    {
        saveLabels( changes );
        // The index is cleared only after every plugin batch has been written.
        TranslationSearchIndex.clearInstance();
    }

    void saveLabels( @Nonnull final Map<TranslationKey, String> changes )
    {
        // The copy is consumed one plugin at a time. The caller's map is changed only by the
        // removals in saveNextPluginBatch.
        Map<TranslationKey, String> remaining = new HashMap<>( changes );
        TranslationSearchIndex.clearLabelCache( remaining );

        // Each pass removes one plugin's entries from the copy, so the loop ends once the copy is
        // empty.
        while( saveNextPluginBatch( remaining, changes ) )
            ;
    }

    /**
     * Saves only the changes of one plugin in one step.
     * @param changes labels to save from the map, only the first plugin id is taken, its elements are removed
     * @param originalChanges original labels to check if the value has been changed with {@link #updateWithoutNotification(TranslationKey, String, String)}
     * @return true, if the changes of a plugin were processed; false, if no changes were left
     */
    private boolean saveNextPluginBatch( Map<TranslationKey, String> changes, final Map<TranslationKey, String> originalChanges )
    {
        String pluginId = null;
        Set<Entry<TranslationKey, String>> changeset = null;
        for( Iterator<Entry<TranslationKey, String>> iter = changes.entrySet().iterator(); iter.hasNext(); )
        {
            Entry<TranslationKey, String> entry = iter.next();
            TranslationKey bundle = entry.getKey();
            // The first entry fixes the plugin for this pass. Entries of other plugins are skipped
            // and left in the map for the next pass.
            if( pluginId == null )
            {
                pluginId = bundle.pluginId;
                changeset = new HashSet<>();
            }
            else if( !pluginId.equals( bundle.pluginId ) )
            {
                continue;
            }
            changeset.add( entry );
            iter.remove();
        }

        if( pluginId != null )
        {
            try
            {
                TranslationZipStore zipStore = new TranslationZipStore(pluginId);
                // The write lock is keyed by the zip's absolute path, so load, modify and save on
                // one zip are serialised. The lock is released before the caches are cleared and
                // the listeners are notified.
                try (ServerLock writeLock = ThreadUtils.getWriteLock( zipStore.getFile().getAbsolutePath() )){
                    zipStore.loadZip();
                    for( Entry<TranslationKey, String> entry : changeset )
                    {
                        zipStore.setLabel( entry.getKey(), entry.getValue());
                    }
                    zipStore.save();
                }
                // remove from original list if it has been yet updated
                for( Entry<TranslationKey, String> entry : changeset )
                {
                    // An entry is removed only while it still maps to the saved value. A value
                    // replaced during the save therefore stays in the caller's map.
                    originalChanges.remove( entry.getKey(), entry.getValue() );
                }
                for( String bundleName : zipStore.getChangedBundles())
                {
                    TranslationSearchIndex.clearLanguageCache( pluginId, bundleName );
                }

                for( ResourceEventListener listener : listeners )
                {
                    listener.sendTranslationsProgress( pluginId );
                }
            }
            catch( IOException ex )
            {
                // The batch has already been taken out of the copy, so it is not retried. Its
                // entries stay in the caller's map, and returning true continues with the next
                // plugin.
                LOG.error( ex );
                for( ResourceEventListener listener : listeners )
                {
                    listener.sendError( StringFunctions.getUserFriendlyErrorMessage( ex ) );
                }
            }
            return true;
        }
        return false;
    }

    

    /**
     * Stores the changed label and notifies the listeners.
     * 
     * @param key the identifier of the translation
     * @param oldValue the current value of the translation
     * @param newValue the new value of the translation
     */
    public void update( TranslationKey key, String oldValue, String newValue )
    {
        // The cache and search index are updated before any listener hears of the change.
        updateWithoutNotification( key, oldValue, newValue );

        for( ResourceEventListener listener : listeners )
        {
            listener.updateTranslations( key, newValue );
        }
    }

    /**
     * Stores the changed label without notifying the listeners.
     * 
     * @param key the identifier of the translation
     * @param oldValue the current value of the translation
     * @param newValue the new value of the translation
     */
    public void updateWithoutNotification( TranslationKey key, String oldValue, String newValue )
    {
        // newValue may be null. applyCachedLabels reports it as "".
        this.labelCache.putUnsaved( key, newValue );

        TranslationSearchIndex.getInstance().getDataCache().update( key, oldValue, newValue );
    }


    /**
     * A listener added later receives only events that occur after it is added.
     */
    public void addListner( ResourceEventListener listener )
    {
        listeners.add( listener );
    }

}
