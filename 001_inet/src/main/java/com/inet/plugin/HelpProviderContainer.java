/*
 * Collects help providers during the help registration phase, filtered by the set of plugin ids
 * fixed at construction. The constructor seeds a private list, each add call appends to it only
 * when every required id is in that set, and getList hands back that same list for the caller to
 * read after registration.
 */
package com.inet.plugin;

import com.inet.plugin.help.HelpProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Collects the help providers of the plugins in the help registration phase.
 * 
 * @see ServerPlugin#registerHelp(HelpProviderContainer)
 */
public class HelpProviderContainer
{
    /**
     * Ids checked by add; the set is kept as given, not copied.
     */
    private final Set<String>        pluginIds;

    private final List<HelpProvider> list;

    /**
     * Create a new container.
     * 
     * @param pluginIds the ids of the plugins whose help is available
     * @param providers the providers that are already registered or null
     */
    public HelpProviderContainer( Set<String> pluginIds, List<HelpProvider> providers )
    {
        this.pluginIds = pluginIds;
        // The given providers are copied into a new list, so adding later never changes the
        // caller's list; null starts an empty list.
        this.list = providers != null ? new ArrayList<>( providers ) : new ArrayList<>();
    }

    /**
     * Add a help provider. It is added only if all the required plugins are available.
     * 
     * @param provider the provider
     * @param requiredIds the ids of the plugins that the help describes
     */
    public void add( HelpProvider provider, String[] requiredIds )
    {
        // An empty array adds the provider without any check; a null array throws
        // NullPointerException.
        for( String id : requiredIds )
        {
            if( !pluginIds.contains( id ) )
            {
                // One missing id is enough to drop the provider, e.g. required {"a","b"} with only
                // "a" loaded adds nothing.
                return;
            }
        }
        // Duplicates are not checked, so the same provider added twice appears twice.
        list.add( provider );
    }

    /**
     * @return the list of the help providers
     */
    public List<HelpProvider> getList()
    {
        // The live internal list, not a copy.
        return list;
    }
}
