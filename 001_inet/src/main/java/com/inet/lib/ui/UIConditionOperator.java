package com.inet.lib.ui;

import com.inet.annotations.JsonData;

/**
 * Defines the operations that can be used within a {@link UICondition}.
 */
@JsonData
public enum UIConditionOperator {
    /**
     * Is equals operator for comparing {@link String} and {@link Number}
     */
    EQ,
    /**
     * Is greater than operator for comparing {@link Number}
     */
    GT,
    /**
     * Is greater or equal than operator for comparing {@link Number}
     */
    GE,
    /**
     * Is less than operator for comparing {@link Number}
     */
    LT,
    /**
     * Is less or equal than operator for comparing {@link Number}
     */
    LE,
    /**
     * Is equal operator for length comparison. For values which are out of range the result is always false.
     */
    LEN_EQ,
    /**
     * Is greater than operator for length comparison. For values which are out of range the result is always false.
     */
    LEN_GT,
    /**
     * Is greater or equal than operator for length comparison. For values which are out of range the result is always
     * false.
     */
    LEN_GE,
    /**
     * Is less than operator for length comparison. For values which are out of range the result is always false.
     */
    LEN_LT,
    /**
     * Is less or equal than operator for length comparison. For values which are out of range the result is always
     * false.
     */
    LEN_LE,
    /**
     * Logical And
     */
    AND,
    /**
     * Logical Or
     */
    OR,
    /**
     * Logical Not
     */
    NOT,
    /**
     * Checks if the given array/String is empty or not
     */
    EMPTY
}
