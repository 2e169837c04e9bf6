package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A section that holds child properties in the order they were added. Its translator supplies
 * labels for the builders that add children to this section.
 */
@JsonData
public class UISectionProperty extends UIProperty implements UIPropertyContainer
{
    public static final String TYPE_SECTION = "ui-section";
    public static final String VARIANT_ADVANCED = "advanced";
    public static final String VARIANT_INDENT = "indent";

    @Nonnull
    private final List<@Nonnull UIProperty> props;

    /**
     * Marked transient, so the translator is not part of the serialized state of the section.
     */
    @Nonnull
    private final transient UITranslator translator;

    @Nullable
    private String variant;

    private boolean collapsible;

    /**
     * A Boolean rather than a boolean, so null can mean "not specified". Calling collapsible()
     * with no argument leaves it null.
     */
    @Nullable
    private Boolean expanded;

    /**
     * Package-private, so sections are created only from inside this package. A null variant
     * selects the default style.
     */
    UISectionProperty(@Nonnull UITranslator translator, @Nonnull String key, @Nullable String label, @Nullable String variant )
    {
        super( TYPE_SECTION, key, label, null );
        this.props = new ArrayList<>();
        this.translator = translator;
        this.variant = variant;
    }

    /**
     * Mark this section collapsible.
     *
     * @return this, for chaining
     */
    @Nonnull
    public UISectionProperty collapsible()
    {
        this.collapsible = true;
        return this;
    }

    /**
     * Mark this section collapsible and set its initial expansion state.
     *
     * @param expanded initial expansion state
     * @return this, for chaining
     */
    @Nonnull
    public UISectionProperty collapsible( boolean expanded )
    {
        this.collapsible = true;
        this.expanded = expanded;
        return this;
    }

    /**
     * Set the style variant (one of the VARIANT_* hints).
     *
     * @param variant the variant, or null for the default style
     * @return this, for chaining
     */
    @Nonnull
    public UISectionProperty variant( @Nullable String variant )
    {
        this.variant = variant;
        return this;
    }

    /**
     * Appends in call order, which is the order getProperties() returns. Returns the argument so
     * the caller can keep configuring it.
     */
    @Override
    public <T extends UIProperty> @Nonnull T custom( @Nonnull T p )
    {
        props.add( p );
        return p;
    }

    @Override
    public @Nonnull List<@Nonnull UIProperty> getProperties()
    {
        // Returns the live list, not a copy, so changes the caller makes show up in this section.
        return this.props;
    }

    /**
     * @return the style variant, or null for the default style
     */
    @Nullable
    public String getVariant()
    {
        return variant;
    }

    /**
     * @return the initial expansion state, or null if not specified
     */
    @Nullable
    public Boolean getExpanded()
    {
        return expanded;
    }

    /**
     * @return true if this section is collapsible
     */
    public boolean isCollapsible()
    {
        return collapsible;
    }

    @Override
    public @Nonnull UITranslator getTranslator()
    {
        return translator;
    }

}
