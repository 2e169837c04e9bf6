package com.inet.search.index;

import javax.annotation.Nonnull;

/**
 * Type of IDs: the ID class and a node type char.
 * 
 * @param <ID> the ID type
 */
public class IdType<ID> {

  /**
   * Type for objects without a known ID type.
   */
  static final IdType<Object> OBJECT_TYPE = new IdType<>( Object.class );

  /**
   * The class of the ID.
   */
  @Nonnull
  private final Class<ID> type;

  /**
   * The node type char: 'L', 'A' or 'S'.
   */
  private final char nodeType;

  private IdType( @Nonnull Class<ID> type ) {
    // Integer IDs get node type 'A', all other classes 'L'.
    this( type, type == Integer.class ? 'A' : 'L' );
  }

  private IdType( @Nonnull Class<ID> type, char nodeType ) {
    assert type != null;
    assert nodeType == 'L' || nodeType == 'A' || nodeType == 'S';
    this.type = type;
    this.nodeType = nodeType;
  }

  /**
   * Create a new IdType that is of the given Java type.
   * 
   * @param <ID> the value type
   * @param type the type of the value
   * @return new IdType
   */
  public static <ID> @Nonnull IdType<ID> of( @Nonnull Class<ID> type ) {
    return new IdType<>( type );
  }

  /**
   * Series always use node type 'S', whatever the class.
   */
  public static <ID> @Nonnull IdType<ID> series( @Nonnull Class<ID> type ) {
    return new IdType<>( type, 'S' );
  }

  /**
   * Get the Java type of the ID.
   * 
   * @return the type
   */
  public @Nonnull Class<ID> getType() {
    return type;
  }

  /**
   * The node type char.
   * 
   * @return the nodeType
   */
  public char getNodeType() {
    return nodeType;
  }

  /**
   * The simple name of the type, followed by the node type char for series.
   * 
   * @return the type name
   */
  public @Nonnull String getTypeName() {
    // Only series append the node type, e.g. Long → "LongS".
    if( nodeType == 'S' ) {
      return type.getSimpleName() + nodeType;
    }
    return type.getSimpleName();
  }

}
