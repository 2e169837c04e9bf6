/*
 * Describes a number property that the client can show in several units, each given by a factor
 * and a label, with the first unit being that of the stored value.
 */
package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A number property that the client shows in one of several units, for example seconds or minutes.
 */
@JsonData
public class UnitConfigProperty extends ConfigProperty
{

    /**
     * A unit: the shown number is the stored value multiplied by the factor.
     */
    @JsonData
    public static class Unit
    {

        /**
         * The shown number is the stored value times the factor; for a stored value of 120 seconds
         * and a factor of 1./60 the client shows 2 minutes.
         */
        private double factor;

        private String label;

        /**
         * Create a new unit
         *
         * @param factor the factor from the stored value to the shown number, for example 1./60 for minutes of a value
         *            in seconds
         * @param label the display name
         */
        public Unit( double factor, String label )
        {
            this.factor = factor;
            this.label = label;
        }
    }

    /**
     * Order matters here: the first entry is the unit of the stored value. The list is kept as
     * given.
     */
    private List<Unit> units;

    /**
     * Create a new instance
     *
     * @param sortid the sort id
     * @param key the key
     * @param type the type
     * @param name the display name
     * @param value the value
     * @param tooltip the tooltip
     * @param units the units, the first is the unit of the stored value
     * @param placeholder the placeholder
     */
    public UnitConfigProperty( int sortid, @Nonnull String key, @Nonnull String type, String name, @Nullable Object value,
                               @Nullable String tooltip, List<Unit> units, @Nullable String placeholder )
    {
        super( sortid, key, type, name, value, tooltip, placeholder );
        this.units = units;
    }
}
