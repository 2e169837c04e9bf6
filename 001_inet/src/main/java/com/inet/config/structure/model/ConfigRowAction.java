/*
 * Describes one action on the rows of a list property and, optionally, the dialog it opens: a
 * category, its property groups, the properties of each group and the conditions between them. The
 * constructor copies the passed lists and map into new ones, so later changes to the caller's
 * collections don't reach this action, while the elements themselves stay shared.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An action on the rows of an {@link ItemListConfigProperty}, for example adding a row. It can open a dialog: a
 * category with property groups and their properties.
 */
@JsonData
public class ConfigRowAction
{

    private ConfigAction                            action;

    /**
     * Null means the action is offered for every row.
     */
    private ConfigCondition                         condition;

    private ConfigCategory                          category;

    private ArrayList<ConfigPropertyGroup>          propertyGroups;

    /**
     * Maps a property group key to the properties shown in that group.
     */
    private HashMap<String, List<ConfigProperty>>   properties;

    private ArrayList<ConfigConditionAction>        conditions;

    /**
     * Create a new instance
     *
     * @param action the action
     * @param condition the condition on the row for which the action is offered, or null for all rows
     * @param category the category of the dialog or null
     * @param propertyGroups the property groups of the dialog or null
     * @param properties the properties of the dialog per property group key, or null
     * @param conditions the conditions of the dialog or null
     */
    public ConfigRowAction( @Nonnull ConfigAction action, @Nullable ConfigCondition condition, @Nullable ConfigCategory category,
                            @Nullable List<ConfigPropertyGroup> propertyGroups, @Nullable Map<String, List<ConfigProperty>> properties,
                            @Nullable List<ConfigConditionAction> conditions )
    {
        this.action = action;
        this.condition = condition;
        this.category = category;
        // Null stays null instead of becoming an empty list, so an absent dialog part can be told
        // apart from an empty one.
        this.propertyGroups = propertyGroups == null ? null : new ArrayList<>( propertyGroups );
        this.properties = properties == null ? null : new HashMap<>( properties );
        this.conditions = conditions == null ? null : new ArrayList<>( conditions );
    }

    /**
     * The action
     *
     * @return the action
     */
    public @Nonnull ConfigAction getAction()
    {
        return action;
    }

    /**
     * The properties of the dialog
     *
     * @return the properties per property group key, or null
     */
    public @Nullable HashMap<String, List<ConfigProperty>> getProperties()
    {
        // Returns the internal copy, so changes made through it alter this action.
        return properties;
    }
}
