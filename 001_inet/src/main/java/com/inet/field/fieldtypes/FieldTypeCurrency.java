package com.inet.field.fieldtypes;

import com.inet.logging.LogManager;
import com.inet.search.SearchTag;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a Currency Value.
 */
public class FieldTypeCurrency extends FieldTypeDouble
{

  /**
   * FieldType for currencies. They use the currency locale.
   *
   * @param key backend key
   * @param displayname the display name for searchTags
   */
  public FieldTypeCurrency( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable String getDisplayValue( @Nullable Double value )
  {
    if( value == null )
    {
      return null;
    }
    // Uses the JVM default locale, not the client thread locale that FieldTypeDouble uses.
    Locale locale = Locale.getDefault();
    try
    {
      // Only probes the locale. getInstance throws IllegalArgumentException when the country is
      // not a supported ISO 3166 code, e.g. a locale without a country, and the value is then
      // formatted as US dollars.
      Currency.getInstance( locale );
    }
    catch( IllegalArgumentException e )
    {
      locale = Locale.US;
    }
    return NumberFormat.getCurrencyInstance( locale ).format( value );
  }

  /**
   * Get the currency object to the default locale.
   * 
   * @return {@link Currency}
   */
  public static @Nonnull Currency getCurrency()
  {
    Locale locale = Locale.getDefault();
    Currency currency = null;
    try
    {
      currency = Currency.getInstance( locale );
    }
    catch( IllegalArgumentException e )
    {
      LogManager.getApplicationLogger().debug( "Cannot load correct currency for locale " + locale.toString() );
    }
    // getInstance returns null for a territory without a currency; this check turns that case into
    // the US currency as well.
    if( currency == null )
    {
      currency = Currency.getInstance( Locale.US );
    }
    return currency;
  }

  /**
   * a currency field type without a search tag implementation.
   *
   * @param key backend key
   * @return a FieldType without a SearchTag
   */
  public static FieldTypeCurrency withoutSearchtag( String key )
  {
    return new FieldTypeCurrency( key, () -> null )
    {
      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
      {
        return null;
      }
    };
  }

}
