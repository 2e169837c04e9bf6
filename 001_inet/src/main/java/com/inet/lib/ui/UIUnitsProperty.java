package com.inet.lib.ui;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.UnitConfigProperty;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * This property shows a numeric input with unit selection.<br>
 */
@JsonData
public class UIUnitsProperty extends UIPlaceholderProperty
{

    /**
     * All units to select from.
     */
    @Nonnull
    private List<UnitConfigProperty.Unit> units;

    /**
     * If whole numbers are preferred over decimals.
     */
    private boolean preferWholeNumbers;

    /**
     * The unit shown initially.
     */
    private UnitConfigProperty.Unit initialDisplayUnit;

    /**
     * @param type of the property, {@link UIProperty#type}
     * @param key of the property, {@link UIProperty#key}
     * @param label of the property, {@link UIProperty#label}
     * @param tooltip of the property, {@link UIProperty#tooltip}
     * @param placeholder of the property, {@link UIPlaceholderProperty#placeholder}
     * @param units to select from
     */
    public UIUnitsProperty( @Nonnull String type, @Nonnull String key, String label, String tooltip, String placeholder, @Nonnull List<UnitConfigProperty.Unit> units )
    {
        // This constructor defaults preferWholeNumbers to true and leaves initialDisplayUnit null.
        this( type, key, label, tooltip, placeholder, units, true );
    }

    /**
     * @param type of the property, {@link UIProperty#type}
     * @param key of the property, {@link UIProperty#key}
     * @param label of the property, {@link UIProperty#label}
     * @param tooltip of the property, {@link UIProperty#tooltip}
     * @param placeholder of the property, {@link UIPlaceholderProperty#placeholder}
     * @param units to select from
     * @param preferWholeNumbers if whole numbers are preferred over decimals
     */
    public UIUnitsProperty( @Nonnull String type, @Nonnull String key, String label, String tooltip, String placeholder, @Nonnull List<UnitConfigProperty.Unit> units, boolean preferWholeNumbers )
    {
        super( type, key, label, tooltip, placeholder );
        // The caller's list is stored as is, so later changes to that list show up in this
        // property.
        this.units = units;
        // initialDisplayUnit stays null with this constructor.
        this.preferWholeNumbers = preferWholeNumbers;
    }

    /**
     * @param type of the property, {@link UIProperty#type}
     * @param key of the property, {@link UIProperty#key}
     * @param label of the property, {@link UIProperty#label}
     * @param tooltip of the property, {@link UIProperty#tooltip}
     * @param placeholder of the property, {@link UIPlaceholderProperty#placeholder}
     * @param units to select from
     * @param initialDisplayUnit the unit shown initially
     */
    public UIUnitsProperty( @Nonnull String type, @Nonnull String key, String label, String tooltip, String placeholder, @Nonnull List<UnitConfigProperty.Unit> units, UnitConfigProperty.Unit initialDisplayUnit )
    {
        // With this constructor preferWholeNumbers stays false, whereas the six-argument
        // constructor passes true. initialDisplayUnit may be null.
        super( type, key, label, tooltip, placeholder );
        this.units = units;
        this.initialDisplayUnit = initialDisplayUnit;
    }
}
