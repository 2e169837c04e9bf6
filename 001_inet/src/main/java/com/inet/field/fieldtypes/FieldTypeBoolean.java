/*
 * Describes a boolean field whose values are stored as the strings "1" and "0". Display text comes
 * from the localized "true" and "false" messages. The search tag maps those same integers to
 * labels. Conditions are checked by normalizing empty strings to "0" and then delegating to the
 * base string comparison.
 */
package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of a boolean value.
 */
public class FieldTypeBoolean extends FieldType<Boolean>
{

  /**
   * Boolean value is the default.
   *
   * @param key backend key
   * @param displayname the display name for searchTags
   */
  public FieldTypeBoolean( String key, Supplier<String> displayname )
  {
    super( key, displayname );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayValue( @Nullable Boolean value )
  {
    // A null value is shown as "false", so unset and false look the same to the user.
    value = value == null ? Boolean.FALSE : value;
    return Field.MSG.getMsg( value ? "true" : "false" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SearchTag createSearchTag( Supplier<String> label, @Nonnull FieldTypeFactory fieldTypeFactory )
  {
    // The integer keys 0 and 1 match the "0"/"1" strings produced by asString, so indexed values
    // resolve to the localized labels.
    return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( getKey(),
                                                                              SearchDataType.IntegerMap, true,
                                                                              GuidTokenizer.INSTANCE, DEFAULT_SEARCH_PRIO,
                                                                              label, true )
    {

      @Override
      public @Nonnull Map<? extends Comparable<?>, String> getMapData()
      {
        HashMap<Integer, String> map = new HashMap<>();
        map.put( 0, Field.MSG.getMsg( "false" ) );
        map.put( 1, Field.MSG.getMsg( "true" ) );
        // Maps a null key to an empty label, so entries without a value show blank text rather
        // than nothing.
        map.put( null, "" );
        return map;
      }

      @Override
      public boolean showAlsoNonMapValues()
      {
        return true;
      }
    } );
  }

  /**
   * a boolean field type without a search tag implementation.
   *
   * @param key backend key
   * @return a FieldType without a SearchTag
   */
  public static FieldTypeBoolean withoutSearchtag( String key )
  {
    // The display name supplier returns null, and createSearchTag is overridden to return null, so
    // callers get no search tag for this field.
    return new FieldTypeBoolean( key, () -> null )
    {
      @Override
      public SearchTag createSearchTag( Supplier<String> displayname, FieldTypeFactory fieldTypeFactory )
      {
        return null;
      }
    };
  }

  /**
   * Return "1" for true. Else return "0".
   */
  @Override
  public @Nullable String asString( @Nullable Boolean value )
  {
    // Null stays null here, unlike getDisplayValue, which treats null as false.
    if( value == null )
    {
      return null;
    }
    return value ? "1" : "0";
  }

  /**
   * Return true if value is "1" else false
   */
  @Override
  public @Nullable Boolean valueOf( @Nullable String value )
  {
    // Only "1" yields TRUE; any other non-null string, including "true", yields FALSE.
    return value == null ? null : value.equalsIgnoreCase( "1" ) ? Boolean.TRUE : Boolean.FALSE;
  }

  @Override
  public Set<FieldOperator> getSupportedOperators()
  {
    return Set.of( FieldOperator.EQUALS, FieldOperator.EQUALS_NOT );
  }

  @Override
  public boolean evaluateCondition( @Nullable String leftValue, @Nullable String rightValue, @Nonnull FieldOperator operator,
                                    @Nonnull Set<String> flags )
  {
    // Both sides turn "0" when empty or null, so with EQUALS a missing field value matches a
    // search for false ("0") and not one for true ("1").
    leftValue = StringFunctions.isEmpty( leftValue ) ? "0" : leftValue;
    rightValue = StringFunctions.isEmpty( rightValue ) ? "0" : rightValue;
    return super.evaluateCondition( leftValue, rightValue, operator, flags );
  }
}
