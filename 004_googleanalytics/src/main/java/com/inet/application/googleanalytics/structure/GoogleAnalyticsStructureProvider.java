/*
 * Adds a Google Analytics category with one property group and one property, the tracking id, to
 * the components group of the configuration, and stores that id when it is saved. The
 * configuration structure asks the provider from the top down: categories for a group key,
 * property groups for a category key, and properties for a property group key. Each of these
 * methods adds something only when the key is one of its own. save handles only the tracking id
 * key.
 */
package com.inet.application.googleanalytics.structure;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The settings page of Google Analytics in the components: the tracking id, which the remote GUI reports to.
 */
public class GoogleAnalyticsStructureProvider extends AbstractStructureProvider
{
    /**
     * The tracking id of Google Analytics, empty for none.
     */
    public static final ConfigKey TRACKING_ID = new ConfigKey( "googleanalytics.trackingid", "", String.class );

    /**
     * The key of the category, also used as the translation key of its title and to match the icon
     * request.
     */
    private static final String CATEGORY = "category.googleanalytics";

    /**
     * The key of the only property group in the category.
     */
    private static final String PROPERTY_GROUP = "propertygroup.googleanalytics";

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // the components group is provided by the core
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // The category appears only under the components group, with the translation of its key as
        // its title.
        if( CATEGORY_GROUP_COMPONENTS.equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 500, CATEGORY, translate( settings, CATEGORY ), "components-googleanalytics" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // The icon is a resource in this class's package, and every other category gets null.
        return CATEGORY.equals( categoryKey ) ? getClass().getResource( "googleanalytics_48.png" ) : null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY.equals( categoryKey ) )
        {
            // The property group is added only for this provider's own category.
            propertyGroups.add( new ConfigPropertyGroup( 100, PROPERTY_GROUP ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( PROPERTY_GROUP.equals( propertyGroupKey ) )
        {
            // The tracking id is the only property of the group.
            addTo( properties, TRACKING_ID, settings );
        }
    }

    @Override
    public void validate( @Nullable String propertyGroupKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // Only the tracking id is stored here, answered with SAVE; every other key is left alone
        // and answered with NONE.
        if( TRACKING_ID.getKey().equals( key ) )
        {
            settings.save( TRACKING_ID, value );
            return ConfigStructure.SaveState.SAVE;
        }
        return ConfigStructure.SaveState.NONE;
    }
}
