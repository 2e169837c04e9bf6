package com.inet.lib.ui;

import java.util.Arrays;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Builder class for easier creation of {@link UICondition}
 */
public class UIConditionBuilder {

    @Nonnull
    private Consumer<UICondition> accessor;

    @Nonnull
    private UICondition condition;

    /**
     * Create a condition which compares a property with a value.<br>
     * The first key in params has to be of type {@link String}
     *
     * @param accessor
     *            allows to register the result
     * @param op
     *            the operation
     * @param params
     *            the parameters; if the condition is not a comparison but a logical operator see
     *            {@link UICondition}
     */
    public UIConditionBuilder( @Nonnull Consumer<UICondition> accessor, @Nonnull UIConditionOperator op,
                               @Nonnull Object @Nonnull... params ) {
        this.accessor = accessor;
        this.condition = new UICondition( op, params );
        // The condition is published immediately, so the target is set even if no and/or/not
        // follows.
        accessor.accept( this.condition );
    }

    /**
     * Add another single property comparison to this condition. Multiple property comparisons are combined with the
     * {@link UIConditionOperator#AND} operator.
     *
     * @param prop
     *            the key that should be used for the comparison
     * @param operator
     *            the operator of the condition
     * @param value
     *            the other value
     * @return this builder
     */
    public @Nonnull UIConditionBuilder and( @Nonnull ConditionalLocalizedKey prop, @Nonnull UIConditionOperator operator,
                                            @Nonnull Object value ) {
        return and( prop.getKey(), operator, value );
    }

    /**
     * Add another single property comparison to this condition. Multiple property comparisons are combined with the
     * {@link UIConditionOperator#AND} operator.
     *
     * @param propKey
     *            the key that should be used for the comparison
     * @param operator
     *            the operator of the condition
     * @param value
     *            the other value
     * @return this builder
     */
    public @Nonnull UIConditionBuilder and( @Nonnull String propKey, @Nonnull UIConditionOperator operator,
                                            @Nonnull Object value ) {
        UICondition add = new UICondition( operator, propKey, value );
        // Repeated and() calls extend one flat AND instead of nesting: a.and(b).and(c) gives
        // AND(a,b,c). After an or(), the whole so far is wrapped: AND(OR(a,b),c).
        if( condition.getOperator() == UIConditionOperator.AND ) {
            Object[] params = condition.getParams();
            // The params array is copied into a new condition rather than grown in place, so the
            // condition already handed to the accessor is not changed.
            Object[] newParams = Arrays.copyOf( params, params.length + 1 );
            newParams[newParams.length - 1] = add;
            condition = new UICondition( UIConditionOperator.AND, newParams );
        } else {
            condition = new UICondition( UIConditionOperator.AND, condition, add );
        }
        // condition is a new object on every call, so it must be handed to the accessor again.
        accessor.accept( condition );
        return this;
    }

    /**
     * Add another single property comparison to this condition. Multiple property comparisons are combined with the
     * {@link UIConditionOperator#OR} operator.
     *
     * @param prop
     *            the key that should be used for the comparison
     * @param operator
     *            the operator of the condition
     * @param value
     *            the other value
     * @return this builder
     */
    public @Nonnull UIConditionBuilder or( @Nonnull ConditionalLocalizedKey prop, @Nonnull UIConditionOperator operator,
                                           @Nonnull Object value ) {
        return or( prop.getKey(), operator, value );
    }

    /**
     * Add another single property comparison to this condition. Multiple property comparisons are combined with the
     * {@link UIConditionOperator#OR} operator.
     *
     * @param propKey
     *            the key that should be used for the comparison
     * @param operator
     *            the operator of the condition
     * @param value
     *            the other value
     * @return this builder
     */
    public @Nonnull UIConditionBuilder or( @Nonnull String propKey, @Nonnull UIConditionOperator operator,
                                           @Nonnull Object value ) {
        UICondition add = new UICondition( operator, propKey, value );
        // Mirrors and(): repeated or() calls extend one flat OR, e.g. OR(a,b,c); otherwise the
        // whole so far is wrapped.
        if( condition.getOperator() == UIConditionOperator.OR ) {
            Object[] params = condition.getParams();
            Object[] newParams = Arrays.copyOf( params, params.length + 1 );
            newParams[newParams.length - 1] = add;
            condition = new UICondition( UIConditionOperator.OR, newParams );
        } else {
            condition = new UICondition( UIConditionOperator.OR, condition, add );
        }
        accessor.accept( condition );
        return this;
    }

    /**
     * Negate this condition
     *
     * @return this builder
     */
    public UIConditionBuilder not() {
        // Negates everything built so far. A later and() then gives AND(NOT(...), x).
        condition = new UICondition( UIConditionOperator.NOT, condition );
        accessor.accept( condition );
        return this;
    }

}
