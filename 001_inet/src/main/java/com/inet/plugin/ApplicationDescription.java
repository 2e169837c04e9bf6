/*
 * Declares what a product tells the server about itself: name, version, default job count, support
 * address, trial license handling, license choice and web GUI data. The static get() decides which
 * description applies. In the INIT and RESET states of the plugin manager it asks the manager for
 * the single registered instance. In every other state it returns an InetApplicationDescription
 * that is built on first use and then reused.
 */
package com.inet.plugin;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.shared.utils.Version;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Describes the application that runs on the server: its name, version, licensing and web GUI. A product plugin
 * registers one as extension; without one, the framework's own {@link InetApplicationDescription} is used.
 */
public abstract class ApplicationDescription
{
    /**
     * Created on the first call to get() outside INIT and RESET and kept from then on; it is read
     * and written only under the class lock.
     */
    private static ApplicationDescription fallback;

    /**
     * Get the description of the current application.
     * 
     * @return the registered description, or the framework's own before the plugin manager is initialized
     */
    public static @Nonnull ApplicationDescription get()
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        ServerPluginManagerState state = spm.getState();
        // Only these two states take the registered description; every other state falls through
        // to the fallback below.
        if( state == ServerPluginManagerState.INIT || state == ServerPluginManagerState.RESET )
        {
            return spm.getSingleInstance( ApplicationDescription.class );
        }
        // The class lock makes concurrent first callers share one fallback instance instead of
        // each building its own.
        synchronized( ApplicationDescription.class )
        {
            if( fallback == null )
            {
                fallback = new InetApplicationDescription();
            }
            return fallback;
        }
    }

    /**
     * @return the name of the application
     */
    public abstract @Nonnull String getApplicationName();

    /**
     * @return the version of the application
     */
    public abstract @Nonnull Version getVersion();

    /**
     * @return the number of jobs that run at the same time if nothing is configured
     */
    public abstract int getDefaultNumberOfJobs();

    /**
     * @return the address where the users get support
     */
    public abstract @Nonnull String getDefaultSupportAddress();

    /**
     * @return the address of a web page to request a trial license, or null if there is none
     */
    public abstract @Nullable String getTrialLicenseBrowserURL();

    /**
     * Add the application specific parameters to the request of a trial license.
     * 
     * @param url the request URL with query parameters
     * @param settings the settings of the request
     */
    public abstract void appendTrialLicenseParameters( @Nonnull StringBuilder url, @Nonnull ConfigStructureSettings settings );

    /**
     * Select the license of the application from the license keys that name an application.
     * 
     * @param licenses the licenses with an "app" attribute
     * @return the license or null to take the first one
     */
    public abstract @Nullable LicenseInfo getActiveLicenseInfo( @Nonnull List<LicenseInfo> licenses );

    /**
     * @return the information for the web GUI
     */
    public abstract @Nonnull RemoteGuiInformation getRemoteGuiInformation();
}
