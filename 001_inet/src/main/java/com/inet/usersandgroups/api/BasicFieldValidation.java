package com.inet.usersandgroups.api;

import com.inet.usersandgroups.UsersAndGroups;

import javax.annotation.Nonnull;

/**
 * Provides basic validation methods for user and group fields.
 */
public class BasicFieldValidation {

    /**
     * Throws a {@link FieldValidationException} if the given value is null.
     *
     * @param value the value to validate
     */
    public static void throwIfNull( Object value ) {
        if( value == null ) {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.null" ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given value is null, prepending the optional label parameter to
     * the message, if it is not null.
     *
     * @param value the value to validate
     * @param label the (optional) name of the value, which will be prepended to the error message
     */
    public static void throwIfNull( Object value, String label ) {
        if( value == null ) {
            // A null label gives the bare message. With label "email" the text becomes "email: "
            // followed by the message.
            throw new FieldValidationException( (label == null ? "" : label + ": ") + UsersAndGroups.MSG.getMsg( "fieldvalidation.null" ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given `value` is null, with a specific message informing that
     * the field value with the ID `id` does not exist.
     *
     * @param value the value to check for not null. Can be the value of a field or a field itself.
     * @param id the ID used in the message in case the value does not exist.
     * @param fieldName the name of the field used in the message in case the value does not exist.
     */
    public static void throwIfFieldValueDoesNotExist( Object value, Object id, String fieldName ) {
        if( value == null ) {
            // The message arguments are id first, then fieldName.
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.valueNotExists", id, fieldName ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given string is longer than the given `maxLength`. The message
     * of the exception will include both the maximum length and the actual length of the string.
     *
     * @param value the string value to validate. Must not be null.
     * @param maxLength the maximum length of the string. Must not be negative.
     */
    public static void throwIfLengthExceedsLimit( @Nonnull String value, int maxLength ) {
        // A negative limit is a caller error, reported as IllegalArgumentException rather than a
        // field validation failure.
        if( maxLength < 0 ) {
            throw new IllegalArgumentException( "max length must not be negative" );
        }
        int actualLength = value.length();
        // A length equal to the limit passes. With maxLength 5, "abcdef" fails with arguments 5
        // and 6.
        if( actualLength > maxLength ) {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.toolong", maxLength, actualLength ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given value is negative.
     *
     * @param value the double value to validate
     */
    public static void throwIfNegative( double value ) {
        // -0.0 and NaN are not less than 0, so both pass.
        if( value < 0 ) {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.negative" ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given value is negative.
     *
     * @param value the long value to validate
     */
    public static void throwIfNegative( long value ) {
        if( value < 0 ) {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.negative" ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given value is negative.
     *
     * @param value the integer value to validate
     */
    public static void throwIfNegative( int value ) {
        if( value < 0 ) {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.negative" ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given `value` is larger than the given `limit`. The message of
     * the exception will include both the limit and the value.
     *
     * @param value the double value to validate
     * @param limit the maximum allowed value. Must not be negative.
     */
    public static void throwIfExceedsLimit( double value, double limit ) {
        // A NaN limit passes this check, and no value is ever greater than NaN.
        if( limit < 0 ) {
            throw new IllegalArgumentException( "limit must not be negative" );
        }
        if( value > limit ) {
            // The message arguments are limit first, then value. Equal values pass.
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.toolarge", limit, value ) );
        }
    }

    /**
     * Throws a {@link FieldValidationException} if the given value is zero.
     *
     * @param value the integer value to validate
     */
    public static void throwIfZero( int value ) {
        // Only zero is rejected; negative values pass.
        if( 0 == value ) {
            throw new FieldValidationException( UsersAndGroups.MSG.getMsg( "fieldvalidation.zero" ) );
        }
    }
}
