package com.inet.plugin.help;

import com.inet.config.ConfigurationManager;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.permissions.Permission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A {@link HelpProvider} which considers the selected {@link ConfigMode Config Mode} for visibility
 * purposes.
 */
public abstract class ConfigHelpProvider extends HelpProviderImpl
{
    /**
     * Shared by all instances and built once, on the first isVisible call. advancedHelpKeys also
     * serves as the "initialized" marker.
     */
    private static Set<String> advancedHelpKeys = null;

    private static Set<String> normalHelpKeys = null;

    /**
     * Create a new instance with given file
     * 
     * @param helpSetName name/path of the helpset file to load with respect to the helppackage. If
     *            '*' is in the path, the @{link HelpLocalizer} translates the name to the current language.
     * @param priority of the provider, see constants in {@link ModulePriority}
     * @param requiredPermission optional set of permissions that the user needs to see this
     *            helppage. If no permission is set it is visible to every user. Be aware that in
     *            this case ALL permission must be fulfilled by a user to see the page.
     * @see HelpLocalizer
     * @throws IllegalArgumentException if the helpset can not be found.
     */
    public ConfigHelpProvider( @Nonnull String helpSetName, int priority, Permission... requiredPermission )
    {
        super( helpSetName, priority, requiredPermission );
    }

    /**
     * Create a new instance with given file
     * 
     * @param helpSetName name/path of the helpset file to load with respect to the helppackage. If
     *            '*' is in the path, the @{link HelpLocalizer} translates the name to the current language.
     * @param priority of the provider, see constants in {@link ModulePriority}
     * @param allPermissionsNeeded {@code true} the user must have all permissions from the array so that he can see this
     *            helppage, {@code false} that the user needs one of the permissions from the array to see this
     *            helppage. If no permission is set it is visible to every user.
     * @param requiredPermission optional set of permissions that the user needs to see this
     *            helppage. If no permission is set it is visible to every user. Be aware that in
     *            this case ALL permission must be fulfilled by a user to see the page.
     * @see HelpLocalizer
     * @throws IllegalArgumentException if the helpset can not be found.
     */
    public ConfigHelpProvider( @Nonnull String helpSetName, int priority, boolean allPermissionsNeeded, Permission... requiredPermission )
    {
        super( helpSetName, priority, allPermissionsNeeded, requiredPermission );
    }

    /**
     * Create a new instance with given file
     *
     * @param helpPackage the package from where the help files are loaded
     * @param helpSetFileName name of the helpset file to load with respect to the helppackage. If
     *            '*' is in the name it is substituted by the {@link HelpLocalizer} to the current
     *            language.
     * @param priority of the provider
     * @param requiredPermission optional set of permissions that the user needs to see this
     *            helppage. If no permission is set it is visible to every user. Be aware that in
     *            this case ALL permission must be fulfilled by a user to see the page.
     * @see HelpLocalizer
     * @deprecated Use {@link #ConfigHelpProvider(String, int, Permission...)} instead.
     * @throws IllegalArgumentException if the helpset can not be found.
     */
    @Deprecated
    public ConfigHelpProvider( @Nonnull String helpPackage, String helpSetFileName, int priority, Permission requiredPermission )
    {
        super( helpPackage, helpSetFileName, priority, new Permission[]{ requiredPermission } );
    }

    /**
     * Checks whether the given Help Page should be visible to the current user or not.<br>
     * This includes checking the required Permissions to see it as well as whether the key of one
     * of its ancestors or descendants is whitelisted within the currently selected
     * {@link ConfigMode}<br>
     * <br>
     * {@inheritDoc}
     */
    @Override
    public boolean isVisible( @Nonnull HelpPage page )
    {
        // The superclass permission check comes first, and a page it rejects is never shown
        // because of config mode.
        if( !super.isVisible( page ) )
        {
            return false;
        }

        // Double-checked under the HelpProviderImpl class lock so that only one thread builds the
        // key sets.
        if( advancedHelpKeys == null )
        {
            // simple caching capability
            synchronized( HelpProviderImpl.class )
            {
                if( advancedHelpKeys == null )
                {
                    initHelpKeySets();
                }
            }
        }

        ConfigMode currentConfigMode = ConfigMode.getCurrent();
        // Help center mode shows every permitted page. Otherwise a page is shown when it, an
        // ancestor or any descendant has a key visible in the current mode.
        return ConfigurationManager.isHelpCenterMode()
            || isAncestorVisible( page, currentConfigMode )
            || hasVisibleDescendant( page, currentConfigMode );
    }

    /**
     * Checks whether the given Help Page's ancestor is whitelisted with the current
     * {@link ConfigMode}.
     */
    private boolean isAncestorVisible( HelpPage page, ConfigMode currentConfigMode )
    {
        // Walks from the page itself up to the root, so the page's own key is checked first.
        while( page != null )
        {
            if( isKeyVisible( page.getKey(), currentConfigMode ) )
            {
                return true;
            }
            page = page.getParentPage();
        }
        return false;
    }

    /**
     * Checks whether the given Help Page's descendants are whitelisted with the current
     * {@link ConfigMode}
     */
    private boolean hasVisibleDescendant( HelpPage page, ConfigMode currentConfigMode )
    {
        // Depth-first search that stops at the first visible key. A page without children yields
        // false.
        for( HelpPage childPage : page.getChildPages() )
        {
            if( isKeyVisible( childPage.getKey(), currentConfigMode ) )
            {
                return true;
            }
            else if( hasVisibleDescendant( childPage, currentConfigMode ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether in the current {@link ConfigMode} - specified via {@link ConfigViewConfig} for the
     * current user this key is part of the "normal" structure, the advanced structure, or not in
     * either.
     * 
     * @param key key to be checked
     * @param currentConfigMode al most advanced ConfigMode that should still show the given key
     * @return true in case the view config key should make the Help Page visible
     */
    private boolean isKeyVisible( String key, ConfigMode currentConfigMode )
    {
        // Relies on the declaration order NoConfig < Normal < Advanced. Advanced-only keys need
        // Advanced, normal keys need Normal or higher, and NoConfig matches neither.
        if( advancedHelpKeys.contains( key ) && currentConfigMode.ordinal() >= ConfigMode.Advanced.ordinal() )
        {
            return true;
        }
        else if( normalHelpKeys.contains( key ) && currentConfigMode.ordinal() >= ConfigMode.Normal.ordinal() )
        {
            return true;
        }
        return false;
    }

    /**
     * Initializes advancedHelpKeysSet, which contains help keys not in the normal set
     */
    private void initHelpKeySets()
    {
        // One provider serves both structures, so the structure provider list is built only once.
        CachedStructureProvider provider = new CachedStructureProvider();
        Set<String> tmpAdvancedHelpKeys = collectHelpKeys( new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.getDefault(),
                                                                                true, null, provider ) );
        Set<String> normalHelpKeys = collectHelpKeys( new ConfigStructure( ConfigurationManager.getInstance().getCurrent(), Locale.getDefault(), false, null,
                                                                           provider ) );

        // The advanced set keeps only keys absent from the normal one, so no key is in both sets.
        tmpAdvancedHelpKeys.removeAll( normalHelpKeys );

        // normalHelpKeys must be assigned before advancedHelpKeys, because isVisible treats a
        // non-null advancedHelpKeys as a finished initialization.
        ConfigHelpProvider.normalHelpKeys = normalHelpKeys;
        ConfigHelpProvider.advancedHelpKeys = tmpAdvancedHelpKeys;
    }

    /**
     * Collects the help keys of all categories of the given structure.
     * 
     * @param configStructure config structure to collect the help keys from
     * @return the set of help keys
     */
    private @Nonnull Set<String> collectHelpKeys( ConfigStructure configStructure )
    {
        // A help key used by several categories is collected once.
        Set<String> keySet = new HashSet<>();
        for( ConfigGroup group : configStructure.getGroups() )
        {
            for( ConfigCategory category : configStructure.getCategories( group.getKey() ) )
            {
                keySet.add( category.getHelpKey() );
            }
        }
        return keySet;
    }

    /**
     * Keeps the list of all structure providers in a static field shared by every instance, so it
     * is built at most once.
     */
    static class CachedStructureProvider extends DefaultConfigurationProvider
    {

        private static List<ConfigStructureProvider> structureProviders2;

        /** {@inheritDoc} */
        @Override
        public List<ConfigStructureProvider> getStructureProviders()
        {
            // Reads the field once into a local. The lock on ConfigStructure.class is taken only
            // while the field is still null.
            List<ConfigStructureProvider> res = structureProviders2;
            if( res == null )
            {
                synchronized( ConfigStructure.class )
                {
                    if( structureProviders2 == null )
                    {
                        // Keeps a copy of the list, not the list returned by
                        // getAllStructureProviders.
                        res = new ArrayList<>( DefaultConfigurationProvider.getAllStructureProviders() );
                        structureProviders2 = res;
                    }
                    else
                    {
                        res = structureProviders2;
                    }
                }
            }
            return res;
        }

    }

}
