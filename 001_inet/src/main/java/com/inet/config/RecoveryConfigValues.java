package com.inet.config;

import javax.annotation.Nonnull;

/**
 * Base class for {@link ConfigValues} that are used as recovery values.
 */
public abstract class RecoveryConfigValues extends ConfigValues {

    /**
     * Creates a {@link ConfigValues} with given keys.
     *
     * @param keys the keys
     */
    public RecoveryConfigValues(@Nonnull ConfigKey... keys) {
        // Adds nothing to ConfigValues; subclasses differ only by type.
        super(keys);
    }

    /**
     * Create ConfigValues for derived class.
     */
    public RecoveryConfigValues() {
    }

}
