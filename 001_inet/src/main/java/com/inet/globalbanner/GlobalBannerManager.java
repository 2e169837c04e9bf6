/*
 * Keeps the registered global banners by extension name in a singleton for the whole process and
 * passes each change on to the DynamicExtensionManager, so at most one banner per name is
 * registered there.
 */
package com.inet.globalbanner;

import com.inet.plugin.DynamicExtensionManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Registers and removes the global banners. The banners are dynamic extensions of the type {@link GlobalBanner}.
 */
public class GlobalBannerManager
{
    private static final GlobalBannerManager INSTANCE = new GlobalBannerManager();

    private final Map<String, GlobalBanner>  banners  = new ConcurrentHashMap<>();

    /**
     * @return the only instance
     */
    public static @Nonnull GlobalBannerManager getInstance()
    {
        return INSTANCE;
    }

    /**
     * Show a banner. A banner with the same name is replaced.
     * 
     * @param banner the banner
     */
    public void registerGlobalBanner( @Nonnull GlobalBanner banner )
    {
        // Removing the old banner first also unregisters it from the DynamicExtensionManager;
        // without this step both the old and the new banner would stay registered there.
        unregisterGlobalBanner( banner.getExtensionName() );
        banners.put( banner.getExtensionName(), banner );
        DynamicExtensionManager.getInstance().register( GlobalBanner.class, banner );
    }

    /**
     * Remove a banner.
     * 
     * @param name the name of the banner
     */
    public void unregisterGlobalBanner( @Nonnull String name )
    {
        GlobalBanner banner = banners.remove( name );
        // An unknown name does nothing.
        if( banner != null )
        {
            DynamicExtensionManager.getInstance().unregister( GlobalBanner.class, banner );
        }
    }
}
