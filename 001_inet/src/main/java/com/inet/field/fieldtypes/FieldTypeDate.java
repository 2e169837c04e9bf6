package com.inet.field.fieldtypes;

import com.inet.http.servlet.ClientLocale;
import com.inet.http.servlet.ClientTimezone;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.DateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Date;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a date value.<br>
 * If {@link #withTimezone()} returns false, the values are shifted between the client time zone and UTC.
 */
public class FieldTypeDate extends FieldType<Long>
{
  /**
   * Fixed at construction; selects a date-time or a date-only format.
   */
  private boolean dateWithTime;

  /**
   * date field.
   *
   * @param key backend key
   * @param displayname the display name for searchTags
   * @param isDateWithTime if true, this is a time+date field, else it is a date-only field
   */
  public FieldTypeDate( String key, Supplier<String> displayname, boolean isDateWithTime )
  {
    super( key, displayname );
    this.dateWithTime = isDateWithTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayValue( @Nullable Long value )
  {
    if( value == null )
    {
      return null;
    }
    DateFormat df;
    if( dateWithTime )
    {
      // DateFormat formats in the client time zone set below; the locale also comes from the client
      // thread.
      df = DateFormat.getDateTimeInstance( DateFormat.MEDIUM, DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
    }
    else
    {
      df = DateFormat.getDateInstance( DateFormat.MEDIUM, ClientLocale.getThreadLocale() );
    }
    df.setTimeZone( ClientTimezone.getTimeZone() );
    if( withTimezone() )
    {
      return df.format( new Date( value ) );
    }
    else
    {
      // The client has to get the UTC date in milliseconds but irregarding of the client Timezone. So a shift of the
      // value
      // field with the offset from utc is needed.
      ZoneOffset utcZoneOffset = ZoneOffset.UTC;
      // The value is read as UTC wall-clock time, and that wall-clock is re-read at the client
      // offset. With an offset of +3600 s, the value 0 becomes -3 600 000.
      LocalDateTime localDT = LocalDateTime.ofInstant( Instant.ofEpochMilli( value ), utcZoneOffset );
      // getOffset returns milliseconds at that instant, including daylight saving; ZoneOffset
      // needs seconds.
      int offsetInSeconds = ClientTimezone.getTimeZone().getOffset( value ) / 1000;
      return df.format( new Date( localDT.toEpochSecond( ZoneOffset.ofTotalSeconds( offsetInSeconds ) ) * 1000 ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(), SearchDataType.Date, true,
                                                                              TextSearchTokenizer.DEFAULT, DEFAULT_SEARCH_PRIO,
                                                                              labelProvider, true ) );
  }

  /**
   * Change this to false if no transformation on client date and back-end date are needed.
   *
   * @return true if transformation is needed, false in times or dates relatively to utc
   */
  public boolean withTimezone()
  {
    // Subclasses return false for values stored relative to UTC; the conversions below then shift
    // by the client zone.
    return true;
  }

  /**
   * Calculate the persisted date value of a client date
   *
   * @param date in milliseconds
   * @return the transform date
   */
  public @Nullable Long clientDateToPersistedDate( @Nullable Long date )
  {
    if( date == null )
    {
      return null;
    }
    if( withTimezone() )
    {
      return date;
    }
    ZoneId zoneId = ClientTimezone.getTimeZone().toZoneId();
    ZoneOffset utcZoneOffset = ZoneOffset.UTC;
    // The client wall-clock time is stored as if it were UTC. With a client zone of +01:00, the
    // value 0 has wall-clock 01:00 and is stored as 3 600 000.
    LocalDateTime localDT = LocalDateTime.ofInstant( Instant.ofEpochMilli( date ), zoneId );
    return localDT.toInstant( utcZoneOffset ).toEpochMilli();
  }

  /**
   * Calculate the client date value of a persisted date
   *
   * @param date in milliseconds
   * @return the transform date
   */
  public @Nullable Long persistedDateToClientDate( @Nullable Long date )
  {
    if( date == null )
    {
      return null;
    }
    if( withTimezone() )
    {
      return date;
    }
    ZoneId zoneId = ClientTimezone.getTimeZone().toZoneId();
    ZoneOffset utcZoneOffset = ZoneOffset.UTC;
    LocalDateTime localDT = LocalDateTime.ofInstant( Instant.ofEpochMilli( date ), utcZoneOffset );
    // Inverse of clientDateToPersistedDate: 3 600 000 is wall-clock 01:00 in UTC, which is 0 at
    // +01:00. With a null preferred offset, a wall-clock in a daylight-saving overlap takes the
    // earlier offset.
    return ZonedDateTime.ofLocal( localDT, zoneId, null ).toEpochSecond() * 1000;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String asString( @Nullable Long value )
  {
    // The string form is in client terms, so the typed evaluateCondition compares client-shifted
    // milliseconds.
    return StringFunctions.stringValueOf( persistedDateToClientDate( value ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Long valueOf( @Nullable String value )
  {
    if( StringFunctions.isEmpty( value ) )
    {
      return null;
    }
    try
    {
      // Non-numeric text is logged and yields null rather than throwing.
      return clientDateToPersistedDate( Long.valueOf( value ) );
    }
    catch( NumberFormatException e )
    {
      LogManager.getApplicationLogger().warn( e );
      return null;
    }
  }

  /**
   * a date field type without a search tag implementation.
   *
   * @param key backend key
   * @param useTime true if date+time is used
   * @return a FieldType without a SearchTag
   */
  public static FieldTypeDate withoutSearchtag( String key, boolean useTime )
  {
    return new FieldTypeDate( key, () -> null, useTime )
    {
      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
      {
        return null;
      }
    };
  }

  /**
   * @return if the field is time and date or only date
   */
  public boolean isDateWithTime()
  {
    return dateWithTime;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean evaluateCondition( @Nullable String leftValue, @Nullable String rightValue, FieldOperator operator, Set<String> flags )
  {
    // With this flag the right value is a number of minutes relative to now: "-60" becomes now
    // minus 3 600 000 ms. A non-numeric right value is passed on unchanged.
    if( flags.contains( FieldOperator.FLAG_RIGHTVALUE_DATE_RELATIVE ) )
    {
      Long rightValueLong;
      try
      {
        rightValueLong = Long.valueOf( rightValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        rightValueLong = null;
      }
      if( rightValueLong != null )
      {
        rightValue = String.valueOf( System.currentTimeMillis() + rightValueLong * 60L * 1000L );
      }
    }
    return super.evaluateCondition( leftValue, rightValue, operator, flags );
  }

  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // Only equality, ordering and emptiness are offered. The ordering operators parse both sides
    // as Double.
    return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.LESS_THAN, FieldOperator.GREATER_THAN,
                   FieldOperator.GREATER_OR_EQUAL, FieldOperator.LESS_OR_EQUAL, FieldOperator.IS_NOT_EMPTY );
  }
}
