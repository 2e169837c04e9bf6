/*
 * Builds, once at construction, a copy of the configuration tree that keeps only the parts whose
 * text matches every word of a search phrase, and serves that copy through the overridden
 * ConfigStructure getters. The constructor walks groups, categories, property groups and
 * properties from the parent structure and tests display names, boolean post texts and property
 * values against the lowercased filter words, recording each hit as a FilterResult. A matching
 * category keeps all its property groups with their full property lists, a matching property group
 * keeps all its properties, and otherwise only matching properties stay; branches left empty are
 * dropped. The getters only read the maps filled here, so later changes to the configuration are
 * not reflected.
 */
package com.inet.config.structure;

import com.inet.config.Configuration;
import com.inet.config.provider.ConfigurationProvider;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.FilterResult;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.TableConfigProperty;
import com.inet.config.structure.model.TreeConfigPropertyNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class FilteredConfigStructure extends ConfigStructure {

    /**
     * Groups that kept at least one category, in the order the parent structure returned them.
     */
    @Nonnull
    private final List<ConfigGroup> groups = new ArrayList<>();

    /**
     * Kept categories per group key; a group key is present only if its list is non-empty.
     */
    private final Map<String, List<ConfigCategory>> categoriesByGroup = new HashMap<>();

    /**
     * Kept property groups per category key; filled when the category matched or at least one
     * property group survived.
     */
    private final Map<String, List<ConfigPropertyGroup>> propertyGroupsByCategory = new HashMap<>();

    /**
     * Kept properties per property group key; the list may be empty when the owning category
     * matched the filter.
     */
    private final Map<String, List<ConfigProperty>> propertiesByGroup = new HashMap<>();

    /**
     * Hits in discovery order: one entry per matching category, per matching property group and
     * per matching property.
     */
    private final List<FilterResult> filterResults = new ArrayList<>();

    public FilteredConfigStructure(@Nonnull Configuration configuration, @Nonnull Locale locale, boolean advanced, @Nullable Properties values,
            String filterPhrase, @Nullable ConfigurationProvider configProvider) {
        // The super getters must be used below, because the overridden ones would read the
        // still-empty maps of this class.
        super(configuration, locale, advanced, values, configProvider, true);
        String[] filterArry = splitFilterWords(filterPhrase);
        for (ConfigGroup group : super.getGroups()) {
            List<ConfigCategory> categories = new ArrayList<>();
            for (ConfigCategory category : super.getCategories(group.getKey())) {
                // Property groups and properties whose key equals the key of a TRUE or FALSE
                // condition of this category are excluded from the result.
                List<ConfigConditionAction> categoryConditions = super.getConditions(category.getKey()).stream()
                        .filter(con -> con.getCondition() == ConfigCondition.TRUE || con.getCondition() == ConfigCondition.FALSE)
                        .collect(Collectors.toList());

                List<ConfigPropertyGroup> propertyGroups = new ArrayList<>();
                // A null or blank phrase yields filter words that match any non-null name, so
                // every category is then added.
                boolean isCategoryAdded = matchesFilter(filterArry, category.getDisplayName());
                if (isCategoryAdded) {
                    filterResults.add(new FilterResult(category.getKey(), category.getDisplayName()));
                }
                for (ConfigPropertyGroup propertyGroup : super.getPropertyGroups(category.getKey())) {
                    if (categoryConditions.stream().anyMatch(c -> c.getKey().equals(propertyGroup.getKey()))) {
                        continue;
                    }
                    List<ConfigProperty> properties;
                    boolean isPropertyGroupAdded = matchesFilter(filterArry, propertyGroup.getDisplayName());

                    // When the category or the group itself matched, the whole property list is
                    // kept without testing each property.
                    if (isCategoryAdded || isPropertyGroupAdded) {
                        if (isPropertyGroupAdded) {
                            FilterResult filterResult = new FilterResult(category.getKey(), category.getDisplayName());
                            filterResult.setPropertyGroup(propertyGroup.getKey(), propertyGroup.getDisplayName());
                            filterResults.add(filterResult);
                        }
                        properties = super.getProperties(propertyGroup.getKey());
                    } else {
                        // Otherwise each property is tested by its display name, then a boolean
                        // post text, then its value or options.
                        properties = new ArrayList<>();
                        for (ConfigProperty property : super.getProperties(propertyGroup.getKey())) {
                            boolean isPropertyAdded = false;
                            String propertyDisplayName = property.getDisplayName();
                            if (propertyDisplayName != null) {
                                isPropertyAdded = matchesFilter(filterArry, propertyDisplayName);
                            }
                            if (!isPropertyAdded && property instanceof BooleanConfigProperty) {
                                propertyDisplayName = ((BooleanConfigProperty)property).getPostText();
                                isPropertyAdded = matchesFilter(filterArry, propertyDisplayName);
                            }
                            if (propertyDisplayName == null) {
                                propertyDisplayName = "";
                            }
                            if (!isPropertyAdded) {
                                String matchValue = findPropertyMatch(filterArry, property);
                                if (matchValue != null) {
                                    // The matched value is appended for display, e.g. a property
                                    // "Host" whose value matched becomes "Host: mail.local".
                                    propertyDisplayName += ": " + matchValue;
                                    isPropertyAdded = true;
                                }
                            }

                            // Only non-condition properties are recorded and kept, even when their
                            // text matched.
                            if (isPropertyAdded & !categoryConditions.stream().anyMatch(c -> c.getKey().equals(property.getKey()))) {
                                FilterResult filterResult = new FilterResult(category.getKey(), category.getDisplayName());
                                filterResult.setProperty(property.getKey(), propertyDisplayName);
                                filterResults.add(filterResult);

                                if (!isCategoryAdded && !isPropertyGroupAdded) {
                                    properties.add(property);
                                }
                            }
                        }

                    }

                    // A property group is kept if it has properties or its category matched.
                    if (!(properties.size() <= 0 && !isCategoryAdded)) {
                        propertiesByGroup.put(propertyGroup.getKey(), properties);
                        propertyGroups.add(propertyGroup);
                    }

                }
                // Likewise a category is kept if it has property groups or matched itself.
                if (!(propertyGroups.size() <= 0 && !isCategoryAdded)) {
                    propertyGroupsByCategory.put(category.getKey(), propertyGroups);
                    categories.add(category);
                }
            }
            if (categories.size() > 0) {
                categoriesByGroup.put(group.getKey(), categories);
                groups.add(group);
            }
        }
    }

    @Override
    public @Nonnull List<ConfigGroup> getGroups() {
        return groups;
    }

    @Override
    public @Nonnull List<ConfigCategory> getCategories(String groupKey) {
        // A missing key yields a fresh empty list; a present key returns the stored list itself,
        // sorted in place.
        List<ConfigCategory> result = categoriesByGroup.get(groupKey);
        if (result == null) {
            result = new ArrayList<>();
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public @Nonnull List<ConfigPropertyGroup> getPropertyGroups(String categoryKey) {
        List<ConfigPropertyGroup> result = propertyGroupsByCategory.get(categoryKey);
        if (result == null) {
            result = new ArrayList<>();
        }
        Collections.sort(result);
        return result;
    }

    @Override
    public @Nonnull List<ConfigProperty> getProperties(String propertyGroupKey) {
        List<ConfigProperty> result = propertiesByGroup.get(propertyGroupKey);
        if (result == null) {
            result = new ArrayList<>();
        }
        Collections.sort(result);
        return result;
    }

    public List<FilterResult> getFilterResult() {
        return filterResults;
    }

    /**
     * Lowercases and splits on single whitespace characters, so two spaces in a row produce an
     * empty word, which matches any source word because every string contains the empty string.
     */
    private static String[] splitFilterWords(String filterWords) {
        if (filterWords == null) {
            return new String[0];
        }
        filterWords = filterWords.toLowerCase();
        String[] words = filterWords.split("\\s"); //whitespace
        return words;
    }

    /**
     * True when each filter word is a substring of some word of the label, e.g. filter "mail serv"
     * matches "Mail Server Host" through "mail" and "server". An empty filter array matches
     * everything, while a null label gives no source words and fails any non-empty filter.
     */
    private static boolean matchesFilter(String[] filterWords, String lblDisplayName) {
        String[] sourceWords = splitFilterWords(lblDisplayName);
        for (String filterWord : filterWords) {
            boolean matches = false;
            for (String sourceWord : sourceWords) {
                if (sourceWord.contains(filterWord)) {
                    matches = true;
                    break;
                }
            }
            if (!matches) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first matched text from the property's value or sub-parts, or null when nothing
     * matches.
     */
    private static String findPropertyMatch(String[] filterWords, ConfigProperty property) {
        Object value = property.getValue();
        switch (property.getType()) {
            // For SimpleText the value itself is treated as the string to test and returned on a
            // match.
            case "SimpleText":
                return matchesFilter(filterWords, (String)value) ? (String)value : null;
        }

        if (value instanceof TreeConfigPropertyNode) {
            TreeConfigPropertyNode node = (TreeConfigPropertyNode)value;
            // Display names are searched through the whole tree first; descriptions are only tried
            // when no name matched.
            String descriptionMatch = findNodeMatch(filterWords, node, false);
            if (descriptionMatch == null) {
                descriptionMatch = findNodeMatch(filterWords, node, true);
            }
            return descriptionMatch;
        }

        // Options, columns and row-action properties fall back to their key when they have no
        // display name.
        if (property instanceof SelectConfigProperty) {
            SelectConfigProperty select = (SelectConfigProperty)property;
            for (LocalizedKey key : select.getOptions()) {
                String searchText = key.getDisplayName();
                if (searchText == null) {
                    searchText = key.getKey();
                }
                if (matchesFilter(filterWords, searchText)) {
                    return searchText;
                }
            }
        } else if (property instanceof TableConfigProperty) {
            TableConfigProperty table = (TableConfigProperty)property;
            for (ConfigProperty column : table.getColumns()) {
                String searchText = column.getDisplayName();
                if (searchText == null) {
                    searchText = column.getKey();
                }
                if (matchesFilter(filterWords, searchText)) {
                    return searchText;
                }
            }
        } else if (property instanceof ItemListConfigProperty) {
            ItemListConfigProperty items = (ItemListConfigProperty)property;
            ConfigRowAction[] rowActions = items.getRowActions();
            if (rowActions != null) {
                for (ConfigRowAction action : rowActions) {
                    HashMap<String, List<ConfigProperty>> propMap = action.getProperties();
                    if (propMap != null) {
                        for (List<ConfigProperty> list : propMap.values()) {
                            if (list != null) {
                                for (ConfigProperty prop : list) {
                                    String searchText = prop.getDisplayName();
                                    if (searchText == null) {
                                        searchText = prop.getKey();
                                    }
                                    if (matchesFilter(filterWords, searchText)) {
                                        return searchText;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search of the node's children in iteration order, returning the first matching
     * display name or trimmed description.
     */
    @SuppressWarnings("unchecked")
    private static String findNodeMatch(String[] filterWords, TreeConfigPropertyNode node, boolean searchDescription) {
        for (TreeConfigPropertyNode child : node) {
            if (searchDescription) {
                Object details = child.getDetails();
                if (details instanceof Map) {
                    // Only children whose details are a Map are checked, using its "description"
                    // entry.
                    String text = ((Map<String, String>)details).get("description");
                    if (matchesFilter(filterWords, text)) {
                        String firstFilterWords = filterWords[0];
                        String lowerCase = text.toLowerCase();
                        int start = lowerCase.indexOf(firstFilterWords);
                        // If the first filter word starts after index 10, the text is cut back to
                        // the start of the word before it. Example: "Configure the outgoing mail
                        // server" with "mail" at 23 gives space 22, then space 13, so the result
                        // is "... outgoing mail server".
                        if (start > 10) {
                            // we found the phrase behind some words
                            start = lowerCase.lastIndexOf(' ', start);
                            if (start > 3) {
                                start = lowerCase.lastIndexOf(' ', start - 1);
                                if (start > 3) {
                                    text = "... " + text.substring(start + 1);
                                }
                            }
                        }
                        // Longer descriptions are cut to 97 characters plus "...", giving exactly
                        // 100 characters.
                        if (text.length() > 100) {
                            // if the description is longer than 100 chars cut the suffix
                            text = text.substring(0, 97) + "...";
                        }
                        return text;
                    }
                }
            } else {
                String text = child.getDisplayName();
                if (matchesFilter(filterWords, text)) {
                    return text;
                }
            }
            // A child without a match is searched recursively before moving on to its next
            // sibling.
            String match = findNodeMatch(filterWords, child, searchDescription);
            if (match != null) {
                return match;
            }
        }
        return null;
    }
}
