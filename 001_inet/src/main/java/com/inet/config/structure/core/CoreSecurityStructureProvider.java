/*
 * Adds the security entries to the configuration structure: a security category group, a system
 * permissions category in it, one property group there, and in that group the enable switch plus
 * the permission list. Each add method acts only when called with the key created by the level
 * above, so the keys tie the levels together in the order group, category, property group,
 * property. On save it turns the client's JSON list into the stored XML form, and validation adds
 * nothing.
 */
package com.inet.config.structure.core;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.core.systempermissions.SystemPermissionsConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.permissions.SystemPermissionParser;

import java.net.URL;
import java.util.ArrayList;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the security category group with the system permissions.
 */
public class CoreSecurityStructureProvider extends AbstractStructureProvider
{

    /** The only instance */
    public static final CoreSecurityStructureProvider INSTANCE                = new CoreSecurityStructureProvider();

    /** The category of the system permissions */
    public static final String                        CATEGORY_PERMISSIONS    = "category.systempermissions";

    /**
     * This is the key of the single property group; addPropertiesTo answers only to this key, so
     * properties appear only under the group added for the permissions category.
     */
    private static final String                       GROUP_PERMISSIONS       = "group.systempermissions";

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The group is added on every call, whatever the advanced flag or settings; 200 is its
        // sort id among the groups.
        groups.add( new ConfigGroup( 200, CATEGORY_GROUP_SECURITY, translate( settings, CATEGORY_GROUP_SECURITY ),
                                     getClass().getResource( "server_categorygroup_security_48.png" ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY_GROUP_SECURITY.equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 100, CATEGORY_PERMISSIONS, translate( settings, CATEGORY_PERMISSIONS ), "security-system-permissions" ) );
        }
    }

    @Override
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        // Other categories get null, meaning this provider has no icon for them.
        return CATEGORY_PERMISSIONS.equals( categoryKey ) ? getClass().getResource( "systempermissions_48.png" ) : null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY_PERMISSIONS.equals( categoryKey ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 100, GROUP_PERMISSIONS ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( GROUP_PERMISSIONS.equals( propertyGroupKey ) )
        {
            // The enable switch is added first, then the permission list built from the settings.
            addTo( properties, ConfigKey.SYSTEMPERMISSION_ENABLED, settings );
            properties.add( new SystemPermissionsConfigProperty( settings ) );
        }
    }

    /**
     * The system permissions are sent as JSON list and stored in their XML form.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        if( ConfigKey.SYSTEMPERMISSIONS.getKey().equals( key ) )
        {
            // The JSON value is converted to permissions and written together with the stored
            // original value; the result becomes the new value of the permissions key.
            settings.save( ConfigKey.SYSTEMPERMISSIONS, SystemPermissionParser.writePermissions( SystemPermissionsConfigProperty.convertToSystemPermission( value ),
                                                                                             settings.getOriginalValue( ConfigKey.SYSTEMPERMISSIONS ) ) );
            return ConfigStructure.SaveState.SAVE;
        }
        // Keys other than the permissions key return NONE and are not saved here.
        return ConfigStructure.SaveState.NONE;
    }

    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages,
                          @Nonnull ArrayList<ConfigConditionAction> conditions, @Nonnull ConfigStructureSettings settings )
    {
        // nothing to validate
    }
}
