package com.inet.logging;

import java.util.Properties;

import javax.annotation.Nullable;

/**
 * Describes a log source.
 */
public interface SourceDescription {

    /**
     * Get the source of this log
     *
     * @return the source
     */
    Object getSource();

    /**
     * Get additional information about the source
     *
     * @return properties with additional information about the source
     */
    @Nullable
    Properties getProperties();
}
