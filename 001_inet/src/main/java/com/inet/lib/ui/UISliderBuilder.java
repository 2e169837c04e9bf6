package com.inet.lib.ui;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builder for slider properties.
 */
public class UISliderBuilder
{
    @Nonnull
    private final UIPropertyContainer container;

    UISliderBuilder( @Nonnull UIPropertyContainer container )
    {
        this.container = container;
    }

    /**
     * Adds a UISliderProperty, takes label and tooltip from properties file.
     *
     * @param key of the property
     * @param min slider start
     * @param max slider end
     * @param step the step width
     * @return the new UISliderProperty
     */
    @Nonnull
    public UISliderProperty create( @Nonnull String key, double min, double max, double step )
    {
        // The label comes from translate(key). The next overload then looks up the tooltip under
        // key + ".tooltip", for example "zoom.tooltip" for key "zoom".
        return create( key, container.getTranslator().translate( key ), min, max, step );
    }

    /**
     * Adds a UISliderProperty, tooltip is taken from properties file.
     *
     * @param key of the property
     * @param label of the property
     * @param min slider start
     * @param max slider end
     * @param step the step width
     * @return the new UISliderProperty
     */
    @Nonnull
    public UISliderProperty create( @Nonnull String key, @Nullable String label, double min, double max, double step )
    {
        // translateOptional may return null, which leaves the slider without a tooltip.
        return create( key, label, container.getTranslator().translateOptional( key + ".tooltip" ), min, max, step );
    }

    /**
     * Adds a UISliderProperty.
     *
     * @param key of the property
     * @param label of the property
     * @param tooltip of the property
     * @param min slider start
     * @param max slider end
     * @param step the step width
     * @return the new UISliderProperty
     */
    @Nonnull
    public UISliderProperty create( @Nonnull String key, @Nullable String label, @Nullable String tooltip, double min, double max, double step )
    {
        // The range is validated in the UISliderProperty constructor, which runs before custom()
        // is called. An invalid min, max or step therefore throws IllegalArgumentException and
        // adds nothing to the container.
        return container.custom( new UISliderProperty( key, label, tooltip, min, max, step ) );
    }
}
