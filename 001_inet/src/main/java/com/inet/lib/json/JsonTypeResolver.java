package com.inet.lib.json;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Collection;

import javax.annotation.Nonnull;

/**
 * Resolve the types of fields, map values, collection elements and array elements while reading JSON data. The default
 * implementation returns the given types; subclasses can override the methods to return the real types.
 */
public class JsonTypeResolver
{

  /**
   * The default resolver.
   */
  @Nonnull
  final static JsonTypeResolver DEFAULT = new JsonTypeResolver();

  /**
   * Get the generic type for a field. The default implementation returns the declared generic type of the field.
   * 
   * @param base parent java object
   * @param field the field in the java object
   * @return the type definition of the field
   */
  @Nonnull
  protected Type getGenericType( Object base, Field field )
  {
    // The generic type keeps type arguments; for example, a List<String> field yields a
    // ParameterizedType rather than List.class.
    return field.getGenericType();
  }

  /**
   * Get the type for a map value.
   * 
   * @param key key of the map element
   * @param valueType the unknown value type
   * @return the new type definition or the given valueType
   */
  @Nonnull
  protected Type getMapValueType( Object key, @Nonnull Type valueType )
  {
    // The key is passed so a subclass can choose the value type per entry. The result must not be
    // null.
    return valueType;
  }

  /**
   * Resolve a collection element type to its real type.
   * 
   * @param list the collection which contains the elements
   * @param valueType generic type of the unknown base type.
   * @return the new type definition or the unknown type
   */
  @Nonnull
  protected Type getCollectionValueType( Collection<Object> list, @Nonnull Type valueType )
  {
    // The default keeps the declared element type. Overrides must not return null.
    return valueType;
  }

  /**
   * Resolve an object type in an array to its real type.
   * 
   * @param array the array which contains the elements
   * @param index the index of the unknown sub-type
   * @param valueType generic type of the unknown base type.
   * @return the new type definition or the unknown type
   */
  protected Type getArrayValueType( Object[] array, int index, Type valueType )
  {
    // index lets a subclass pick a different type for each array position.
    return valueType;
  }

}
