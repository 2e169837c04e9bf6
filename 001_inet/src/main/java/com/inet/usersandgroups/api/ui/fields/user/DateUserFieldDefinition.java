/*
 * Shows and parses date or date-time values stored as milliseconds for a user field. getFieldValue
 * formats the stored or default value through the field's FieldTypeDate, and convertFromString
 * parses with the same type. valueFromDisplayValue accepts free user input by trying, in order,
 * the field type's own parser, the client's locale, German, US and UK formats, and finally the JVM
 * default format. Every locale-based parse uses the client's time zone, so the same text can map
 * to different millisecond values for clients in different zones.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Date and time field abstract implementation
 */
public abstract class DateUserFieldDefinition extends UserFieldDefinition<Long>
{

    /**
     * Date and time field
     *
     * @param groupKey the group key
     * @param userField the user field
     * @param prio the priority in the group
     * @param withTime true if the field should contain a time
     */
    public DateUserFieldDefinition( String groupKey, UserField<Long> userField, int prio, boolean withTime )
    {
        // withTime only picks the display type here; parsing later asks the field type whether a
        // time is expected.
        super( groupKey, withTime ? "fieldtype_date_time" : "fieldtype_date", prio, userField );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldValue getFieldValue( UserAccount user )
    {
        Long longValue = null;
        if( user != null )
        {
            // With a user, the value is read through the field registered under this definition's
            // key; without one, the configured default is used.
            longValue = user.getValue( UserManager.getRecoveryEnabledInstance().getField( getFieldKey() ) );
        }
        else
        {
            longValue = this.getDefaultValue();
        }
        // The field type must be a FieldTypeDate, since formatting goes through its asString; it
        // receives the value even when that value is null.
        String textValue = ((FieldTypeDate)getUserField().getFieldType()).asString( longValue );
        FieldValue fieldValue = new FieldValue( textValue );
        // A missing date keeps the field out of the preview.
        fieldValue.setVisibleInPreview( longValue != null );
        fieldValue.setEnabled( isEnabled() );
        return fieldValue;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Long convertFromString( String value )
    {
        // Parsing is delegated to the field type, so stored strings round-trip with the same
        // format that asString produces.
        return ((FieldTypeDate)getUserField().getFieldType()).valueOf( value );
    }

    /**
     * {@inheritDoc}
     */
    @Nullable
    @Override
    public Object valueFromDisplayValue( @Nonnull String displayValue )
    {
        // An empty input clears the value instead of being tried against every format.
        if( displayValue.isEmpty() )
        {
            return null;
        }
        FieldTypeDate fieldType = (FieldTypeDate)getUserField().getFieldType();
        if( fieldType != null )
        {
            try
            {
                // A null result or an exception from the field type is not treated as failure;
                // control falls through to the locale formats.
                Long l = fieldType.valueOf( displayValue );
                if( l != null )
                    return l;
            }
            catch( Exception e )
            {
                // ignore, the locale specific formats are tried next
            }
        }

        // The order matters: the first format that parses wins, so the client's locale takes
        // precedence over the fixed German, US and UK fallbacks.
        Object date = parseDisplayDate( displayValue, ClientLocale.getThreadLocale(),
                                        fieldType != null && fieldType.isDateWithTime() );
        if( date != null )
        {
            return date;
        }
        date = parseDisplayDate( displayValue, Locale.GERMAN, fieldType != null && fieldType.isDateWithTime() );
        if( date != null )
        {
            return date;
        }
        date = parseDisplayDate( displayValue, Locale.US, fieldType != null && fieldType.isDateWithTime() );
        if( date != null )
        {
            return date;
        }
        date = parseDisplayDate( displayValue, Locale.UK, fieldType != null && fieldType.isDateWithTime() );
        if( date != null )
        {
            return date;
        }
        try
        {
            // The last attempt uses the JVM default locale and default style, with the same choice
            // between date and date-time.
            final DateFormat format = fieldType != null && fieldType.isDateWithTime()
                                                                                     ? DateFormat.getDateTimeInstance()
                                                                                     : DateFormat.getDateInstance();
            format.setTimeZone( ClientTimezone.getTimeZone() );
            // DateFormat.parse reads from the start of the text and may ignore trailing
            // characters, so input that only begins with a date still succeeds.
            return format.parse( displayValue ).getTime();
        }
        catch( ParseException e )
        {
        }
        // Null here means no known format matched.
        return null;
    }

    /**
     * Parse a date/time format for the given locale.
     *
     * @param displayValue the value to be parsed.
     * @param locale the locale
     * @param parseTime true if the time should also be parsed
     * @return the time in milliseconds or null if the values does not fit to the format.
     */
    private @Nullable Object parseDisplayDate( @Nonnull String displayValue, @Nonnull Locale locale, boolean parseTime )
    {
        try
        {
            if( parseTime )
            {
                // With time, the date part uses MEDIUM style and the time part SHORT, for example
                // a date followed by hours and minutes but no seconds.
                DateFormat format = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale );
                format.setTimeZone( ClientTimezone.getTimeZone() );
                return format.parse( displayValue ).getTime();
            }
            else
            {
                DateFormat format = DateFormat.getDateInstance( DateFormat.MEDIUM, locale );
                format.setTimeZone( ClientTimezone.getTimeZone() );
                return format.parse( displayValue ).getTime();
            }
        }
        catch( ParseException ex )
        {
            // A parse failure returns null so the caller can go on to the next locale.
            return null;
        }
    }

}
