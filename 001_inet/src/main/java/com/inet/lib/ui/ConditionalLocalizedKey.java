package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A version of {@link LocalizedKey} that allows to set conditions for when the property should be visible or enabled.
 */
@JsonData
class ConditionalLocalizedKey extends LocalizedKey {

    /**
     * Both conditions stay null until a builder or setter assigns them.
     */
    private UICondition visible;

    private UICondition enabled;

    /**
     * @param key
     *            the key
     * @param label
     *            the label
     */
    ConditionalLocalizedKey( @Nonnull String key, String label ) {
        super( key, label );
    }

    /**
     * Set when this property should be visible
     *
     * @param prop
     *            the key that should be used for the condition
     * @param operator
     *            the operator of the condition
     * @param value
     *            the value to compare with
     * @return a builder
     */
    public @Nonnull UIConditionBuilder visibleWhen( @Nonnull ConditionalLocalizedKey prop,
                                                    @Nonnull UIConditionOperator operator, @Nonnull Object value ) {
        // The condition refers to the other property only by its key string.
        return visibleWhen( prop.getKey(), operator, value );
    }

    /**
     * Set when this property should be visible
     *
     * @param key
     *            the key that should be used for the condition
     * @param operator
     *            the operator of the condition
     * @param value
     *            the value to compare with
     * @return a builder
     */
    public @Nonnull UIConditionBuilder visibleWhen( @Nonnull String key, @Nonnull UIConditionOperator operator,
                                                    @Nonnull Object value ) {
        // The builder writes its condition into visible as soon as it is created, and again after
        // every and/or/not. The field always holds the latest combined condition. Calling
        // visibleWhen again replaces any earlier visibility condition.
        return new UIConditionBuilder( c -> visible = c, operator, key, value );
    }

    /**
     * Set when this property should be visible
     *
     * @param cond the condition
     */
    public void setVisibleWhen( @Nullable UICondition cond ) {
        // Passing null removes the visibility condition.
        visible = cond;
    }

    /**
     * @return when this property should be visible
     */
    public @Nullable UICondition getVisibleWhen() {
        return visible;
    }

    /**
     * Set when this property should be enabled
     *
     * @param prop
     *            the key that should be used for the condition
     * @param operator
     *            the operator of the condition
     * @param value
     *            the value to compare with
     * @return a builder
     */
    public @Nonnull UIConditionBuilder enabledWhen( @Nonnull ConditionalLocalizedKey prop,
                                                    @Nonnull UIConditionOperator operator, @Nonnull Object value ) {
        // The condition refers to the other property only by its key string.
        return enabledWhen( prop.getKey(), operator, value );
    }

    /**
     * Set when this property should be enabled
     *
     * @param key
     *            the key that should be used for the condition
     * @param operator
     *            the operator of the condition
     * @param value
     *            the value to compare with
     * @return a builder
     */
    public @Nonnull UIConditionBuilder enabledWhen( @Nonnull String key, @Nonnull UIConditionOperator operator,
                                                    @Nonnull Object value ) {
        // Works like visibleWhen but writes to enabled; a new call replaces the previous enabled
        // condition.
        return new UIConditionBuilder( c -> enabled = c, operator, key, value );
    }

    /**
     * Set when this property should be enabled
     *
     * @param cond the condition
     */
    public void setEnabledWhen( @Nullable UICondition cond ) {
        enabled = cond;
    }

    /**
     * @return when this property should be enabled
     */
    public @Nullable UICondition getEnabledWhen() {
        return enabled;
    }
}
