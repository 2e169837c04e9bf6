package com.inet.lib.objects;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps a <code>java.util.Date</code> object with a <code>toString()</code>
 * that uses the <code>DateFormat.MEDIUM</code> format. This can be used to have
 * properly sorted and formatted dates in a JTable.
 *
 */
public class DateObject implements Comparable<DateObject> {

    private final Date date;

    private DateFormat dateFormat;

    /**
     * Create new DateObject
     *
     * @param dateValue the date
     * @param locale the Locale
     */
    public DateObject( Date dateValue, Locale locale ) {
        // Null is rejected here, so compareTo and toString can rely on a date always being
        // present.
        if( dateValue == null ) {
            throw new NullPointerException( "dateValue should not be null." );
        }
        this.dateFormat = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale );
        this.date = dateValue;
    }

    /**
     * @return the date
     */
    public Date getDateValue() {
        return date;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int compareTo( DateObject o ) {
        // Sorting uses the Date itself, not the formatted text, so a table column sorts in time
        // order whatever the locale.
        return date.compareTo( o.date );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return dateFormat.format( date );
    }

}
