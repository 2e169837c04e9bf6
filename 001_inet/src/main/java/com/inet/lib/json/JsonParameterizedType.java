package com.inet.lib.json;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Supports Generics for JSON unparsing
 *
 */
public class JsonParameterizedType implements ParameterizedType
{

  private final Type rawType;

  private final Type[] typeArguments;

  /**
   * Create a java type which has parameters.
   * @param rawType the main class
   * @param typeArguments the generic type parameters
   */
  public JsonParameterizedType( Type rawType, Type... typeArguments )
  {
    this.rawType = rawType;
    // The array is kept as given and returned as is by getActualTypeArguments, so changing it
    // afterwards changes hashCode and equals.
    this.typeArguments = typeArguments;
  }

  /**
   * Returns the main type.
   */
  @Override
  @Nonnull
  public Type getRawType()
  {
    return rawType;
  }

  /**
   * Return the underlying java types.
   */
  @Override
  @Nonnull
  public Type[] getActualTypeArguments()
  {
    return typeArguments;
  }

  /**
   * Always null.
   */
  @Override
  public Type getOwnerType()
  {
    // No owner type is recorded.
    return null;
  }

  @Override
  public int hashCode()
  {
    // The hash is built from the same two parts as equals, so equal instances have equal hash
    // codes.
    return rawType.hashCode() + Arrays.hashCode( typeArguments );
  }

  /**
   * For this class and for sub-classes, it compares type-name and arguments type.
   */
  @Override
  public boolean equals( @Nullable Object other )
  {
    // This requires an exact class match: a subclass instance never equals a base instance, and a
    // JDK ParameterizedType with the same raw type and arguments is never equal either.
    if( other == null || other.getClass() != getClass() )
    {
      return false;
    }
    JsonParameterizedType otherType = (JsonParameterizedType)other;

    return rawType.equals( otherType.rawType ) && Arrays.equals( typeArguments, otherType.typeArguments );
  }

  /**
   * Return the class name and the parameters as string.
   */
  @Override
  @Nonnull
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append( "JsonParameterizedType: " + rawType.toString() + "<" );
    for( int i = 0; i < typeArguments.length; i++ )
    {
      sb.append( typeArguments[i].toString() );
      // A comma goes between arguments and '>' after the last, e.g. "JsonParameterizedType:
      // interface java.util.List<class java.lang.String>".
      sb.append( i < typeArguments.length - 1 ? "," : ">" );
    }
    return sb.toString();
  }
}
