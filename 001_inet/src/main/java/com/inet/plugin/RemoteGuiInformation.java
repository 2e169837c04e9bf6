package com.inet.plugin;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.config.ModulePriority;
import com.inet.config.RecoveryConfigValue;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.net.URL;

/**
 * Superclass for the remote web gui information
 */
public class RemoteGuiInformation
{

    /**
     * The product name
     */
    public static final RecoveryConfigValue<String> PRODUCT_NAME = new RecoveryConfigValue<String>( ConfigKey.PRODUCT_NAME )
    {
        // Fallback so the product name is never empty: a null or empty value for this key is
        // replaced by the application name before it is stored.
        @Override
        protected void setValue( String strValue ) throws IllegalArgumentException
        {
            if( StringFunctions.isEmpty( strValue ) )
            {
                strValue = ApplicationDescription.get().getApplicationName();
            }
            super.setValue( strValue );
        }
    };

    private ModulePriority modulePriority;

    private String title;

    /**
     * Default main color as a hex RGB string. setMainColor stores any string unchecked.
     */
    private String mainColor = "#406BBC";

    private URL logoURL;

    private URL authenticationIconURL;

    private URL faviconURL;

    private URL favIcnsURL;

    private Font defaultHtmlEditorFont;

    /**
     * Construct a new remote gui information with module priority
     * 
     * @param modulePriority the priority
     */
    public RemoteGuiInformation( ModulePriority modulePriority )
    {
        this.modulePriority = modulePriority;
        // The title is read once here. Later changes to PRODUCT_NAME do not reach an existing
        // instance.
        this.title = PRODUCT_NAME.get();
    }

    /**
     * @return the modulePriority
     */
    public ModulePriority getModulePriority()
    {
        return modulePriority;
    }

    /**
     * Get the title of the application. Usually the product name; in recovery mode it is prefixed
     * with the display name of the current user.
     * 
     * @return the title
     */
    public String getTitle()
    {
        // Only recovery mode adds the user prefix. Without a current user the plain title is
        // returned even in recovery mode.
        if( ConfigurationManager.isRecoveryMode() )
        {
            UserAccount current = UserManager.getInstance().getCurrentUserAccount();
            if( current != null )
            {
                // Non-breaking spaces around the dash keep the user name and title from wrapping
                // apart, e.g. display name "Admin" gives "Admin - <title>".
                return current.getDisplayName() + "\u00A0 - \u00A0" + title;
            }
        }
        return title;
    }

    /**
     * Get the title of the product
     * 
     * @return the title
     */
    public String getProductTitle()
    {
        return title;
    }

    /**
     * Set the logo for the gui
     * 
     * @param logoURL the URL to a gif, jpg, png, or svg image containing the logo
     */
    public void setLogoURL( URL logoURL )
    {
        this.logoURL = logoURL;
    }

    /**
     * Get the logo for the gui
     * 
     * @return the URL to a gif, jpg, png, or svg image containing the logo
     */
    public URL getLogoURL()
    {
        return logoURL;
    }

    /**
     * Set the favicon for the gui as ico format.
     * 
     * @param favicon the URL to an ico image containing the logo
     */
    public void setFaviconURL( URL favicon )
    {
        this.faviconURL = favicon;
    }

    /**
     * Set the favicon for the gui as icns format.
     * 
     * @param favIcnsURL the URL to an icns image containing the logo
     */
    public void setFavIcnsURL( URL favIcnsURL )
    {
        this.favIcnsURL = favIcnsURL;
    }

    /**
     * Get the favicon for the gui as ico format.
     * 
     * @return the URL to an ico image containing the logo
     */
    public URL getFaviconURL()
    {
        // The no-arg form never returns the icns variant.
        return getFaviconURL( false );
    }

    /**
     * Get the favicon for the gui, the icns variant if requested and available
     * 
     * @param isMacOSTraditional whether the icns format is requested
     * @return the URL to an image containing the logo
     */
    public URL getFaviconURL( boolean isMacOSTraditional )
    {
        // The icns URL is used only when it is requested and has been set. Otherwise the ico URL
        // is returned, which may itself be null.
        return isMacOSTraditional && favIcnsURL != null ? favIcnsURL : faviconURL;
    }

    /**
     * Set the icon for the gui
     * 
     * @param authenticationUrl set the icon shown on the authentication page
     */
    public void setAuthenticationIconURL( URL authenticationUrl )
    {
        this.authenticationIconURL = authenticationUrl;
    }

    /**
     * Get the icon for the gui
     * 
     * @return the URL to a gif, jpg, png, or svg image containing the logo
     */
    public URL getAuthenticationIconURL()
    {
        return authenticationIconURL;
    }

    /**
     * Set the default font for the html editor
     * 
     * @param defaultHtmlEditorFont the font
     */
    public void setDefaultHtmlEditorFont( Font defaultHtmlEditorFont )
    {
        this.defaultHtmlEditorFont = defaultHtmlEditorFont;
    }

    /**
     * @return the font to use for the html editor
     */
    public Font getDefaultHtmlEditorFont()
    {
        return defaultHtmlEditorFont;
    }

    /**
     * @param mainColor set main color like #F88725
     */
    public void setMainColor( String mainColor )
    {
        this.mainColor = mainColor;
    }

    /**
     * @return the main color like #F88725
     */
    public String getMainColor()
    {
        return mainColor;
    }
}
