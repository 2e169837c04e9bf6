package com.inet.config.structure.model;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * Describes a condition that can hold multiple other conditions
 */
@JsonData
public class ConfigCondition {

    /**
     * Shared constants holding an empty params array.
     */
    @Nonnull
    public static final ConfigCondition TRUE = new ConfigCondition( Operation.True );

    @Nonnull
    public static final ConfigCondition FALSE = new ConfigCondition( Operation.False );

    /**
     * The operations of a condition.
     */
    public enum Operation {
        Equals,
        Contains,
        GT,
        LT,
        Or,
        And,
        Not,
        True,
        False,
        IsIn
    }

    private Operation op;

    private Object[] params;

    /**
     * Create a condition with the defined op and parameter.
     *
     * @param op     The operation
     * @param params the parameters of the operation
     */
    public ConfigCondition( Operation op, Object... params )
    {
        this.op = op;
        // An array passed explicitly as the varargs is stored as the same reference, so later
        // changes to that array show through getParams().
        this.params = params;
    }

    /**
     * Create a condition with the defined op and parameter.
     *
     * @param op     The operation
     * @param params the parameters of the operation
     */
    public ConfigCondition( Operation op, List params )
    {
        this.op = op;
        // The list is copied into a new array. A null list throws NullPointerException.
        this.params = params.toArray();
    }

    /**
     * @return the op
     */
    public Operation getOp()
    {
        return op;
    }

    /**
     * @return the params
     */
    public Object[] getParams()
    {
        return params;
    }

    /**
     * @param b the second parameter
     * @return the binary operation and a ConfigCondition
     */
    public ConfigCondition and( ConfigCondition b )
    {
        // A null operand is rejected here rather than stored as a parameter.
        Objects.requireNonNull( b );
        // Operands nest instead of flattening: a.and(b).and(c) yields And(And(a, b), c).
        return new ConfigCondition( Operation.And, this, b );
    }

    /**
     * @param b the second parameter
     * @return the binary operation or a ConfigCondition
     */
    public ConfigCondition or( ConfigCondition b )
    {
        Objects.requireNonNull( b );
        return new ConfigCondition( Operation.Or, this, b );
    }

}
