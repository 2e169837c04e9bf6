package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

import javax.annotation.Nonnull;

/**
 * Helper class for creating {@link ConfigCondition}s. Using {@code ConditionGenerator}, it is possible to chain the
 * condition creation together without needing to prepend the subject property to each individual condition.
 * <p>
 * An example on how to use this class with a property with the key {@code MY_PROP_KEY}:
 * <pre>
 * // Defining conditions
 * final ConfigCondition EQ = prop( MY_PROP_KEY ).equalTo( "myValue" );
 * final ConfigCondition LT = prop( TWO_KEY ).lt( "foo" );
 * // Using conditions in an action
 * ConfigConditionAction action1 = prop( MY_PROP_KEY ).conditionActionIf( EQ, Enable, null );
 * ConfigConditionAction action2 = prop( MY_PROP_KEY ).enableIf( EQ );
 * ConfigConditionAction action3 = prop( MY_PROP_KEY ).visibleIf( EQ );
 * ConfigConditionAction action4 = prop( MY_PROP_KEY ).setValueActionIf( EQ, "value" );
 * </pre>
 */
public class ConditionGenerator2 {

    /**
     * Null when prop(String) was given null. Only buildAction checks for this.
     */
    private String propertyKey;

    /**
     * @param key property key to associate the upcoming condition with
     */
    private ConditionGenerator2( String key ) {
        // Private, so instances only come from the static prop methods.
        this.propertyKey = key;
    }

    /**
     * @param prop property to associate the upcoming condition with
     * @return condition builder to create a condition for the given property
     */
    public static @Nonnull ConditionGenerator2 prop( @Nonnull ConfigKey prop ) {
        // A null ConfigKey throws NullPointerException here.
        return new ConditionGenerator2( prop.getKey() );
    }

    /**
     * @param key key of property to associate the upcoming condition with
     * @return condition builder to create a condition for the given property key
     */
    public static @Nonnull ConditionGenerator2 prop( @Nonnull String key ) {
        // There is no null check here. Conditions built from a null key keep the null key; only
        // building an action rejects it.
        return new ConditionGenerator2( key );
    }

    /**
     * Negates a condition.
     *
     * @param condition condition to be negated
     * @return a new condition
     */
    public static @Nonnull ConfigCondition not( @Nonnull ConfigCondition condition ) {
        // Unlike ConditionGenerator.not, a null condition is not rejected here.
        return new ConfigCondition( Operation.Not, condition );
    }

    /**
     * @return a condition that always evaluates to false
     */
    public static @Nonnull ConfigCondition alwaysFalse() {
        return ConfigCondition.FALSE;
    }

    /**
     * @return a condition that always evaluates to true
     */
    public static @Nonnull ConfigCondition alwaysTrue() {
        return ConfigCondition.TRUE;
    }

    /**
     * @param condition a condition that determines when the action should be performed
     * @param action The action to perform
     * @param value The value, used for the action, may be {@code null}
     * @return The {@link ConfigConditionAction}
     */
    public @Nonnull ConfigConditionAction conditionActionIf( @Nonnull ConfigCondition condition,
                                                             @Nonnull Action action,
                                                             String value ) {
        return buildAction( condition, action, value );
    }

    /**
     * Creates a config action, which enables a config property if the condition is true.
     *
     * @param condition a condition that determines when the config property should be enabled
     * @return configuration action that enables the property associated with this condition builder
     */
    public @Nonnull ConfigConditionAction enableIf( @Nonnull ConfigCondition condition ) {
        // Enable actions carry no value, so null is passed.
        return buildAction( condition, Action.Enable, null );
    }

    /**
     * Creates a config action, which makes a property visible if the condition is true.
     *
     * @param condition a condition that determines when the property should be made visible
     * @return configuration action that makes the property associated with this condition builder visible
     */
    public @Nonnull ConfigConditionAction visibleIf( @Nonnull ConfigCondition condition ) {
        // Visible actions carry no value, so null is passed.
        return buildAction( condition, Action.Visible, null );
    }

    /**
     * Creates a config action, which sets the value of a config property if the condition is true.
     *
     * @param condition a condition that determines when the value should be set
     * @param value the value to set
     * @return configuration action that sets the value of the property associated with this condition builder
     */
    public @Nonnull ConfigConditionAction setValueActionIf( @Nonnull ConfigCondition condition, String value ) {
        return buildAction( condition, Action.SetValue, value );
    }

    /**
     * @param value Value that the property must be equal to for the resulting condition to be true
     * @return new condition
     */
    public @Nonnull ConfigCondition equalTo( Object value ) {
        return buildCondition( Operation.Equals, value );
    }

    /**
     * @param value value that must be contained within the property for the resulting condition to be true
     * @return new condition
     */
    public @Nonnull ConfigCondition contains( Object value ) {
        return buildCondition( Operation.Contains, value );
    }

    /**
     * @param value value which must contain the value of the associated property, for the resulting
     *            condition to be true
     * @return new condition
     */
    public @Nonnull ConfigCondition isIn( Object value ) {
        return buildCondition( Operation.IsIn, value );
    }

    /**
     * @param value value which the property has to be greater than, for the resulting condition to be true
     * @return new condition
     */
    public @Nonnull ConfigCondition gt( Object value ) {
        return buildCondition( Operation.GT, value );
    }

    /**
     * @param value value which the property has to be less than, for the resulting condition to be true
     * @return new condition
     */
    public @Nonnull ConfigCondition lt( Object value ) {
        return buildCondition( Operation.LT, value );
    }

    /**
     * @param condition a condition that determines when the action should be performed
     * @param action The action to perform
     * @param value The value, used for the action, may be {@code null}
     * @return The {@link ConfigConditionAction}
     */
    private @Nonnull ConfigConditionAction buildAction( @Nonnull ConfigCondition condition,
                                                        @Nonnull Action action,
                                                        String value ) {
        // The property key is checked here and not in prop(String). A builder with a null key can
        // therefore still create conditions, but creating an action from it throws.
        if( condition == null || propertyKey == null || action == null ) {
            throw new IllegalArgumentException( "null not allowed" );
        }
        return new ConfigConditionAction( action, propertyKey, condition, value );
    }

    /**
     * @param operation Operation to combine the property with the value
     * @param value Right side of the resulting condition
     * @return new condition
     */
    private @Nonnull ConfigCondition buildCondition( Operation operation, Object value ) {
        // Same conversion as in ConditionGenerator. For example, Boolean.TRUE becomes "true", and
        // null becomes the string "null".
        if( !(value instanceof String) ) {
            value = String.valueOf( value );
        }
        // Unlike ConditionGenerator.property, a null property key is not rejected here.
        return new ConfigCondition( operation, propertyKey, value );
    }

}
