package com.inet.field;

/**
 * A field whose default value can be configured by the administrator.
 */
public interface ConfigurableDefaultValue
{
}
