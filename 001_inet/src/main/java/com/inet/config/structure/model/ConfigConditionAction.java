/*
 * Couples a property key with a condition and what to do with the property while or when that
 * condition holds: enable it, show it or assign a value. All fields are set once by the
 * constructor and have no setters.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Applies an action to a property while a condition is true: enable it, show it or set its value.
 */
@JsonData
public class ConfigConditionAction
{

    /**
     * The action on the property
     */
    public enum Action
    {
        /** the property is enabled while the condition is true */
        Enable,
        /** the property is visible while the condition is true */
        Visible,
        /** the property gets the value when the condition becomes true */
        SetValue
    }

    /**
     * One of the three actions; it decides whether value is used at all.
     */
    private Action          action;

    private String          key;

    private ConfigCondition condition;

    /**
     * This field is filled for SetValue and may be null otherwise; unlike the other fields it has
     * no getter.
     */
    private String          value;

    /**
     * Create a new instance
     *
     * @param action the action
     * @param key the key of the property
     * @param condition the condition
     * @param value the value for {@link Action#SetValue}
     */
    public ConfigConditionAction( @Nonnull Action action, @Nonnull String key, @Nonnull ConfigCondition condition, @Nullable String value )
    {
        this.action = action;
        this.key = key;
        this.condition = condition;
        this.value = value;
    }

    /**
     * @return the action
     */
    public Action getAction()
    {
        return action;
    }

    /**
     * @return the key of the property
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the condition
     */
    public ConfigCondition getCondition()
    {
        return condition;
    }
}
