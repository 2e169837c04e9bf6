package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A named group of properties that can carry an icon, be collapsible and show a header property.
 * The translator is transient, so it is not serialized with the group.
 */
@JsonData
public class UIGroup extends ConditionalLocalizedKey implements UIPropertyContainer {

    /**
     * The icon to display the group
     */
    private String                        icon;

    /**
     * whether the group can be collapsible
     */
    private boolean                       collapsible;

    /**
     * whether the group is per default expanded. Only selectable when collapsible is set
     */
    private Boolean                       expanded;

    /**
     * a condition to expand the group
     */
    private UICondition                   expandedWhen;

    /**
     * the header is placed as property next to the expand arrow
     */
    private UIProperty                    headerProperty;

    /**
     * the containing properties
     */
    private @Nonnull final List<@Nonnull UIProperty>      props = new ArrayList<>();

    /**
     * translator to create properties or translate keys
     */
    private @Nonnull final transient UITranslator         translator;

    /**
     * The group keeps this translator for all later label, tooltip and placeholder lookups of its
     * builders.
     */
    UIGroup(@Nonnull UITranslator translator, @Nonnull String key, String label) {
        super(key, label);
        this.translator = translator;
    }

    /**
     * Use an icon by class name for this group
     *
     * @param iconClass - the css class of the icon
     * @return the group
     */
    public @Nonnull UIGroup icon(@Nullable String iconClass) {
        this.icon = iconClass;
        return this;
    }

    /**
     * Make the group collapsible
     *
     * @return the group
     */
    public @Nonnull UIGroup collapsible() {
        collapsible = true;
        return this;
    }

    /**
     * Make the group collapsible
     *
     * @param expanded - whether the group is expanded or not
     * @return the group
     */
    public @Nonnull UIGroup collapsible(boolean expanded) {
        // expanded is a Boolean and stays null unless this overload is used, so collapsible()
        // alone leaves the expansion state unset.
        collapsible = true;
        this.expanded = expanded;
        return this;
    }

    /**
     * Add a header property
     *
     * @param <T> property class
     * @param prop - the property
     * @return the property
     */
    public <T extends UIProperty> @Nonnull T header(@Nonnull T prop) {
        // Removing the property first keeps it from showing both as header and in the body. Only
        // its first occurrence is removed, and any earlier header is not put back into props.
        props.remove(prop);
        headerProperty = prop;
        return prop;
    }

    /**
     * Create a checkbox header property
     *
     * @param key - identifier property
     * @return the property
     */
    public @Nonnull UIProperty headerCheckbox(@Nonnull String key) {
        // For example, key "mode" gets the label translate("mode") and then the tooltip from
        // translateOptional("mode.tooltip").
        return headerCheckbox(key, getTranslator().translate(key));
    }

    /**
     * Create a checkbox header property
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty headerCheckbox(@Nonnull String key, @Nullable String label) {
        return headerCheckbox(key, label, getTranslator().translateOptional(key + ".tooltip"));
    }

    /**
     * Create a checkbox header property
     *
     * @param key - identifier property
     * @param label - the label (overwrites optional translation by key)
     * @param tooltip - the tooltip (overwrites optional translation by key)
     * @return the property
     */
    public @Nonnull UIProperty headerCheckbox(@Nonnull String key, @Nullable String label, @Nullable String tooltip) {
        // The checkbox only becomes the header and is never added to props.
        return header(new UICheckboxProperty(key, label, tooltip, null));
    }

    /**
     * When expanding condition is used it must evaluate to true to expand the group
     *
     * @param prop - the property whose key is checked
     * @param operator - the operator of the condition
     * @param value - the value to compare with
     * @return a new instance of the {@link UIConditionBuilder}
     */
    public @Nonnull UIConditionBuilder expandedWhen(@Nonnull ConditionalLocalizedKey prop, @Nonnull UIConditionOperator operator, @Nonnull Object value) {
        return expandedWhen(prop.getKey(), operator, value);
    }

    /**
     * When expanding condition is used it must evaluate to true to expand the group
     *
     * @param key - the key of the property to check
     * @param operator - the operator of the condition
     * @param value - the value to compare with
     * @return a new instance of the {@link UIConditionBuilder}
     */
    public @Nonnull UIConditionBuilder expandedWhen(@Nonnull String key, @Nonnull UIConditionOperator operator, @Nonnull Object value) {
        // An expand condition implies collapsible. The condition is stored only when the builder
        // passes it to this callback, so an unfinished builder leaves expandedWhen unchanged.
        collapsible = true;
        return new UIConditionBuilder(c -> expandedWhen = c, operator, key, value);
    }

    /**
     * This marks the group collapsible even when null clears the condition.
     */
    public void setExpandedWhen(@Nullable UICondition expandedWhen) {
        this.collapsible = true;
        this.expandedWhen = expandedWhen;
    }

    /**
     * Get the active condition to expand the group
     *
     * @return the expanded When
     */
    public @Nullable UICondition getExpandedWhen() {
        return expandedWhen;
    }

    public @Nullable UIProperty getHeaderProperty() {
        return headerProperty;
    }

    @Override
    public <T extends UIProperty> @Nonnull T custom(@Nonnull T prop) {
        // The assert runs only with assertions enabled. Duplicates are allowed and the insertion
        // order is kept.
        assert prop != null;
        props.add(prop);
        return prop;
    }

    @Override
    public @Nonnull List<@Nonnull UIProperty> getProperties() {
        // This is the group's own list, so changes to it change the group.
        return props;
    }

    @Override
    public @Nonnull UITranslator getTranslator() {
        return translator;
    }
}
