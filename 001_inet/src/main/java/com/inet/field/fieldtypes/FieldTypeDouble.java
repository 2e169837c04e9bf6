/*
 * Describes a decimal field stored as a Double. The display text is formatted in the number style
 * of the client thread's locale. Parsing from a string returns null for null or empty input. The
 * field supports numeric comparison operators, which parse both sides as doubles, plus equality
 * operators that compare the raw strings.
 */
package com.inet.field.fieldtypes;

import com.inet.http.servlet.ClientLocale;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;

import java.text.NumberFormat;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition for a double (decimal number).
 */
public class FieldTypeDouble extends FieldType<Double>
{

  /**
   * Generic double field type.
   *
   * @param key backend key
   * @param displayname the display name for searchTags
   */
  public FieldTypeDouble( String key, Supplier<String> displayname )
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
    // The locale comes from the current client thread, so grouping and decimal separators depend
    // on the caller's thread.
    return NumberFormat.getNumberInstance( ClientLocale.getThreadLocale() ).format( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(), SearchDataType.Double, true,
                                                                              TextSearchTokenizer.DEFAULT, DEFAULT_SEARCH_PRIO,
                                                                              labelProvider, true ) );
  }

  /**
   * a double field type without a search tag implementation.
   *
   * @param key backend key
   * @return a FieldType without a SearchTag
   */
  public static FieldTypeDouble withoutSearchtag( String key )
  {
    // The display name supplier is null and createSearchTag returns null, so no search tag is
    // produced.
    return new FieldTypeDouble( key, () -> null )
    {
      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        return null;
      }
    };
  }

  @Override
  public @Nullable Double valueOf( @Nullable String stringRepresentation )
  {
    // Null or empty input yields null; any other non-numeric text, such as "abc", makes
    // Double.valueOf throw NumberFormatException.
    if( stringRepresentation == null || stringRepresentation.isEmpty() )
    {
      return null;
    }
    return Double.valueOf( stringRepresentation );
  }

  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    // EQUALS and EQUALS_NOT compare the strings exactly, so "1" and "1.0" differ. The four
    // comparison operators parse both sides as doubles and return false if either side fails to
    // parse.
    return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT, FieldOperator.LESS_THAN, FieldOperator.GREATER_THAN,
                   FieldOperator.GREATER_OR_EQUAL, FieldOperator.LESS_OR_EQUAL, FieldOperator.IS_NOT_EMPTY );
  }
}
