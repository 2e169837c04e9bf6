/*
 * Contributes only the top-level "components" category group to the configuration structure, with
 * sort id 400 and an icon loaded beside the class. The group is skipped when isDesigner() reports
 * true. Every other structure hook is empty or returns null, so this provider adds no categories,
 * property groups, conditions or properties and does no validation. Both provider classes put a
 * new instance of it at index 2 of their lists.
 */
package com.inet.config.structure.core;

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
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provides the components category group.
 */
public class CoreComponentsStructureProvider extends AbstractStructureProvider {

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> sortedGroups, boolean system, @Nonnull ConfigStructureSettings settings )
    {
        // In designer mode no components group is offered at all.
        if( !isDesigner() )
        {
            // The same string serves as the group key and the translation key, and getResource
            // resolves the icon relative to this class's package.
            sortedGroups.add( new ConfigGroup( 400, "categorygroup.components", translate( settings, "categorygroup.components" ),
                    getClass().getResource( "server_categorygroup_components_48.png" ) ) );
        }
    }

    /**
     * No categories are contributed, so the group's categories must come from other providers.
     */
    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> sortedCategories, @Nonnull String configCategoryGroup, boolean system,
            @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * There are no categories of its own, so there is no category icon.
     */
    @Override
    public URL getCategoryIcon( @Nonnull String name )
    {
        return null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> sortedPropertyGroups, @Nonnull String name, boolean system,
            @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditions, @Nonnull String name, boolean system,
            @Nonnull ConfigStructureSettings settings )
    {
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> sortedProperties, @Nonnull String name, boolean system,
            @Nonnull ConfigStructureSettings settings )
    {
    }

    /**
     * No validation messages or actions are ever added.
     */
    @Override
    public void validate( @Nullable String key, @Nonnull ArrayList<ConfigValidationMsg> messages,
            @Nonnull ArrayList<ConfigConditionAction> actions, @Nonnull ConfigStructureSettings settings )
    {
    }
}
