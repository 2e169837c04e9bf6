package com.inet.config.structure;

import com.inet.config.Configuration;
import com.inet.config.internal.NodeRestarter;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.provider.DefaultConfigurationProvider;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.lib.list.PairList;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tree structure of the configuration model. This model have different
 * parts.
 * <ul>
 * <li>Groups {@see ConfigGroup}</li>
 * <li>Categories {@see ConfigCategory}</li>
 * <li>Conditions {@see ConfigConditionAction}</li>
 * <li>PropertyGroups {@see ConfigPropertyGroup}</li>
 * <li>Properties {@see ConfigProperty}</li>
 * </ul>
 * If the client request the model, he starts to ask for groups, than for each
 * group ask for they category and for each category he ask for categories
 * conditions and categories property groups. Each property group contains
 * properties. These model parts implements different model object clients. Each
 * model object contain property objects which implements properties for the
 * client. Each model part a client ask from this model implementation class, be cause each
 * model array can be reduced by vetoes.
 *
 */
public class ConfigStructure {

    /**
     * Status of the save to know if the config page must be reloaded or not.
     */
    public enum SaveState {
        /** no save, not supported property*/
        NONE,
        /**the config must be saved*/
        SAVE,
        /** the config page must be reloaded after save**/
        RELOAD
    }

    @Nonnull
    private final ConfigStructureSettings structureSettings;

    private final boolean advanced;

    /**
     * Category lists per group key, filled only by loadCategories and never cleared for the life
     * of this instance.
     */
    private Map<String, List<ConfigCategory>> categoryCache = new HashMap<>();
    
    private ConfigurationProvider configProvider;

    /**
     * Create the structure for a configuration, language and version.
     * 
     * @param configuration the configuration
     * @param locale the language
     * @param advanced if true also the advanced properties are used
     * @param values the current new values for each property as defined in {@link ConfigStructureSettings}
     * @param configProvider creates the structure for the different part like group, part, properties, implements
     *            tests, and all these stuff specified for the installation
     */
    public ConfigStructure(@Nonnull Configuration configuration, @Nonnull Locale locale, boolean advanced, @Nullable Properties values,
            @Nullable ConfigurationProvider configProvider) {
        this(configuration, locale, advanced, values, configProvider, false);
    }

    /**
     * Create structure for filtering
     * {@link ConfigStructure#ConfigStructure(Configuration, Locale, boolean, Properties, ConfigurationProvider)}
     * 
     * @param configuration the configuration
     * @param locale the language
     * @param advanced if true also the advanced properties are used
     * @param values the current new values for each model part
     * @param configProvider creating the model parts
     * @param isFilterStructure If true the structure is used for filtering
     */
    protected ConfigStructure(@Nonnull Configuration configuration, @Nonnull Locale locale, boolean advanced, @Nullable Properties values,
            @Nullable ConfigurationProvider configProvider, boolean isFilterStructure) {
        this.structureSettings = new ConfigStructureSettings(configuration, locale, values, isFilterStructure);
        this.advanced = advanced;
        // A null provider falls back to DefaultConfigurationProvider, so configProvider is never
        // null after construction.
        this.configProvider = configProvider != null ? configProvider : new DefaultConfigurationProvider();
    }

    /**
     * Create the configuration group parts.
     * 
     * @return the groups
     */
    public @Nonnull List<ConfigGroup> getGroups() {
        // Several providers may add the same group; duplicates collapse according to ConfigGroup's
        // equals and hashCode.
        Set<ConfigGroup> result = new HashSet<>();
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            provider.addGroupsTo(result, advanced, structureSettings);
        }
        // check if we have categories for this group
        List<ConfigGroup> toremove = new ArrayList<>();
        for (ConfigGroup resultTemp : result) {
            // Loading here also fills categoryCache for every group, including groups that are
            // then dropped.
            if (loadCategories(resultTemp.getKey()).size() == 0) {
                toremove.add(resultTemp);
            }
        }
        // Removal waits until after the loop so the set is not modified while it is being
        // iterated.
        result.removeAll(toremove);
        ArrayList<ConfigGroup> resultList = new ArrayList<>(result);
        // A HashSet has no order, so sorting by ConfigGroup's natural order gives a stable
        // sequence.
        Collections.sort(resultList);
        return resultList;
    }

    /**
     * Create the configuration category parts for the group.
     * 
     * @param groupKey the group key
     * @return the categories
     */
    public @Nonnull List<ConfigCategory> getCategories(String groupKey) {
        // Returns the cached list itself, so changes a caller makes to it show up in later calls.
        List<ConfigCategory> result = categoryCache.get(groupKey);
        if (result == null) {
            result = loadCategories(groupKey);
        }
        return result;
    }

    private List<ConfigCategory> loadCategories(String groupkey) {
        Set<ConfigCategory> result = new HashSet<>();
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            provider.addCategoriesTo(result, groupkey, advanced, structureSettings);
        }
        // Vetoes are (group key, category key) pairs, and only pairs for this group count. A
        // vetoed key removes the category no matter which provider added it.
        List<String> categoryVetoList = new ArrayList<>();
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            PairList<String, String> pairList = provider.getCategoryVetoes(advanced, structureSettings);
            for (int i = 0; i < pairList.size(); i++) {
                if (pairList.get(i).getFirst().equals(groupkey)) {
                    categoryVetoList.add(pairList.get(i).getSecond());
                }
            }
        }
        // Iterator.remove is used because removing from a HashSet directly inside the loop would
        // throw ConcurrentModificationException.
        Iterator<ConfigCategory> it = result.iterator();
        while (it.hasNext()) {
            ConfigCategory resultTmp = it.next();
            if (categoryVetoList.contains(resultTmp.getKey())) {
                it.remove();
            }
        }
        ArrayList<ConfigCategory> resultList = new ArrayList<>(result);
        Collections.sort(resultList);
        // Cached even when empty, so a group without categories is not loaded again.
        categoryCache.put(groupkey, resultList);
        return resultList;
    }

    /**
     * Get the icon for a specified category.
     * 
     * @param categoryKey the category key
     * @return the URL to the icon
     * @throws IllegalStateException if the icon does not exists
     */
    public static @Nonnull URL getCategoryIcon(@Nonnull String categoryKey) {
        // Static, so no custom provider is consulted. Default providers are asked first, then
        // plugin providers, and the first non-null icon wins.
        for (ConfigStructureProvider provider : new DefaultConfigurationProvider().getStructureProviders()) {
            URL iconURL = provider.getCategoryIcon(categoryKey);
            if (iconURL != null) {
                return iconURL;
            }
        }
        for (ConfigStructureProvider structureProvider : ServerPluginManager.getInstance().get(ConfigStructureProvider.class)) {
            URL result = structureProvider.getCategoryIcon(categoryKey);
            if (result != null) {
                return result;
            }
        }
        // The message lists both provider collections to show what was searched.
        throw new IllegalStateException("Icon not found for category :" + categoryKey + "\n"
                + new DefaultConfigurationProvider().getStructureProviders() + "\n"
                + ServerPluginManager.getInstance().get(ConfigStructureProvider.class));
    }

    /**
     * Get the conditions for the model part.
     * @param categoryKey the part key,can be a group, category, property group or property
     * @return the model conditions for this part*
     */
    public @Nonnull List<ConfigConditionAction> getConditions(@Nonnull String categoryKey) {
        // Conditions are appended in provider order, with no deduplication and no vetoes, unlike
        // groups and categories.
        ArrayList<ConfigConditionAction> resultList = new ArrayList<>();
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            provider.addConditionsTo(resultList, categoryKey, advanced, structureSettings);
        }
        return resultList;
    }

    /**
     * Get the property groups for a specified category.
     * 
     * @param categoryKey the category key
     * @return the property groups
     */
    public @Nonnull List<ConfigPropertyGroup> getPropertyGroups(@Nonnull String categoryKey) {
        // Same merge-and-veto scheme as loadCategories, keyed by category key, but the result is
        // not cached.
        Set<ConfigPropertyGroup> result = new HashSet<>();
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            provider.addPropertyGroupsTo(result, categoryKey, advanced, structureSettings);
        }

        List<String> propertyGroupVetoList = new ArrayList<>();
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            PairList<String, String> pairList = provider.getPropertyGroupVetoes(advanced, structureSettings);
            for (int i = 0; i < pairList.size(); i++) {
                if (pairList.get(i).getFirst().equals(categoryKey)) {
                    propertyGroupVetoList.add(pairList.get(i).getSecond());
                }
            }
        }
        Iterator<ConfigPropertyGroup> it = result.iterator();
        while (it.hasNext()) {
            ConfigPropertyGroup resultTmp = it.next();
            if (propertyGroupVetoList.contains(resultTmp.getKey())) {
                it.remove();
            }
        }
        ArrayList<ConfigPropertyGroup> resultList = new ArrayList<>(result);
        Collections.sort(resultList);
        return resultList;
    }

    /**
     * Get the properties for a specified property group.
     * 
     * @param propertyGroupKey the key of property groups
     * @return the list of properties
     */
    public @Nonnull List<ConfigProperty> getProperties(@Nonnull String propertyGroupKey) {
        // Properties have no veto step; the contributions of all providers are merged and then
        // sorted.
        HashSet<ConfigProperty> result = new HashSet<>();

        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            provider.addPropertiesTo(result, propertyGroupKey, advanced, structureSettings);
        }

        ArrayList<ConfigProperty> resultList = new ArrayList<>(result);
        Collections.sort(resultList);

        return resultList;
    }

    /**
     * Validates all configuration groups
     * 
     * @param categoryKey the category key or null
     * @return List of ConfigValidationMsg
     */
    public @Nonnull List<ConfigValidationMsg> validate(@Nullable String categoryKey) {
        ArrayList<ConfigValidationMsg> resultList = new ArrayList<>();
        ArrayList<ConfigConditionAction> resultTmplist = new ArrayList<>();

        // Conditions of every visible category are collected regardless of categoryKey. Each
        // provider then receives the same list and appends its messages to resultList.
        for (ConfigGroup resultTemp : getGroups()) {
            for (ConfigCategory result : getCategories(resultTemp.getKey())) {
                resultTmplist.addAll(getConditions(result.getKey()));
            }
        }
        for (ConfigStructureProvider structureProvider : configProvider.getStructureProviders()) {
            structureProvider.validate(categoryKey,resultList,resultTmplist, structureSettings);
        }
        return resultList;
    }
    
    /**
     * Execute an action.
     * 
     * @param actionKey the action key
     * @return List of ConfigValidationMsg
     */
    public @Nonnull List<ConfigValidationMsg> action(@Nonnull String actionKey) {
        ArrayList<ConfigValidationMsg> resultList = new ArrayList<>();

        // "action.restart" is handled here and never reaches the providers; any other key is
        // passed to every provider in turn.
        switch (actionKey) {

            case "action.restart":
                try {
                    NodeRestarter.restartAllServerNodes();
                } catch (Throwable t) {
                    resultList.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid,
                            StringFunctions.getUserFriendlyErrorMessage(t), actionKey));
                }
                break;
            default:
                for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
                    provider.action(actionKey, resultList, structureSettings);
                }
                break;
        }

        return resultList;
    }

    /**
     * Saves configuration values, if any are specified in Values.
     *
     * @return the save state, the highest state returned by the providers, at least SAVE
     * @throws RuntimeException if the configuration cannot be saved
     */
    public SaveState save() throws RuntimeException {
        // Starts at SAVE, so the result is never NONE, even when no provider claims a key.
        SaveState result = SaveState.SAVE;
        Properties values = structureSettings.getValues();
        // Null values is an error, while an empty Properties saves nothing and returns SAVE.
        if (values == null) {
            throw new RuntimeException("Bad request, no changed properties send");
        }
        // Entries come in the Properties hash order, so keys are saved in no particular order.
        for (Map.Entry<Object, Object> entry : values.entrySet()) {
            // Keys and values are cast to String; a non-String entry throws ClassCastException.
            String key = (String)entry.getKey();
            String value = (String)entry.getValue();
            boolean saved = false;
            for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
                try {
                    SaveState saveResult = provider.save(key, value, structureSettings);
                    // The first provider that answers above NONE owns the key, and later providers
                    // are not asked. The overall result keeps the highest ordinal, so RELOAD wins
                    // over SAVE.
                    if (saveResult.ordinal() > SaveState.NONE.ordinal()) {
                        saved = true;
                        if (saveResult.ordinal() > result.ordinal()) {
                            result = saveResult;
                        }
                        break;
                    }
                } catch (RuntimeException e) {
                    // A provider failure aborts the whole save without undoing earlier entries.
                    // The message names the key, the value and the provider class.
                    throw new RuntimeException(StringFunctions.getUserFriendlyErrorMessage(e)
                        + " --- for key: " + key + ", with value: " + value + ", at class: "
                        + (provider != null ? provider.getClass().getName(): null), e);
                }
            }
            if (!saved) {
                // Keys that no provider claims are written through the settings object.
                structureSettings.save(key, value);
            }
        }
        return result;
    }

    /**
     * Get key values for a select option.
     * 
     * @param key the key of the select option
     * @param filter the filter for the values or null
     * @return the key values
     */
    public @Nonnull List<LocalizedKey> getSelectValues(@Nonnull String key,String filter) {
        // The first non-null list wins; an empty list from a provider still ends the search.
        for (ConfigStructureProvider provider : configProvider.getStructureProviders()) {
            List<LocalizedKey> list = provider.getSelectValues(key,filter, structureSettings);
            if(list != null) {
                return list;
            }
        }
        return Collections.emptyList();
    }

    /**
     * @return the current configProvider
     */
    public ConfigurationProvider getConfigProvider() {
        return configProvider;
    }
    
    public ConfigStructureSettings getSettings() {
        return structureSettings;
    }
}
