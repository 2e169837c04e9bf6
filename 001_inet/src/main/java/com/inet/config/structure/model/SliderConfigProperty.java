/*
 * Describes a slider property: its type is fixed to SIMPLE_SLIDER, its value is given as text, it
 * has two bounds each with a number and an optional label, and a flag says whether the current
 * value is shown. There are no getters; the fields are only set by the constructors.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A property whose value is chosen with a slider between two bounds.
 */
@JsonData
public class SliderConfigProperty extends ConfigProperty
{

    /**
     * A bound of the slider.
     */
    @JsonData
    public static class SliderBound
    {

        private double value;

        private String label;

        /**
         * Create a new bound
         *
         * @param value the value at the bound
         * @param label the display name at the bound, or null to show the value
         */
        public SliderBound( double value, @Nullable String label )
        {
            this.value = value;
            // A null label means the bound shows its number instead.
            this.label = label;
        }
    }

    private SliderBound lowerBound;

    private SliderBound upperBound;

    private boolean     showValue;

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param name the display name
     * @param value the value
     * @param tooltip the tooltip
     * @param lowerBound the lower bound
     * @param upperBound the upper bound
     * @param showValue if the value is shown above the knob
     */
    public SliderConfigProperty( int sortid, @Nonnull String key, String name, String value, @Nullable String tooltip, SliderBound lowerBound,
                                 SliderBound upperBound, boolean showValue )
    {
        // Type and placeholder are fixed here, so callers can't choose them.
        super( sortid, key, SIMPLE_SLIDER, name, value, tooltip, null );
        this.lowerBound = lowerBound;
        this.upperBound = upperBound;
        this.showValue = showValue;
    }
}
