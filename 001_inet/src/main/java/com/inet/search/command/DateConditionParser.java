/*
 * Turns a date-tag search value into a condition: absolute dates, date ranges written with '-',
 * and relative dates such as 7d, 3m or 1y. parseCondition first tries locale-dependent date
 * formats (or only the ISO pattern for an initial query), then the relative syntax, and otherwise
 * keeps the raw text as a plain condition. Absolute dates become fixed millisecond bounds.
 * Relative bounds are recomputed from the current time whenever the right operand is read. The
 * condition classes also render themselves back to query text through toPhrase.
 */
package com.inet.search.command;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.index.IndexSearchEngine;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

class DateConditionParser
{

    /**
     * Parses a condition for a date tag with a date or relative date
     *
     * @param tag           the date tag
     * @param operator      the operator
     * @param value         the search value
     * @param isInitalQuery if true dates are handled as iso dates
     * @return the parsed SearchCondition
     */
    static SearchCondition parseCondition( String tag, @Nonnull SearchTermOperator operator, String value,
                                           boolean isInitalQuery )
    {
        // Formats are tried in list order, and the first one that parses the whole value, or a
        // date, a '-' and a second date, decides the result; a format that parses only a prefix
        // falls through to the next one.
        for( DateFormat df : getDateFormats( isInitalQuery ) )
        {
            // A fresh position per format is needed, because a partial parse or the range branch
            // moves the index.
            ParsePosition position = new ParsePosition( 0 );
            Date d = df.parse( value, position );
            if( d != null )
            {
                long start = d.getTime();
                int index = position.getIndex();
                // Only a value consumed completely counts as a single date; with a date-time
                // format the parsed time of day stays in start, so the span runs one day from that
                // moment.
                if( index == value.length() )
                {
                    // end of the day: one day in milliseconds minus one
                    long end = start + 86400000L - 1;
                    // Example: start 0 gives end 86,399,999. GE starts at the first millisecond
                    // and GT after the last, LE ends at the last millisecond and LT before the
                    // first. Operators not listed fall out of the switch, and the next format is
                    // tried.
                    switch( operator )
                    {
                        case StartsWith:
                        case Equals:
                            return new DateSearchCondition( tag, SearchTermOperator.BETWEEN,
                                                            new Long[]{ start, end }, null );
                        case GE:
                            return new DateSearchCondition( tag, SearchTermOperator.GE, start, null );
                        case GT:
                            return new DateSearchCondition( tag, SearchTermOperator.GT, end, null );
                        case LE:
                            return new DateSearchCondition( tag, SearchTermOperator.LE, end, null );
                        case LT:
                            return new DateSearchCondition( tag, SearchTermOperator.LT, start, null );
                    }
                }
                else if( value.charAt( index ) == '-' )
                {
                    // Skip the '-' and parse the second date with the same format; its end of day
                    // closes the range, so a range includes both named days.
                    position.setIndex( index + 1 );
                    d = df.parse( value, position );
                    if( d != null )
                    {
                        long end = d.getTime() + 86400000L - 1;
                        return new DateSearchCondition( tag, SearchTermOperator.BETWEEN,
                                                        new Long[]{ start, end }, null );
                    }
                }
            }
        }
        // No absolute format matched, so the relative syntax is tried: an integer followed by d, m
        // or y, optionally followed by a separator and a second such term.
        ParsePosition position = new ParsePosition( 0 );
        RelativeDate start = parseRelativeDate( value, position );
        if( start != null )
        {
            int index = position.getIndex();
            if( index == value.length() )
            {
                // The four comparisons keep their operator against the start bound; every other
                // operator becomes a range from start to the end of today. Example: 7d reaches
                // back seven days from the coming midnight, so it spans today and the six days
                // before it.
                switch( operator )
                {
                    case GE:
                    case GT:
                    case LE:
                    case LT:
                        return new RelativeDateSearchCondition( tag, operator, start, null, value );
                    default:
                        return new RelativeDateSearchCondition( tag, SearchTermOperator.BETWEEN, start, null,
                                                                value );
                }
            }
            // Skip exactly one separator character, whatever it is; for 30d-7d the range runs from
            // 30 days before the coming midnight up to one millisecond before the point 7 days
            // before it.
            position.setIndex( index + 1 );
            RelativeDate end = parseRelativeDate( value, position );
            if( end != null )
            {
                return new RelativeDateSearchCondition( tag, SearchTermOperator.BETWEEN, start, end, value );
            }
        }
        // Neither form parsed fully, so the original operator and raw text are kept as an ordinary
        // condition.
        return new SearchCondition( tag, operator, value, true );
    }

    /**
     * Creates new instances on each call, so no DateFormat object, which is not thread-safe, is
     * shared between calls.
     */
    private static List<DateFormat> getDateFormats( boolean isInitalQuery )
    {
        if( isInitalQuery )
        {
            // An initial query accepts only the ISO pattern, left in the JVM default time zone;
            // toPhrase formats generic output with the same pattern and zone.
            return Collections.singletonList( createIsoDateFormat() );
        }
        Locale locale = ClientLocale.getThreadLocale();
        ArrayList<DateFormat> formatList = new ArrayList<>();
        // The client locale decides each pattern, and the list order sets which format wins when
        // more than one parses the whole value.
        addDateFormat( formatList, DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.MEDIUM, locale ) );
        addDateFormat( formatList, DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, locale ) );
        addDateFormat( formatList, DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, locale ) );
        addDateFormat( formatList, DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.SHORT, locale ) );
        addDateFormat( formatList, DateFormat.getDateInstance( DateFormat.SHORT, locale ) );
        addDateFormat( formatList, DateFormat.getDateInstance( DateFormat.MEDIUM, locale ) );
        return formatList;
    }

    private static DateFormat createIsoDateFormat()
    {
        return new SimpleDateFormat( "yyyy-MM-dd", Locale.ROOT );
    }


    private static void addDateFormat( ArrayList<DateFormat> formatList, DateFormat dateFormat )
    {
        // The zone is set before cloning so the four-digit copy inherits it.
        dateFormat.setTimeZone( ClientTimezone.getTimeZone() );
        formatList.add( dateFormat );
        if( dateFormat instanceof SimpleDateFormat simpleDateFormat )
        {
            // if the year in the date pattern is not 4 digit try to additionally parse with 4 digit year.
            String pattern = simpleDateFormat.toPattern();
            if( pattern.indexOf( "yyyy" ) == -1 )
            {
                int c = pattern.indexOf( "yy" );
                if( c != -1 )
                {
                    // Doubles the first yy, so a pattern like M/d/yy gains the copy M/d/yyyy,
                    // added directly after the original.
                    pattern = pattern.substring( 0, c ) + "yy" + pattern.substring( c );
                    SimpleDateFormat fourDigit = (SimpleDateFormat)simpleDateFormat.clone();
                    fourDigit.applyPattern( pattern );
                    formatList.add( fourDigit );
                }
            }
        }
    }

    /**
     * Returns the start of the next day in the given zone, the exclusive end of today, which
     * anchors every relative date.
     */
    private static @Nonnull Calendar midnightCalendar( @Nonnull TimeZone timeZone )
    {
        Calendar calendar = Calendar.getInstance( timeZone );
        calendar.set( Calendar.SECOND, 0 );
        // The lenient calendar normalizes hour 24 into 00:00 of the following day; fields are
        // resolved only on the later read, so the order of these set calls does not matter.
        calendar.set( Calendar.HOUR_OF_DAY, 24 );
        calendar.set( Calendar.MINUTE, 0 );
        calendar.set( Calendar.MILLISECOND, 0 );
        return calendar;
    }

    /**
     * A count of days, months or years before the coming midnight, kept unresolved so that
     * toMillis is evaluated against the current date each time.
     */
    private record RelativeDate( @Nonnull Number number, char unit, @Nonnull TimeZone timeZone )
    {
        long toMillis()
        {
            Calendar calendar = midnightCalendar( timeZone );
            switch( unit )
            {
                case 'd':
                    // Subtracting the count moves back from the anchor; a negative count such as
                    // -3d moves forward instead.
                    calendar.add( Calendar.DATE, -number.intValue() );
                    break;
                case 'm':
                    calendar.add( Calendar.MONTH, -number.intValue() );
                    break;
                case 'y':
                    calendar.add( Calendar.YEAR, -number.intValue() );
                    break;
                default:
                    // Not reached for values built by parseRelativeDate, which accepts only d, m
                    // and y.
                    throw new IllegalStateException();
            }
            return calendar.getTimeInMillis();
        }
    }

    private static @Nullable RelativeDate parseRelativeDate( String value, ParsePosition position )
    {
        // Parses a locale integer from the current position; on failure number is null and the
        // index stays put.
        Number number = NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale() ).parse( value, position );
        int index = position.getIndex();
        if( number != null && index < value.length() )
        {
            char c = value.charAt( index );
            // The index moves past this character even when it is no unit; null is then returned,
            // and the caller abandons the relative form.
            position.setIndex( index + 1 );
            switch( c )
            {
                case 'd':
                case 'm':
                case 'y':
                    return new RelativeDate( number, c, ClientTimezone.getTimeZone() );
            }
        }
        return null;
    }

    /**
     * Holds a fixed Long bound or a Long[] range as right operand and renders it back as query
     * text.
     */
    private static class DateSearchCondition extends SearchCondition
    {
        /**
         * When set, this query text is printed verbatim instead of formatted dates.
         */
        private String text;

        /**
         * Create a date search condition
         *
         * @param tag      the tag
         * @param operator the operator
         * @param value    the dates either has a {@link Long} or a Long[] as value (for the {@link SearchTermOperator#BETWEEN})
         * @param text     a the text of the query for output, if null the text is created by formating the dates.
         */
        DateSearchCondition( String tag, SearchTermOperator operator, Object value, String text )
        {
            super( tag, operator, value, true );
            this.text = text;
        }

        @Override
        public void toPhrase( @Nonnull StringBuilder buf, @Nonnull IndexSearchEngine<?> engine,
                              boolean toGenericQuery )
        {
            // Generic output uses the raw tag name; otherwise the engine's display name for the
            // tag is used.
            buf.append( TextSearchCommandBuilder.normalizedTagDisplayName(
                    toGenericQuery ? getLeftOperand() : engine.getTag( getLeftOperand() ).getDisplayName() ) );
            buf.append( ':' );
            switch( getOperator() )
            {
                case GE:
                    buf.append( ">=" );
                    break;
                case GT:
                    buf.append( '>' );
                    break;
                case LE:
                    buf.append( "<=" );
                    break;
                case LT:
                    buf.append( '<' );
                    break;
                // A range carries no operator symbol; the date text alone expresses it.
                case BETWEEN:
                    break;
                case Contains:
                    buf.append( '*' );
                    break;
                default:
                    throw new UnsupportedOperationException( "Operation: " + getOperator() );
            }
            String dateText;
            if( text != null )
            {
                dateText = text;
            }
            else
            {
                DateFormat formatter = toGenericQuery ? createIsoDateFormat() : DateFormat.getDateInstance(
                        DateFormat.SHORT, ClientLocale.getThreadLocale() );
                if( !toGenericQuery )
                {
                    formatter.setTimeZone( ClientTimezone.getTimeZone() );
                }
                switch( getOperator() )
                {
                    case GE:
                    case GT:
                    case LE:
                    case LT:
                        dateText = formatter.format( (Long)getRightOperand() );
                        break;
                    case BETWEEN:
                        Object[] between = (Object[])getRightOperand();
                        long start = (long)between[0];
                        long end = (long)between[1];
                        // A span of exactly one day prints as a single date: start 0 with end
                        // 86,399,999 yields one date, matching what parseCondition builds for
                        // Equals.
                        if( start + 86400000L - 1 == end )
                        {
                            dateText = formatter.format( start );
                        }
                        else
                        {
                            // Joined with '-', the separator parseCondition reads for ranges;
                            // since end is the last millisecond of its day, it formats as that
                            // day.
                            dateText = formatter.format( start ) + '-' + formatter.format( end );
                        }
                        break;
                    default:
                        throw new UnsupportedOperationException( "Operation: " + getOperator() );
                }
            }
            buf.append( dateText );
        }

        @Override
        public @Nonnull String toString()
        {
            // Prefers the query text, which relative conditions get from the raw value, over the
            // operand.
            return formatCondition( getLeftOperand(), getOperator(), text != null ? text : getRightOperand() );
        }
    }

    /**
     * Stores unresolved relative bounds and turns them into milliseconds only when the right
     * operand is read.
     */
    private static class RelativeDateSearchCondition extends DateSearchCondition
    {
        private @Nonnull RelativeDate start;
        private RelativeDate end;

        RelativeDateSearchCondition( String tag, SearchTermOperator operator, @Nonnull RelativeDate start,
                                     @Nullable RelativeDate end, String text )
        {
            // No fixed value is stored: getRightOperand supplies it, and the text makes toPhrase
            // print the user's relative expression.
            super( tag, operator, null, text );
            this.start = start;
            this.end = end;
        }

        @Override
        public @Nullable Object getRightOperand()
        {
            // Recomputed on every call, so a stored condition follows the current date; the
            // comparisons use start alone.
            long startMllisis = start.toMillis();
            switch( getOperator() )
            {
                case GE:
                case GT:
                case LE:
                case LT:
                    return startMllisis;
                default:
                    // Without a second term the range ends at the coming midnight, so it includes
                    // all of today.
                    long endMllisis = end != null ? end.toMillis() : midnightCalendar( ClientTimezone.getTimeZone() )
                            .getTimeInMillis();
                    // Minus one makes the end inclusive: the range stops one millisecond before
                    // the later bound.
                    return new Long[]{ startMllisis, endMllisis - 1 };
            }
        }
    }
}
