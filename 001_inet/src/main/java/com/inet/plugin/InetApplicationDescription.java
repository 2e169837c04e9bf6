/*
 * Describes the server framework as an application when no product supplies its own description.
 * Name and version are read at runtime from the PluginInfo annotation on InetcoreServerPlugin, so
 * they follow that annotation. The license choice matches the "app" attribute against that name.
 * Support and trial addresses come from WellKnownWebsites constants, and the remote GUI
 * information is built once on first request.
 */
package com.inet.plugin;

import com.inet.config.LicenseInfo;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.plugin.website.WellKnownWebsites;
import com.inet.shared.utils.Version;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The description of the server framework itself, used if no product plugin registers an
 * {@link ApplicationDescription}.
 */
public class InetApplicationDescription extends ApplicationDescription
{
    /**
     * Created lazily by getRemoteGuiInformation and then kept.
     */
    private RemoteGuiInformation remoteGuiInformation;

    /**
     * The name is the id of the core plugin.
     */
    @Override
    public @Nonnull String getApplicationName()
    {
        // Works because PluginInfo is kept at runtime; the id string is returned unchanged.
        return InetcoreServerPlugin.class.getAnnotation( PluginInfo.class ).id();
    }

    /**
     * The version is the version of the core plugin.
     */
    @Override
    public @Nonnull Version getVersion()
    {
        return new Version( InetcoreServerPlugin.class.getAnnotation( PluginInfo.class ).version() );
    }

    /**
     * One job per processor.
     */
    @Override
    public int getDefaultNumberOfJobs()
    {
        // E.g. a machine reporting 8 processors gives 8 jobs.
        return Runtime.getRuntime().availableProcessors();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nonnull String getDefaultSupportAddress()
    {
        return WellKnownWebsites.FAQ_DISCOURSE_BASE_URL;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public @Nullable String getTrialLicenseBrowserURL()
    {
        return WellKnownWebsites.LICENSE_TOOL_BASE_URL;
    }

    /**
     * The framework has no parameters of its own.
     */
    @Override
    public void appendTrialLicenseParameters( @Nonnull StringBuilder url, @Nonnull ConfigStructureSettings settings )
    {
        // no additional parameters
    }

    /**
     * The license whose "app" attribute is the name of this application.
     */
    @Override
    public @Nullable LicenseInfo getActiveLicenseInfo( @Nonnull List<LicenseInfo> licenses )
    {
        // The first license in list order wins; an empty list gives null.
        String name = getApplicationName();
        for( LicenseInfo license : licenses )
        {
            // Case does not matter, and a license without an "app" attribute gives null here,
            // which never matches.
            if( name.equalsIgnoreCase( license.getAttributes().get( "app" ) ) )
            {
                return license;
            }
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized @Nonnull RemoteGuiInformation getRemoteGuiInformation()
    {
        // The method is synchronized, so concurrent first callers all get the same instance.
        if( remoteGuiInformation == null )
        {
            remoteGuiInformation = new RemoteGuiInformation( null );
        }
        return remoteGuiInformation;
    }
}
