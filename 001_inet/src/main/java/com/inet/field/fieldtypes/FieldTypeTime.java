package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The field type for times of day.
 * <p>
 * The values of this field are strings in the form {@code HH:mm}.
 */
public class FieldTypeTime extends FieldType<String>
{

    /**
     * @param key or name of this field
     * @param displayName the display name under which the field will displayed
     */
    public FieldTypeTime( String key, Supplier<String> displayName )
    {
        super( key, displayName );
    }

    /**
     * {@inheritDoc}
     * <p>
     * The display value is the string value itself.
     */
    @Override
    public @Nullable String getDisplayValue( @Nullable String value )
    {
        return StringFunctions.stringValueOf( value );
    }

    /**
     * Creates a string search tag
     * 
     * @see com.inet.field.fieldtypes.FieldType#createSearchTag(java.util.function.Supplier,
     *      com.inet.field.fieldtypes.FieldTypeFactory)
     */
    @Override
    public SearchTag createSearchTag( Supplier<String> label, @Nonnull FieldTypeFactory fieldTypeFactory )
    {
        // The tag is built as a string tag, so values are compared as HH:mm text. The factory's
        // configured changes are applied afterwards, and the factory's result is what gets
        // returned.
        SearchTag searchTag = new SearchTag( getKey(), SearchDataType.String, true, TextSearchTokenizer.DEFAULT, 100,
                                             label, true );
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( searchTag );
    }

    /**
     * converts a duration in milliseconds to a string of {@code HH:MM} hh is hour of the day (0-24), MM is
     * the minute of the hour (0-60).
     * 
     * @param duration to convert, unit is milliseconds
     * @return string in form of {@code HH:MM}
     * @throws IllegalArgumentException if the duration is negative or not less than 24h.
     */
    public static String fromDurationMs( long duration )
    {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms and fits in an int. Valid input runs from 0 to
        // 86,399,999, which gives "00:00" to "23:59".
        if( duration >= 24 * 60 * 60 * 1000 || duration < 0 )
        {
            throw new IllegalArgumentException( String.valueOf( duration )
                    + " seems to represent a date, can only pass time duration from 0 to 24h." );
        }
        // computed arithmetically so that the result does not depend on the time zone
        final long hours = (duration / (60 * 60 * 1000));
        // Seconds and milliseconds are dropped, not rounded. For example, 3,723,000 ms is 1 h 2
        // min 3 s and gives "01:02".
        final long minutes = (duration % (60 * 60 * 1000)) / (60 * 1000);
        // The "00" pattern pads to two digits, so 5 minutes becomes "05".
        return new DecimalFormat( "00" ).format( hours ) + ":" + new DecimalFormat( "00" ).format( minutes );
    }

    /**
     * converts the value of the current millisecond date to a time string of {@code HH:MM} hh is hour of the day
     * (0-24), MM is the minute of the hour (0-60).
     * 
     * @param unixTime current unix time in milliseconds
     * @return string in form of {@code HH:MM}
     */
    public static String fromMillisSince1970( long unixTime )
    {
        final Date timeDate = new Date( unixTime );

        // Unlike fromDurationMs, this uses the JVM default time zone, so the same instant can give
        // different strings on different servers. SimpleDateFormat is not thread-safe, so a new
        // instance is created per call.
        return new SimpleDateFormat( "HH:mm" ).format( timeDate );
    }

    /**
     * Create a FieldType implementation but without any search tag.
     * 
     * @param key name of the custom field
     * @return a new FieldType implementation without search tags
     */
    public static FieldTypeTime withoutSearchtag( String key )
    {
        // The display name supplier yields null, and createSearchTag returns null instead of a
        // tag.
        return new FieldTypeTime( key, () -> null ){

            @Override
            public SearchTag createSearchTag( Supplier<String> label, FieldTypeFactory fieldTypeFactory )
            {
                return null;
            }
        };
    }

    /**
     * {@inheritDoc}
     * <p>
     * This method will just return the strings value.
     */
    @Override
    public @Nullable String valueOf( @Nullable String value )
    {
        return value;
    }

    /**
     * {@inheritDoc}
     * <p>
     * "equals", "not", "less", "more", "less-eq", "gr-eq" and "empty" for this field type
     */
    @Override
    public Set<FieldOperator> getSupportedOperators()
    {
        // The returned set is immutable, and Set.of would throw on a duplicate entry.
        return Set.of( FieldOperator.EQUALS, //
                       FieldOperator.EQUALS_NOT, //
                       FieldOperator.LESS_THAN, //
                       FieldOperator.GREATER_THAN, //
                       FieldOperator.GREATER_OR_EQUAL, //
                       FieldOperator.LESS_OR_EQUAL, //
                       FieldOperator.IS_NOT_EMPTY );
    }
}
