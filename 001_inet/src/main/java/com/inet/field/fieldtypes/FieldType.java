package com.inet.field.fieldtypes;

import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchTag;

import java.util.Set;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * This is the field interface. {@link Field} instances will never cache strings calculated by the
 * {@link FieldType#getDisplayValue(Object)} for the values of the backendObject.
 *
 * The {@link #getDisplayValue(Object)} for the same backendObject and column will always return the same result. If a
 * string have to get recalculated, the backendObject will need to generate a refreshed {@link Field} instance.
 *
 * @param <VALUE> type of the field value
 */
public abstract class FieldType<VALUE>
{
  /**
   * Identifies the field across all data sets; set once in the constructor.
   */
  private String key;

  /**
   * Tag search priority default
   */
  public static final int DEFAULT_SEARCH_PRIO = 100;

  /**
   * Create new FieldType.
   *
   * @param key the key that identifies this field in general for all data-sets
   * @param displayname the internationalized name to get displayed
   */
  @SuppressWarnings("unused")
  public FieldType( @Nonnull String key, @Nonnull Supplier<String> displayname )
  {
    // displayname is not kept; the label reaches the search tag as an argument of createSearchTag.
    this.key = key;
  }

  /**
   * Create the display value of a field.
   * 
   * @param value the backend value
   * @return the string representation of the value
   */
  public abstract @Nullable String getDisplayValue( @Nullable VALUE value );

  /**
   * Create a SearchTag so that it is possible to search for this field.
   * 
   * @param displayname the internationalized name to get displayed
   * @param fieldTypeFactory the field type factory - for configuration changes to the search tag
   * @return the tag that represents the field
   */
  public abstract @Nullable SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory );

  /**
   * @return the key that identifies this field
   */
  public @Nonnull String getKey()
  {
    return key;
  }

  /**
   * Return the value as a String.
   * A FieldType that provides a different representation for the Data.Model that for the client can overwrite this
   * method.
   * 
   * @param value the backend value
   * @return the string representation of the value
   */
  public @Nullable String asString( @Nullable VALUE value )
  {
    return StringFunctions.stringValueOf( value );
  }

  /**
   * Get value from a simple String. A FieldType that provides a different representation for the Data.Model that for
   * the client must overwrite this method.
   * 
   * @param value the string representation of the value
   * @return the backend value
   */
  @SuppressWarnings("unused")
  public @Nullable VALUE valueOf( @Nullable String value )
  {
    // Types that must parse strings have to override this; the default always throws
    // UnsupportedOperationException naming the concrete class.
    throw new UnsupportedOperationException( "in class " + getClass() );
  }

  /**
   * @return the operator supported for querying this field
   */
  public Set<FieldOperator> getSupportedOperators()
  {
    // The default is an empty immutable set, so a type that does not override this supports no
    // operator.
    return Set.of();
  }

  /**
   * Evaluates the given operator on the field value and the search value.
   *
   * @param fieldValue the value of the {@link Field}
   * @param searchValue the userValue optionally provided with the search
   * @param operator the operation to execute
   * @param flags the operational flags
   * @return true, if the condition is fulfilled
   */
  public boolean evaluateCondition( @Nullable String fieldValue, @Nullable String searchValue,
                                    @Nonnull FieldOperator operator, @Nonnull Set<String> flags )
  {
    // Subclasses override this to normalise values before the operator runs, as FieldTypeBoolean
    // and FieldTypeDate do.
    return operator.evaluate( fieldValue, searchValue, flags );
  }

  /**
   * Evaluates the given operator on the string representations of the field value and the search value.
   *
   * @param fieldValue the value of the {@link Field}
   * @param searchValue the userValue optionally provided with the search
   * @param flags the operational flags
   * @param operator the operation to execute
   * @return true, if the condition is fulfilled
   * @see FieldOperator
   */
  public final boolean evaluateCondition( @Nullable VALUE fieldValue, @Nullable VALUE searchValue, @Nonnull Set<String> flags,
                                          @Nonnull FieldOperator operator )
  {
    // Both values go through asString first, so the subclass string form is what gets compared,
    // e.g. "1"/"0" for booleans or client-shifted milliseconds for dates. Any override of the
    // string overload still applies.
    return evaluateCondition( asString( fieldValue ), asString( searchValue ), operator, flags );
  }
}
