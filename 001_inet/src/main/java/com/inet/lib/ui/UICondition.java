package com.inet.lib.ui;

import com.inet.annotations.JsonData;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A {@link UICondition} can be used to create complex conditions for {@link UIProperty}.
 */
@JsonData
public class UICondition {

    @Nonnull
    private UIConditionOperator op;

    @Nonnull
    private Object @Nonnull [] params;

    /**
     * Create a condition which compares a property with a value or combines other conditions
     *
     * @param op
     *            the operation
     * @param params
     *            the parameters<br>
     *            For {@link UIConditionOperator#EQ} {@link UIConditionOperator#GT}, {@link UIConditionOperator#GE},
     *            {@link UIConditionOperator#LT} and {@link UIConditionOperator#LE} the parameters are the key of a
     *            property and a value.
     *            For {@link UIConditionOperator#LEN_EQ}, {@link UIConditionOperator#LEN_GT},
     *            {@link UIConditionOperator#LEN_GE}, {@link UIConditionOperator#LEN_LT} and
     *            {@link UIConditionOperator#LEN_LE} the parameters are the key of a property and a value.
     *            For {@link UIConditionOperator#EMPTY} the parameter is the key of a property.
     *            For {@link UIConditionOperator#AND} and {@link UIConditionOperator#OR} the parameters are
     *            {@link UICondition}s.
     *            For {@link UIConditionOperator#NOT} the parameter is one {@link UICondition}.
     */
    public UICondition( @Nonnull UIConditionOperator op, @Nonnull Object @Nonnull... params ) {
        this.op = op;
        // The array is kept as given, not copied; changing the caller's array changes this
        // condition.
        this.params = params;
    }

    /**
     * @return the operator
     */
    public @Nonnull UIConditionOperator getOperator() {
        return op;
    }

    /**
     * @return the parameters
     */
    public @Nonnull Object @Nonnull [] getParams() {
        return params;
    }

    /**
     * Evaluate if values fit the condition.
     *
     * @param values
     *            the values to use for the evaluation
     * @return true if the values fit
     */
    public boolean eval( @Nonnull Map<String, Object> values ) {
        switch( op ) {
            case GT:
            case GE:
            case LT:
            case LE:
                // Any failure here makes the result false instead of throwing. That covers a
                // missing key (null parses as "null"), non-numeric text, or too few params.
                try {
                    double l = toDouble( values.get( params[0] ) );
                    double r = toDouble( params[1] );
                    switch( op ) {
                        case GT:
                            return l > r;
                        case GE:
                            return l >= r;
                        case LT:
                            return l < r;
                        case LE:
                            return l <= r;
                        default:
                            throw new IllegalStateException();
                    }
                } catch( Throwable th ) {
                    return false;
                }
            case LEN_EQ:
            case LEN_GT:
            case LEN_GE:
            case LEN_LT:
            case LEN_LE:
                try {
                    // Length is an int compared against a double. For example, "abc" with LEN_GE
                    // and "3" parses to 3.0 and gives true.
                    int l = lengthOf( values.get( params[0] ) );
                    double r = toDouble( params[1] );
                    switch( op ) {
                        case LEN_EQ:
                            return l == r;
                        case LEN_GT:
                            return l > r;
                        case LEN_GE:
                            return l >= r;
                        case LEN_LT:
                            return l < r;
                        case LEN_LE:
                            return l <= r;
                        default:
                            throw new IllegalStateException();
                    }
                } catch( Throwable th ) {
                    return false;
                }
            case EQ:
                Object l = values.get( params[0] );
                Object r = params[1];
                // If either side is a Number, both compare as doubles, so 5 equals "5.0". A side
                // that does not parse as a number makes the result false.
                if( l instanceof Number || r instanceof Number ) {
                    try {
                        return toDouble( l ) == toDouble( r );
                    } catch( NumberFormatException ex ) {
                        return false;
                    }
                }
                return Objects.equals( l, r );
            case AND:
                // Every sub-condition is evaluated, with no short-circuit. Each param must be a
                // UICondition. An AND with no params is true; an OR with no params is false.
                boolean resAnd = true;
                for( Object object : params ) {
                    resAnd &= ( (UICondition)object ).eval( values );
                }
                return resAnd;
            case OR:
                boolean resOr = false;
                for( Object object : params ) {
                    resOr |= ( (UICondition)object ).eval( values );
                }
                return resOr;
            case NOT:
                return !( (UICondition)params[0] ).eval( values );
            case EMPTY:
                // A missing key gives null, which counts as length 0 and so as empty.
                return lengthOf( values.get( params[0] ) ) == 0;
            default:
                return false;
        }
    }

    /**
     * Strings count characters; arrays, collections and maps count entries. Anything else uses the
     * length of its String form, e.g. Integer 123 gives 3.
     */
    private int lengthOf( Object obj ) {
        if( obj == null ) {
            return 0;
        }
        if( obj instanceof String ) {
            return ( (String)obj ).length();
        }
        if( obj.getClass().isArray() ) {
            return Array.getLength( obj );
        }
        if( obj instanceof Collection<?> ) {
            return ( (Collection<?>)obj ).size();
        }
        if( obj instanceof Map<?, ?> ) {
            return ( (Map<?, ?>)obj ).size();
        }
        return String.valueOf( obj ).length();
    }

    private static double toDouble( Object obj ) throws NumberFormatException {
        if( obj instanceof Number ) {
            return ( (Number)obj ).doubleValue();
        }
        // Anything that is not a Number is parsed from its text; null becomes "null" and throws
        // NumberFormatException.
        return Double.parseDouble( String.valueOf( obj ) );
    }

}
