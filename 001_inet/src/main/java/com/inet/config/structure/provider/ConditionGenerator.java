package com.inet.config.structure.provider;

import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigCondition.Operation;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigConditionAction.Action;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Helper class for creating {@link ConfigCondition}s.
 */
public class ConditionGenerator {
    /**
     * Function to kick off the {@code ConditionBuilder} methods.
     * 
     * <pre>
     * ... .createCondition()
     *     .property(TestProp.TYPE).equals().value(&quot;text&quot;);
     * ... .createCondition()
     *     .property(TestProp.TYPE).contains().value(&quot;text&quot;);
     * </pre>
     * 
     * @return {@link ConditionBuilderEmpty} for selecting a property key
     */
    public @Nonnull ConditionBuilderEmpty createCondition() {
        // Every call returns a new builder, so separate chains share no state.
        return new ConditionBuilderEmpty();
    }

    /**
     * Always returns false.
     * 
     * @return a condition that only allows {@code false}.
     */
    public @Nonnull ConfigCondition alwaysFalse() {
        // Returns the shared constant, not a new instance.
        return ConfigCondition.FALSE;
    }

    /**
     * Always returns true.
     * 
     * @return a condition that only allows {@code true}.
     */
    public @Nonnull ConfigCondition alwaysTrue() {
        // Returns the shared constant, not a new instance.
        return ConfigCondition.TRUE;
    }

    /**
     * Creates a {@link ConfigConditionAction} from the given parameters.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key
     * @param action The action to perform
     * @param value The value, used for the action, may be {@code null}
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction conditionActionFor( @Nonnull ConfigCondition condition,
                                                     @Nonnull ConfigKey propKey,
                                                     @Nonnull Action action,
                                                     String value ) {
        // The ConfigKey is reduced to its string key. A null propKey therefore throws
        // NullPointerException here, before the String overload can throw its
        // IllegalArgumentException.
        return conditionActionFor( condition, propKey.getKey(), action, value );
    }

    /**
     * Creates a {@link ConfigConditionAction} from the given parameters.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key
     * @param action The action to perform
     * @param value The value, used for the action, may be {@code null}
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction conditionActionFor( @Nonnull ConfigCondition condition,
                                                     @Nonnull String propKey,
                                                     @Nonnull Action action,
                                                     String value ) {
        // The value is the only argument allowed to be null and is not checked.
        if( condition == null || propKey == null || action == null ) {
            throw new IllegalArgumentException( "null not allowed" );
        }
        // The constructor takes the action first, then the key, the condition and the value.
        return new ConfigConditionAction( action, propKey, condition, value );
    }

    /**
     * Creates a {@link ConfigConditionAction} that enables the given property if the given condition is met.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key to enable
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey ) {
        // Enable actions carry no value, so null is passed.
        return conditionActionFor( condition, propKey, Action.Enable, null );
    }

    /**
     * Creates a {@link ConfigConditionAction} that enables the given property if the given condition is met.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key to enable
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction enableActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey ) {
        return conditionActionFor( condition, propKey, Action.Enable, null );
    }

    /**
     * Creates a {@link ConfigConditionAction} that makes the given property visible if the given condition is met.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key to make visible
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull ConfigKey propKey ) {
        // Visible actions carry no value, so null is passed.
        return conditionActionFor( condition, propKey, Action.Visible, null );
    }

    /**
     * Creates a {@link ConfigConditionAction} that makes the given property visible if the given condition is met.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key to make visible
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction visibleActionFor( @Nonnull ConfigCondition condition, @Nonnull String propKey ) {
        return conditionActionFor( condition, propKey, Action.Visible, null );
    }

    /**
     * Creates a {@link ConfigConditionAction} that sets the value of the given property if the given condition is met.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key to set the value for
     * @param value the value to set
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction setValueActionFor( @Nonnull ConfigCondition condition,
                                                    @Nonnull ConfigKey propKey,
                                                    String value ) {
        // The value is passed through unchecked, so a null value is allowed for SetValue too.
        return conditionActionFor( condition, propKey, Action.SetValue, value );
    }

    /**
     * Creates a {@link ConfigConditionAction} that sets the value of the given property if the given condition is met.
     * 
     * @param condition The {@link ConfigCondition} to test
     * @param propKey The property key to set the value for
     * @param value the value to set
     * @return The {@link ConfigConditionAction}
     * @throws IllegalArgumentException if a parameter is {@code null}.
     */
    public ConfigConditionAction setValueActionFor( @Nonnull ConfigCondition condition,
                                                    @Nonnull String propKey,
                                                    String value ) {
        return conditionActionFor( condition, propKey, Action.SetValue, value );
    }

    /**
     * Builds a {@link ConfigCondition} used by {@link ConfigConditionAction}s.
     */
    public static class ConditionBuilderEmpty {

        /**
         * @param key the key of the left property
         * @return the next stage of building this condition
         */
        public @Nonnull ConditionBuilderLeft property( String key ) {
            // Only null is rejected; an empty key is accepted.
            if( key == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            return new ConditionBuilderLeft( key );
        }

        /**
         * @param key the property that has the value checked when executing the condition
         * @return the next stage of building this condition
         */
        public @Nonnull ConditionBuilderLeft property( ConfigKey key ) {
            // Checked here because key.getKey() would otherwise throw NullPointerException instead
            // of IllegalArgumentException.
            if( key == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            return property( key.getKey() );
        }

        /**
         * Combines several conditions with the AND operation.
         * 
         * @param args operands
         * @return the resulting condition
         */
        public @Nonnull ConfigCondition and( @Nonnull ConfigCondition... args ) {
            // Only the array is checked; null elements inside it are not rejected.
            if( args == null || args.length == 0 ) {
                throw new IllegalArgumentException( "must contain at least one element" );
            } else if( args.length == 1 ) {
                // A single operand is returned unchanged instead of being wrapped, so and(c)
                // returns c itself.
                return args[0];
            }
            // Each condition becomes one operand of the And.
            return new ConfigCondition( Operation.And, (Object[])args );
        }

        /**
         * Negates a condition.
         * 
         * @param c condition to negate
         * @return the resulting condition
         */
        public @Nonnull ConfigCondition not( @Nonnull ConfigCondition c ) {
            if( c == null ) {
                throw new IllegalArgumentException( "null not allowed" );
            }
            // Wraps exactly one operand. Nested negations are not simplified.
            return new ConfigCondition( Operation.Not, c );
        }

        /**
         * Combines several conditions with the OR operation.
         * 
         * @param args list of conditions
         * @return the new condition
         */
        public @Nonnull ConfigCondition or( @Nonnull ConfigCondition... args ) {
            if( args == null || args.length == 0 ) {
                throw new IllegalArgumentException( "must contain at least one element" );
            } else if( args.length == 1 ) {
                // As with and, a single operand is returned unchanged.
                return args[0];
            }
            return new ConfigCondition( Operation.Or, (Object[])args );
        }
    }

    /**
     * Builds a {@link ConfigCondition} used by {@link ConfigConditionAction}s.
     */
    public static class ConditionBuilderLeft {

        /**
         * Never null, because the only caller, ConditionBuilderEmpty.property, rejects null first.
         */
        private String key;

        /**
         * Private, so instances only come from ConditionBuilderEmpty.property.
         */
        private ConditionBuilderLeft( String key ) {
            this.key = key;
        }

        /**
         * @return operation performer on two operators, returning {@code true}, if both are the same. In case the
         *         property value is an array (e.&nbsp;g. multi-select), equals means that the array contains the given
         *         value.
         */
        public @Nonnull ConditionBuilderNeedsRight equals() {
            // This no-argument method overloads Object.equals(Object) and does not override it, so
            // it has no effect on equality of builders.
            return new ConditionBuilderNeedsRight( key, Operation.Equals );
        }

        /**
         * @return operation performer on two operators, returning {@code true}, if the second operand is contained in
         *         the first operand
         */
        public @Nonnull ConditionBuilderNeedsRight contains() {
            return new ConditionBuilderNeedsRight( key, Operation.Contains );
        }

        /**
         * @return operation performer on two operators, returning {@code true}, if the first operand is contained in
         *         second operand
         */
        public @Nonnull ConditionBuilderNeedsRight isIn() {
            return new ConditionBuilderNeedsRight( key, Operation.IsIn );
        }

        /**
         * @return operation performer on two operators, returning {@code true}, if the first operand is greater than
         *         second operand
         */
        public @Nonnull ConditionBuilderNeedsRight gt() {
            return new ConditionBuilderNeedsRight( key, Operation.GT );
        }

        /**
         * @return operation performer on two operators, returning {@code true}, if the first operand is less than
         *         second operand
         */
        public @Nonnull ConditionBuilderNeedsRight lt() {
            return new ConditionBuilderNeedsRight( key, Operation.LT );
        }
    }

    /**
     * Builds a {@link ConfigCondition} used by {@link ConfigConditionAction}s.
     */
    public static class ConditionBuilderNeedsRight {

        private Operation op;

        private String key;

        /**
         * Private, so instances only come from the operation methods of ConditionBuilderLeft.
         */
        private ConditionBuilderNeedsRight( String key, Operation op ) {
            this.key = key;
            this.op = op;
        }

        /**
         * @param value value to test against
         * @return the next stage of building this condition
         */
        public @Nonnull ConfigCondition value( @Nullable Object value ) {
            // Non-String values are stored as text. For example, the Integer 5 becomes "5", and
            // null becomes the string "null".
            if( !(value instanceof String) ) {
                value = String.valueOf( value );
            }
            // The operands are the left property key, then the right value.
            return new ConfigCondition( op, key, value );
        }
    }

}
