package com.inet.field;

/**
 * A field whose value is chosen from options.
 */
public interface SelectableField
{

    /**
     * @return true, if a value that is not an option can be entered
     */
    boolean allowsCustomValue();

    /**
     * @return true, if several options can be chosen
     */
    boolean allowsMultipleValues();
}
