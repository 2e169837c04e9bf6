package com.inet.plugin.help;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Superclass for all classes that provide additional help pages for a context sensitive help.
 * The provider makes it possible to add mini HelpSets at runtime from running plugins.
 */
public interface HelpProvider extends Comparable<HelpProvider>
{

    /**
     * The current selected value for the advanced help mode on client side
     */
    public enum ConfigMode
    {
        /**
         * If there is no current user account
         */
        NoConfig,
        /**
         * The normal mode
         */
        Normal,
        /**
         * The advanced mode with all features
         */
        Advanced;

        /**
         * Get the mode of the current user
         * 
         * @return the mode
         */
        public static ConfigMode getCurrent()
        {
            // Callers compare ordinals, so the constants must stay ordered NoConfig, Normal,
            // Advanced. Without a user account the mode is NoConfig.
            UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
            if( userAccount == null )
            {
                return NoConfig;
            }
            // The view config is stored on the user as a JSON string. A missing value means
            // Normal.
            String userConfig = userAccount.getValue( UsersAndGroups.USERFIELD_CONFIG_VIEWCONFIG );
            if( userConfig == null )
            {
                return Normal;
            }
            // Parsed again on every call with nothing cached. Only the advanced flag of the
            // decoded object decides the mode.
            ConfigViewConfig viewConfig = new Json().fromJson( userConfig, ConfigViewConfig.class, new HashMap<>() );
            return viewConfig.isAdvanced() ? Advanced : Normal;
        }
    }

    /**
     * Method that determines the URL of the helpset containing the information for the context
     * sensitive help. Note, that not all languages are supported with every helpset. The
     * {@link HelpLocalizer} is responsible to get the best available language.
     *
     * @return the url of the helpset
     */
    @Nullable
    URL getHelpSet();

    /**
     * If the provider is a class from a package it may have no URL but different method to get the
     * helpset as resource.
     *
     * @return the path of the helpset
     */
    @Nonnull
    String getHelpSetPath();

    /**
     * Returns the package, from which the helppages should be loaded.
     *
     * @return package path
     */
    @Nonnull
    String getHelpPackage();

    /**
     * Method determining the priority of the provider for sorting in Table Of Contents .
     *
     * @return the priority of the provider.
     */
    int getPriority();

    /**
     * Whether this Help Page should be visible to the currently logged in User.
     * 
     * @param page the page
     * @return boolean
     */
    boolean isVisible( @Nonnull HelpPage page );

}
