/*
 * Stand-in for the OAuth login host (plugin "oauth2"), which is not part of this tree. It registers the login types
 * and the settings page of its logins.
 */
package com.inet.authentication.oauth2;

import com.inet.authentication.oauth2.api.OAuthServerDescription;
import com.inet.authentication.oauth2.internal.AppleServerDescription;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.error.ErrorCode;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The plugin of the OAuth logins.
 */
@PluginInfo( id = "oauth2", version = "24.4.239", group = "system", packages = "com.inet.authentication.oauth2.api" )
public class OAuthServerPlugin implements ServerPlugin
{
    /**
     * The settings page of the logins. It is a part of this plugin that is built in its own module (005_structure)
     * against this one, so it is loaded by name.
     */
    private static final String STRUCTURE_PROVIDER = "com.inet.authentication.oauth2.structure.OAuthStructureProvider";

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        spm.register( OAuthServerDescription.class, new OAuthServerDescription( "azure", true ) );
        spm.register( OAuthServerDescription.class, new OAuthServerDescription( "google", true ) );
        spm.register( OAuthServerDescription.class, new OAuthServerDescription( "adfs", false ) );
        spm.register( OAuthServerDescription.class, new OAuthServerDescription( "openid", false ) );
        spm.register( OAuthServerDescription.class, new AppleServerDescription() );
        try
        {
            Class<?> page = Class.forName( STRUCTURE_PROVIDER, true, getClass().getClassLoader() );
            spm.register( ConfigStructureProvider.class, (ConfigStructureProvider)page.getField( "INSTANCE" ).get( null ) );
        }
        catch( ReflectiveOperationException ex )
        {
            ErrorCode.throwAny( ex );
        }
    }

    @Override
    public void init( ServerPluginManager spm )
    {
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void restart()
    {
    }
}
