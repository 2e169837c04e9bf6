/*
 * Presents the stored license key string as an editable list of license entries, and turns the
 * edited list back into the stored form. The constructors call getLicenseList and addLicensesTo,
 * which parse the configured key and build one LicenseEntry per parsed license, marking which ones
 * count as active. convertToLicenseList works the other way: it reads a JSON array of LicenseEntry
 * objects, drops '#' comment text from each key and joins the keys with commas. getRowAction
 * supplies the add and import actions, plus a trial action while the current license is not valid.
 */
package com.inet.config.structure.core.license;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.LicenseInfo;
import com.inet.config.LicenseInfoHolder;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.FeatureLicenseInformation;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * ConfigProperty to configure licenses
 */
@JsonData
public class LicenseConfigProperty extends ItemListConfigProperty
{

    /**
     * ConfigAction ID to exchange the whole license
     */
    public static final String ACTION_IMPORT_LICENSE = "import.license.action";

    /**
     * ConfigAction ID for adding a license
     */
    public static final String ACTION_ADD_LICENSE = "license.add";

    /**
     * ConfigAction ID for adding a trial license
     */
    public static final String ACTION_TRIAL_LICENSE = "action.generateTrial";

    /**
     * Create a new instance
     *
     * @param settings {@link ConfigStructureSettings}
     */
    public LicenseConfigProperty( ConfigStructureSettings settings )
    {
        // The default sort id is 100. The row actions depend on whether the current license is
        // valid, as decided in getRowAction.
        this( 100, settings, getRowAction( settings ) );
    }

    /**
     * Create a new instance
     *
     * @param sortID the sort id
     * @param settings {@link ConfigStructureSettings}
     * @param rowActions the row actions
     */
    public LicenseConfigProperty( int sortID, ConfigStructureSettings settings, ConfigRowAction[] rowActions )
    {
        // The property key is the license config key and the item type is that key prefixed with
        // "ItemList". The items are the licenses parsed at construction time, and the heading
        // comes from the "license.actions" translation.
        super( sortID, ConfigKey.LICENSEKEY.getKey(), "ItemList" + ConfigKey.LICENSEKEY.getKey(),
               getLicenseList( settings ),
               CoreSystemStructureProvider.INSTANCE.translate( settings, "license.actions" ), rowActions );
    }

    /**
     * Add the licenses to the list
     *
     * @param licenses the list to add to
     * @param licenseString the licenses as string
     * @param settings {@link ConfigStructureSettings}
     */
    public static void addLicensesTo( List<LicenseEntry> licenses, String licenseString,
                                      ConfigStructureSettings settings )
    {
        ConfigKeyParser configKeyParser = new ConfigKeyParser();
        // The holder exposes all parsed licenses, the current one, and a map of feature licenses
        // whose keys are compared below with FeatureLicenseInformation.getFeature().
        final LicenseInfoHolder licenseInfoHolder = configKeyParser.getLicenseInfo( licenseString );
        LicenseInfo current = licenseInfoHolder.getCurrent();
        Map<String, LicenseInfo> features = licenseInfoHolder.getAllFeatures();
        // Feature descriptions from every registered plugin. They are used here only to decide
        // whether a feature license counts as active.
        List<FeatureLicenseInformation> allFeatures = ServerPluginManager.getInstance().get(
                                                                                            FeatureLicenseInformation.class );
        for( LicenseInfo license : licenseInfoHolder.getAll() )
        {
            // A valid license that is neither the current one nor a value in the features map
            // keeps this false.
            boolean active = false;
            if( !license.isValid() )
            {
                active = false;
            }
            else if( license == current )
            {
                active = true;
            }
            else if( features.containsValue( license ) )
            {
                // The result depends only on whether any registered feature name is a key of the
                // map, not on which key maps to this license, so every feature license in the
                // holder gets the same flag.
                active = false;
                for( FeatureLicenseInformation featureLicenseInformation : allFeatures )
                {
                    if( features.containsKey( featureLicenseInformation.getFeature() ) )
                    {
                        active = true;
                        break;
                    }
                }
            }
            // Entries follow the order of getAll(), and the provider singleton supplies the
            // translations for each entry's details.
            licenses.add( new LicenseEntry( license, CoreSystemStructureProvider.INSTANCE, settings, active ) );
        }
    }

    /**
     * Get a license list comma separated, as it is saved in the configuration
     * 
     * @param value the licenses value
     * @return the licenses as string seperated by ","
     */
    public static String convertToLicenseList( String value )
    {
        // Null or empty input yields an empty string, which is also the result when no entry has a
        // usable key.
        if( value != null && value.length() > 0 )
        {
            // Parses the value as a JSON array of LicenseEntry objects.
            @SuppressWarnings( "unchecked" )
            ArrayList<LicenseEntry> licenseEntries = (ArrayList<LicenseEntry>)new Json().fromJson( value,
                                                                                                  new JsonParameterizedType(
                                                                                                                             ArrayList.class,
                                                                                                                             LicenseEntry.class ) );
            ArrayList<String> result = new ArrayList<>();
            // New keys are inserted ahead of all existing ones while keeping their own order. For
            // example, entries [old A, new B, new C, old D] build [A], then [B,A], then [B,C,A],
            // then [B,C,A,D], giving "B,C,A,D".
            int insertionPoint = 0;
            for( LicenseEntry licenseEntry : licenseEntries )
            {
                String lic = licenseEntry.getLicenseKey();
                // Entries with a null or empty key are skipped entirely.
                if( lic != null && !lic.isEmpty() )
                {
                    while( true )
                    {
                        // strip comment lines starting with '#'
                        int start = lic.indexOf( '#' );
                        if( start >= 0 )
                        {
                            // Removes text from the '#' through the next line break inclusive, or
                            // to the end when no break follows (indexOf gives -1, plus 1 gives 0).
                            // For "# note\nKEY", start is 0 and end is 7, leaving "KEY". The loop
                            // repeats until no '#' remains.
                            int end = lic.indexOf( '\n', start ) + 1;
                            if( end <= 0 )
                            {
                                end = lic.length();
                            }
                            lic = lic.substring( 0, start ) + lic.substring( end );
                        }
                        else
                        {
                            // A key is added only once all comment text is gone. Text that
                            // stripping leaves empty is still added.
                            if( licenseEntry.isExisting() )
                            {
                                result.add( lic );
                            }
                            else
                            {
                                result.add( insertionPoint++, lic );
                            }
                            break;
                        }
                    }
                }
            }
            // Joins the cleaned keys with commas, the form the configuration stores.
            return String.join( ",", result );
        }
        else
        {
            return "";
        }
    }

    /**
     * Get the current list of licenses
     *
     * @param settings {@link ConfigStructureSettings}
     * @return the list of {@link LicenseEntry}
     */
    @Nonnull
    public static List<LicenseEntry> getLicenseList( @Nonnull ConfigStructureSettings settings )
    {
        // Builds a fresh list on each call from the license key currently held in settings.
        List<LicenseEntry> licenseList = new ArrayList<>();
        addLicensesTo( licenseList, settings.getLicenseKey(), settings );
        return licenseList;
    }

    /**
     * Get the row actions
     */
    protected static ConfigRowAction[] getRowAction( ConfigStructureSettings settings )
    {
        // The add action opens a category with one group holding a single multi-line text
        // property, "currentlicensekey", which has the same name as the LicenseEntry field for the
        // key.
        ConfigAction air = new ConfigAction(
                                             ACTION_ADD_LICENSE,
                                             CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                             ACTION_ADD_LICENSE ) );
        ConfigAction daction = new ConfigAction(
                                                 ACTION_IMPORT_LICENSE,
                                                 CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                                 "license.import" ) );
        ConfigCategory catg = new ConfigCategory( 0, ACTION_ADD_LICENSE,
                                                  CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                                  ACTION_ADD_LICENSE ),
                                                  "system-license" );
        List<ConfigPropertyGroup> groups = new ArrayList<>();
        groups.add( new ConfigPropertyGroup( 0, "license.add.group" ) );
        Map<String, List<ConfigProperty>> properties = new HashMap<>();
        List<ConfigProperty> list = new ArrayList<>();
        properties.put( "license.add.group", list );
        list.add( new ConfigProperty(
                                      0,
                                      "currentlicensekey",
                                      ConfigProperty.MULTILINE_TEXT,
                                      CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                      ConfigKey.LICENSEKEY.getKey() ),
                                      null, null, null ) );
        ConfigRowAction[] ret;
        // Both arrays hold add and import at the same indexes. The action that generates a trial
        // license is appended as a third entry only while the current license is invalid.
        if( settings.getLicense().isValid() )
        {
            ret = new ConfigRowAction[2];
            ret[0] = new ConfigRowAction( air, null, catg, groups, properties, null );
            // Unlike the add action, import carries no category, groups or properties.
            ret[1] = new ConfigRowAction( daction, null, null, null, null, null );
        }
        else
        {
            ret = new ConfigRowAction[3];
            ret[0] = new ConfigRowAction( air, null, catg, groups, properties, null );
            ret[1] = new ConfigRowAction( daction, null, null, null, null, null );
            ConfigAction act = new ConfigAction(
                                                 ACTION_TRIAL_LICENSE,
                                                 CoreSystemStructureProvider.INSTANCE.translate( settings,
                                                                                                 ACTION_TRIAL_LICENSE ) );
            ret[2] = new ConfigRowAction( act, null, null, null, null, null );
        }
        return ret;
    }

}
