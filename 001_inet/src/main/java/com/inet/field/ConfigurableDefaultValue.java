package com.inet.field;

import javax.annotation.Nullable;

/**
 * A field whose default value can be configured by the administrator.
 */
public interface ConfigurableDefaultValue
{

    /**
     * @return the default value
     */
    @Nullable
    Object getDefaultValue();

    /**
     * @param value the default value as string
     */
    void setDefaultValue( @Nullable String value );
}
