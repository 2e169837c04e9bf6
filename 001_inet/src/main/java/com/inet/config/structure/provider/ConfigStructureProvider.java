package com.inet.config.structure.provider;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.list.PairList;
import com.inet.permissions.Permission;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Provider for provide data from different sources (Database, ConfigurationFile, ...) to the ConfigStructure
 *
 */
public interface ConfigStructureProvider {

    /**
     * Add the {@link ConfigGroup} elements of this provider for the current application to the given set.
     *
     * @param groupsOut Set with all the groups for the current application of this provider
     * @param sorted if true it is necessary that the list is sorted by sortId.
     * @param settings the settings to use
     */
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groupsOut, boolean sorted, @Nonnull ConfigStructureSettings settings );

    /**
     * Add the category elements for the given groupKey of this provider to the given set.
     *
     * @param categoryOut Set with all the categories of a group for this provider
     * @param groupKey Group for which the categories should be returned
     * @param sorted if true it is necessary that the list is sorted by sortId.
     * @param settings the settings to use
     */
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categoryOut,
                                 @Nonnull String groupKey,
                                 boolean sorted,
                                 @Nonnull ConfigStructureSettings settings );

    /**
     * Returns the URL for the given key, which points to some icon.
     *
     * @param key the key for the image
     * @return the icon URL
     */
    public URL getCategoryIcon( @Nonnull String key );

    /**
     * Add the conditionActions to the given list
     *
     * @param conditionActionsOut list of all conditionActions
     * @param categoryKey the categoryKey to check for
     * @param sorted if true then the list has to be sorted.
     * @param settings the settings to use
     */
    public void addConditionsTo( @Nonnull List<ConfigConditionAction> conditionActionsOut,
                                 @Nonnull String categoryKey,
                                 boolean sorted,
                                 @Nonnull ConfigStructureSettings settings );

    /**
     * Add the propertyGroups to the given set
     *
     * @param propertyGroupsOut set of propertyGroups
     * @param categoryKey the categoryKey to check for
     * @param sorted if true then the set should be sorted
     * @param settings the settings to use
     */
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroupsOut,
                                     @Nonnull String categoryKey,
                                     boolean sorted,
                                     @Nonnull ConfigStructureSettings settings );

    /**
     * Add the properties of a specific propertyGroup to the set
     *
     * @param propertiesOut set of config properties
     * @param propertyGroupKey the propertyGroupKey to check for
     * @param sorted if true then the set should be sorted
     * @param settings the settings to use
     */
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> propertiesOut,
                                 @Nonnull String propertyGroupKey,
                                 boolean sorted,
                                 @Nonnull ConfigStructureSettings settings );

    /**
     * Try to validate the settings for a specific propertyGroup or for the whole page if no propertyGroup is given
     *
     * @param propertyGroupKey the propertyGroup or null when the whole page
     * @param resultOut the result list
     * @param actionsOut possible actions to perform, as a result of the validation, on the given ConfigGroup
     * @param settings the settings to use
     */
    public void validate( @Nullable String propertyGroupKey,
                          @Nonnull ArrayList<ConfigValidationMsg> resultOut,
                          @Nonnull ArrayList<ConfigConditionAction> actionsOut,
                          @Nonnull ConfigStructureSettings settings );

    /**
     * Perform an action on an button.
     *
     * @param configKey on which the action should be performed
     * @param resultOut the result list
     * @param settings the settings to use
     */
    public void action( @Nonnull String configKey,
                        @Nonnull ArrayList<ConfigValidationMsg> resultOut,
                        @Nonnull ConfigStructureSettings settings );

    /**
     * Save all changed values.
     *
     * @param propertyGroupKey for which the save should be done
     * @param values all information
     * @param settings the settings to use
     * @return result of save
     */
    public ConfigStructure.SaveState save( String propertyGroupKey, String values, @Nonnull ConfigStructureSettings settings );

    /**
     * get all values for a select property
     *
     * @param key the config property key
     * @param param the parameters of the select property
     * @param settings the settings to use
     * @return a list of value entries or null if not supported by this provider
     */
    public @Nullable List<LocalizedKey> getSelectValues( @Nonnull String key,
                                                         String param,
                                                         ConfigStructureSettings settings );


    /**
     * Get a list with categories, which cannot be viewed or edited.
     *
     * @param forSave if {@code true} return the categories for which the save operation should not be done,
     *            else return categories which not to displayed
     * @param settings the settings to use
     * @return list of category keys to not show
     */
    public @Nonnull PairList<String, String> getCategoryVetoes( boolean forSave, ConfigStructureSettings settings );

    /**
     * Get a list with PropertyGroups, which cannot be viewed or edited.
     *
     * @param save if {@code true} return the propertyGroups for which the save operation should not be done, else
     *            return
     *            propertyGroups which not to displayed
     * @param settings the settings to use
     * @return list of PropertyGroups keys to not show
     */
    public @Nonnull PairList<String, String> getPropertyGroupVetoes( boolean save, ConfigStructureSettings settings );

    /**
     * @return the application key for which this provider works
     */
    public String getApplicationKey();

    /**
     * Returns the required permissions to use this {@link ConfigStructureProvider}.
     *
     * @return the required permissions
     */
    default public @Nonnull Permission @Nonnull [] getRequiredPermissions() {
        // A new array is created on every call, so a caller may change the returned array without
        // affecting other callers. By default only CONFIGURATION is required; implementations can
        // override this method to require other permissions.
        return new Permission[]{ Permission.CONFIGURATION };
    }

}
