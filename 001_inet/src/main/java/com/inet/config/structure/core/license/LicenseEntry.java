/*
 * Turns one parsed license into the data shown on the license page: key, display name, error,
 * validity, expiry and a list of translated label/value detail rows. The main constructor consumes
 * the license attributes, removing those it handles specially and turning the rest into detail
 * rows. Entries made with the String constructor carry only a key and are not marked existing,
 * which convertToLicenseList uses to place them ahead of existing ones. The private no-argument
 * constructor serves JSON deserialization.
 */
package com.inet.config.structure.core.license;

import com.inet.annotations.JsonData;
import com.inet.config.LicenseInfo;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Entry for the license for the license page
 */
@JsonData
public class LicenseEntry
{

    /**
     * Raw license key text, taken from the "key" attribute or passed to the String constructor.
     */
    private String currentlicensekey;

    private String displayname;

    private String error;

    /**
     * Label/value rows: the expiry first when present, then the licensee, then the remaining
     * attributes in HashMap iteration order, which is unspecified.
     */
    private ArrayList<LocalizedKey> details = new ArrayList<>();

    private boolean active;

    /**
     * True only for entries built from a LicenseInfo, and false for entries built with the String
     * constructor.
     */
    private boolean existing;

    private boolean valid;

    /**
     * Expiry as epoch milliseconds at local midnight of the expiry date. It stays 0 when the
     * license has no "expires" attribute.
     */
    private long expires;

    private LicenseEntry()
    {
        // needed for json
    }

    /**
     * Create a new entry for adding new license
     *
     * @param initial the initial key, might be code
     */
    public LicenseEntry( String initial )
    {
        currentlicensekey = initial;
    }

    /**
     * Create a new instance of a particular license
     *
     * @param license the {@link LicenseInfo}
     * @param provider {@link CoreSystemStructureProvider}
     * @param settings {@link ConfigStructureSettings}
     * @param isAkive true if this is the active license
     */
    public LicenseEntry( LicenseInfo license, CoreSystemStructureProvider provider,
                         @Nonnull ConfigStructureSettings settings, boolean isAkive )
    {
        existing = true;
        this.active = isAkive;
        // Works on a copy, so removing handled attributes leaves the license's own map untouched.
        // Every attribute not removed here becomes at most one detail row in the loop below.
        Map<String, String> attributes = new HashMap<>( license.getAttributes() );
        currentlicensekey = attributes.remove( "key" );
        displayname = license.getDisplayName();
        attributes.remove( "displayname" );
        attributes.remove( "error" );
        this.error = license.getErrorMessage();
        valid = license.isValid();

        // Date.valueOf needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException
        // otherwise, which aborts construction.
        String expiresDate = attributes.remove( "expires" );
        if( expiresDate != null && displayname != null )
        {
            // The display name is treated as a MessageFormat pattern, with argument 0 set to the
            // expiry in the JVM default locale and style. The detail row below instead uses the
            // long style in the settings locale.
            String formatedDate = DateFormat.getDateInstance().format( Date.valueOf( expiresDate ) );
            displayname = MessageFormat.format( displayname, formatedDate );
        }

        if( expiresDate != null )
        {
            expires = Date.valueOf( expiresDate ).getTime();
            String expires = DateFormat.getDateInstance( DateFormat.LONG, settings.getLocale() ).format( new java.util.Date( this.expires ) );
            details.add( new LocalizedKey( provider.translate( settings, "license.info.expires" ), expires ) );
        }
        String licensee = attributes.remove( "licensee" );
        // The licensee row is added even when the attribute is missing, in which case its value is
        // null.
        details.add( new LocalizedKey( provider.translate( settings, "license.info.licensee" ), licensee ) );
        for( Map.Entry<String, String> entry : attributes.entrySet() )
        {
            String value = entry.getValue();
            // Listed keys fall through to break and get a translated label plus true/false
            // translation. The features key and unknown keys add their own row and continue, which
            // skips that step.
            switch( entry.getKey() )
            {
                case "trial":
                case "cloudhost":
                case "namedusers":
                case "server":
                case "rent":
                case "usercount":
                case "cpu":
                case "app":
                case "additional":
                case "watermark":
                case "gui":
                case "hwid":
                case "ip":
                case "fqdn":
                case "domain":
                case "email":
                case "commandline":
                case "version":
                case "clientcount":
                case "nodecount":
                case "api":
                    break;
                case "crplus":
                    // crplus is dropped unless the app attribute equals this exact name. The app
                    // attribute is still readable here because it was never removed from the map.
                    if( !"i-net Clear Reports".equals( attributes.get( "app" ) ) )
                    {
                        // do not show the crplus flag if not clear reports
                        continue;
                    }
                    break;
                case "features":
                    StringBuffer str = new StringBuffer();
                    // Each comma-separated name is shown as a registered feature's display name,
                    // else as the plugin's display name for that id, else capitalized. An
                    // unmatched "reporting" becomes "Reporting".
                    String[] instances = value.split( "," );
                    List<FeatureLicenseInformation> aviableFeatures = ServerPluginManager.getInstance().get(
                                                                                                             FeatureLicenseInformation.class );
                    for( String key : instances )
                    {
                        // The separator is written before the name is resolved, so a name that
                        // produces no text still leaves ", " behind.
                        if( str.length() > 0 )
                        {
                            str.append( ", " );
                        }
                        boolean found = false;
                        for( FeatureLicenseInformation featureLicenseInformation : aviableFeatures )
                        {
                            if( key.equals( featureLicenseInformation.getFeature() ) )
                            {
                                found = true;
                                str.append( featureLicenseInformation.getDisplayName() );
                                break;
                            }
                        }
                        if( !found )
                        {
                            ServerPluginDescription pd = ServerPluginManager.getInstance().getPluginDescription( key );
                            if( pd != null )
                            {
                                str.append( pd.getDisplayName( "id", ClientLocale.getThreadLocale() ) );
                            }
                            else if( !key.isEmpty() )
                            {
                                str.append( key.substring( 0, 1 ).toUpperCase() + key.substring( 1 ) );
                            }
                        }
                    }
                    details.add( new LocalizedKey( provider.translate( settings, "license.info.features" ), str.toString() ) );
                    continue;
                default:
                    // Unlisted attributes use the raw key as the label and keep the value
                    // unchanged.
                    details.add( new LocalizedKey( entry.getKey(), entry.getValue() ) );
                    continue;
            }
            // The match is case-insensitive after trimming, so " TRUE " becomes the
            // license.info.true translation. Other values pass through unchanged.
            if( "true".equalsIgnoreCase( value.trim() ) )
            {
                value = provider.translate( settings, "license.info.true" );
            }
            if( "false".equalsIgnoreCase( value.trim() ) )
            {
                value = provider.translate( settings, "license.info.false" );
            }
            details.add( new LocalizedKey( provider.translate( settings, "license.info." + entry.getKey() ), value ) );
        }
    }

    /**
     * The current licenses key
     *
     * @return the key
     */
    public String getLicenseKey()
    {
        return currentlicensekey;
    }

    /**
     * The list of details of the license
     *
     * @return the details
     */
    public List<LocalizedKey> getDetails()
    {
        return details;
    }

    /**
     * @return if it is an existing or an license used to add
     */
    boolean isExisting()
    {
        // Package-private, and read by convertToLicenseList to place new keys ahead of existing
        // ones.
        return existing;
    }

    /**
     * @return true if it is active
     */
    public boolean isActive()
    {
        return active;
    }

    /**
     * @return the error if there is one
     */
    public String getError()
    {
        return error;
    }

    /**
     * @return the licenses display name
     */
    public String getDisplayName()
    {
        return displayname;
    }

}
