package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Bounded slider property with a double value.
 */
@JsonData
public class UISliderProperty extends UIProperty
{

    /**
     * Presentation format for the slider label and value output.
     */
    @JsonData
    public enum Format
    {
        INTEGER,
        DECIMAL,
        PERCENT
    }

    private final double min;

    private final double max;

    private final double step;

    @Nonnull
    private Format format = Format.DECIMAL;

    /**
     * The default is one fraction digit. setMaximumFractionDigits accepts only 0 to 20 inclusive.
     */
    private int maximumFractionDigits = 1;

    @Nullable
    private String suffix;

    private boolean showBounds;

    /**
     * showProgress is on by default, while showBounds starts out false.
     */
    private boolean showProgress = true;

    /**
     * Create a slider property. The range is inclusive; step is a positive offset from min and value is a double.
     *
     * @param key of the property, {@link UIProperty#key}
     * @param label of the property
     * @param tooltip of the property
     * @param min inclusive slider start
     * @param max inclusive slider end
     * @param step positive value offset added from min
     */
    public UISliderProperty( @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                             double min, double max, double step )
    {
        // "ui-slider" is the default type string. Subclasses can pass their own type through the
        // protected constructor.
        this( "ui-slider", key, label, tooltip, min, max, step );
    }

    protected UISliderProperty( @Nonnull String type, @Nonnull String key, @Nullable String label, @Nullable String tooltip,
                             double min, double max, double step )
    {
        super( type, key, label, tooltip );
        // NaN and infinities fail isFinite. The max - min check catches overflow: min =
        // -Double.MAX_VALUE and max = Double.MAX_VALUE gives an infinite range and is rejected.
        // min == max is rejected too. A step larger than the range is accepted.
        if( !Double.isFinite( min ) || !Double.isFinite( max ) || min >= max || !Double.isFinite( max - min )
            || !Double.isFinite( step ) || step <= 0 )
        {
            throw new IllegalArgumentException( "Slider requires finite min < max and a positive finite step" );
        }
        this.min = min;
        this.max = max;
        this.step = step;
    }

    /**
     * Return the inclusive minimum slider value.
     *
     * @return the minimum value
     */
    public double getMin()
    {
        return min;
    }

    /**
     * Return the inclusive maximum slider value.
     *
     * @return the maximum value
     */
    public double getMax()
    {
        return max;
    }

    /**
     * Return the positive value offset added from min for each slider position.
     *
     * @return the step value
     */
    public double getStep()
    {
        return step;
    }

    /**
     * Return the presentation format.
     *
     * @return the format
     */
    @Nonnull
    public Format getFormat()
    {
        return format;
    }

    /**
     * Return the maximum number of fraction digits shown for a value.
     *
     * @return the maximum fraction digits
     */
    public int getMaximumFractionDigits()
    {
        return maximumFractionDigits;
    }

    /**
     * Return an optional unit suffix appended to the value. PERCENT provides its own suffix.
     *
     * @return the unit suffix or null
     */
    @Nullable
    public String getSuffix()
    {
        return suffix;
    }

    /**
     * @return true if the minimum and maximum value are shown next to the slider
     */
    public boolean isShowBounds()
    {
        return showBounds;
    }

    /**
     * @return true if the slider value is highlighted as progress
     */
    public boolean isShowProgress()
    {
        return showProgress;
    }

    /**
     * Set the presentation format. PERCENT cannot be combined with a suffix.
     *
     * @param format the format
     * @return this
     */
    @Nonnull
    public UISliderProperty setFormat( @Nonnull Format format )
    {
        // A null format throws NullPointerException before the suffix rule is checked.
        Objects.requireNonNull( format );
        // PERCENT and a non-empty suffix exclude each other. Both setters check this, so the order
        // of calls does not matter: setSuffix("MB").setFormat(PERCENT) throws, and so does the
        // reverse. An empty suffix counts as no suffix.
        if( format == Format.PERCENT && suffix != null && !suffix.isEmpty() )
        {
            throw new IllegalArgumentException( "PERCENT supplies its own suffix" );
        }
        this.format = format;
        return this;
    }

    /**
     * Set the maximum number of fraction digits.
     *
     * @param maximumFractionDigits value between 0 and 20
     * @return this
     */
    @Nonnull
    public UISliderProperty setMaximumFractionDigits( int maximumFractionDigits )
    {
        if( maximumFractionDigits < 0 || maximumFractionDigits > 20 )
        {
            throw new IllegalArgumentException( "Fraction digits must be between 0 and 20" );
        }
        this.maximumFractionDigits = maximumFractionDigits;
        return this;
    }

    /**
     * Set an optional unit suffix appended to the value.
     *
     * @param suffix the unit suffix like "MB" or null
     * @return this
     */
    @Nonnull
    public UISliderProperty setSuffix( @Nullable String suffix )
    {
        // This is the same rule seen from the other side. Once PERCENT is set, only a null or
        // empty suffix is allowed.
        if( format == Format.PERCENT && suffix != null && !suffix.isEmpty() )
        {
            throw new IllegalArgumentException( "PERCENT supplies its own suffix" );
        }
        this.suffix = suffix;
        return this;
    }

    /**
     * Show or hide the minimum and maximum value next to the slider.
     *
     * @param showBounds true to show the bounds
     * @return this
     */
    @Nonnull
    public UISliderProperty setShowBounds( boolean showBounds )
    {
        this.showBounds = showBounds;
        return this;
    }

    /**
     * Show or hide the highlighted progress before the slider value.
     *
     * @param showProgress true to show progress
     * @return this
     */
    @Nonnull
    public UISliderProperty setShowProgress( boolean showProgress )
    {
        this.showProgress = showProgress;
        return this;
    }
}
