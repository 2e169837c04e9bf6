package com.inet.field.fieldtypes;

import com.inet.field.Field;
import com.inet.lib.util.StringFunctions;

import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Operators that a {@link FieldType} can support to find fields in a {@link DataSet}
 */
public enum FieldOperator
{
  /**
   * the left value equals the right value (strict case)
   */
  EQUALS
  {
    // null equals null, so two missing values match; a null never matches a non-null value.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      return Objects.equals( leftValue, rightValue );
    }
  },

  /**
   * the left value does not equal the right value (strict case)
   */
  EQUALS_NOT
  {
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      // Exact negation of EQUALS, so null against a non-null value is true.
      return !Objects.equals( leftValue, rightValue );
    }
  },

  /**
   * the left value equals the right value, ignoring upper and lower case
   */
  EQUALS_IGNORECASE
  {
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      // Nulls stay null, so a null side matches only another null. toLowerCase without an argument
      // uses the default locale.
      if( leftValue != null )
      {
        leftValue = leftValue.toLowerCase();
      }
      if( rightValue != null )
      {
        rightValue = rightValue.toLowerCase();
      }
      return Objects.equals( leftValue, rightValue );
    }
  },
  /**
   * the left value starts with the right value (strict case)
   */
  IS_OR_IS_BELOW
  {
    // Behaves exactly like STARTSWITH. Null on either side counts as the empty string, so a null
    // right value matches every left value.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      if( leftValue == null )
      {
        leftValue = "";
      }
      if( rightValue == null )
      {
        rightValue = "";
      }
      return leftValue.startsWith( rightValue );
    }
  },
  /**
   * the left value contains the right value as a substring (strict case)
   */
  CONTAINS
  {
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      // A null or empty right value is contained in every string, so the result is then always
      // true.
      if( leftValue == null )
      {
        leftValue = "";
      }
      if( rightValue == null )
      {
        rightValue = "";
      }
      return leftValue.contains( rightValue );
    }
  },
  /**
   * the left value does not contain the right value as a substring (strict case)
   */
  CONTAINS_NOT
  {
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      // Negation of CONTAINS, so a null or empty right value always gives false.
      if( leftValue == null )
      {
        leftValue = "";
      }
      if( rightValue == null )
      {
        rightValue = "";
      }
      return !leftValue.contains( rightValue );
    }
  },
  /**
   * a string ends with another (strict case)
   */
  ENDSWITH
  {
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      if( leftValue == null )
      {
        leftValue = "";
      }
      if( rightValue == null )
      {
        rightValue = "";
      }
      return leftValue.endsWith( rightValue );
    }
  },
  /**
   * a string starts with another (strict case)
   */
  STARTSWITH
  {
    // Null on either side counts as the empty string; an empty right value matches every left
    // value.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      if( leftValue == null )
      {
        leftValue = "";
      }
      if( rightValue == null )
      {
        rightValue = "";
      }
      return leftValue.startsWith( rightValue );
    }
  },
  /**
   * the left value is not empty (ignoring right value)
   */
  IS_NOT_EMPTY
  {
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      // The right value is ignored; null is treated like the empty string.
      if( leftValue == null )
      {
        leftValue = "";
      }
      return !StringFunctions.isEmpty( leftValue );
    }
  },
  /**
   * Fields and Values get treated as numbers, if possible and then the left value must be greater than or equal to
   * the right value.
   */
  GREATER_OR_EQUAL
  {
    // Double.valueOf throws NullPointerException on null and NumberFormatException on non-numbers;
    // either leaves that side null. If either side is not a number the result is false, so
    // GREATER_OR_EQUAL and LESS_THAN are not complements. "NaN" parses, but every comparison with
    // it is false. Example: "10" >= "9.5" is true numerically although "10" sorts before "9.5" as
    // text.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      Double leftNumber, rightNumber;
      try
      {
        rightNumber = Double.valueOf( rightValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        rightNumber = null;
      }
      try
      {
        leftNumber = Double.valueOf( leftValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        leftNumber = null;
      }
      return rightNumber != null && leftNumber != null && leftNumber >= rightNumber;
    }
  },
  /**
   * Fields and Values get treated as numbers, if possible and then the left value must be greater than the right value.
   */
  GREATER_THAN
  {
    // Same parsing as GREATER_OR_EQUAL; an unparsable or null side gives false.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      Double leftNumber, rightNumber;
      try
      {
        rightNumber = Double.valueOf( rightValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        rightNumber = null;
      }
      try
      {
        leftNumber = Double.valueOf( leftValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        leftNumber = null;
      }
      return rightNumber != null && leftNumber != null && leftNumber > rightNumber;
    }
  },
  /**
   * Fields and Values get treated as numbers, if possible and then the left value must be less than or equal to the
   * right value.
   */
  LESS_OR_EQUAL
  {
    // Same parsing as GREATER_OR_EQUAL; an unparsable or null side gives false.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      Double leftNumber, rightNumber;
      try
      {
        rightNumber = Double.valueOf( rightValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        rightNumber = null;
      }
      try
      {
        leftNumber = Double.valueOf( leftValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        leftNumber = null;
      }
      return rightNumber != null && leftNumber != null && leftNumber <= rightNumber;
    }
  },
  /**
   * Fields and Values get treated as numbers, if possible and then the left value must be less than the right value.
   */
  LESS_THAN
  {
    // Same parsing as GREATER_OR_EQUAL; an unparsable or null side gives false.
    @Override
    boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags )
    {
      Double leftNumber, rightNumber;
      try
      {
        rightNumber = Double.valueOf( rightValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        rightNumber = null;
      }
      try
      {
        leftNumber = Double.valueOf( leftValue );
      }
      catch( NumberFormatException | NullPointerException e )
      {
        leftNumber = null;
      }
      return rightNumber != null && leftNumber != null && leftNumber < rightNumber;
    }
  };

  /**
   * used by {@link FieldTypeDate}
   */
  public static final String FLAG_RIGHTVALUE_DATE_RELATIVE = "rightvalueisrelativedate";

  /**
   * No operator here reads flags; field types such as FieldTypeDate act on them before calling
   * this.
   */
  abstract boolean evaluate( @Nullable String leftValue, @Nullable String rightValue, @Nonnull Set<String> flags );

  /**
   * @return the display name for the operator local specific and to be presented to the user.
   */
  public String getOperatorDisplayName()
  {
    // The message key is built from the constant name, e.g. "field.operator.EQUALS", so renaming a
    // constant needs a matching message.
    return Field.MSG.getMsg( "field.operator." + name() );
  }
}
