package com.inet.lib.list;

import java.util.EmptyStackException;

/**
 * Simple IntStack (IntList based)
 */
public final class IntStack {

  /**
   * Storage for elements in the stack.
   */
  private final IntList list;

  /**
   * Creates an empty IntStack object.
   */
  public IntStack(){
    list = new IntList();
  }
  
  /**
   * The given list is used as is, without copying; copy passes a clone.
   */
  private IntStack (IntList list){
    this.list = list;
  }

  /**
   * Pushes an element on the top of the stack.
   * 
   * @param c the pushed element
   */
  public final void push( int c ){
    list.addElement( c );
  }

  /**
   * Removes the top element from the stack and returns its value.
   * 
   * @return the element on top at stack
   * @throws EmptyStackException if the stack is empty.
   */
  public final int pop(){
    if( list.isEmpty() ) throw new EmptyStackException();
    // Removing the last element shifts nothing.
    return list.removeElementAt( list.size() - 1 );
  }
  
  /**
   * Replaces the top element of the stack with the specified value
   * @param c the new top value
   * @throws EmptyStackException  if the stack is empty.
   */
  public final void popPush( int c ){
    if( list.isEmpty() ) throw new EmptyStackException();
    // The top is overwritten in place, so the size stays unchanged.
    list.setElementAt(c, list.size() - 1);
  }

  /**
   * Looks at the element on the top of the stack without removing it.
   * 
   * @return the element on top at stack
   * @throws EmptyStackException if the stack is empty.
   */
  public final int peek(){
    if( list.isEmpty() ) throw new EmptyStackException();
    return list.lastElement();
  }
  
  /**
   * Remove all elements from the stack.
   */
  public final void clear(){
    list.clear();
  }

  // --------------------------------------------------------------------------

  /**
   * @see java.util.Vector#elementAt(int)
   */
  public final int elementAt( int i ){
    return list.elementAt( i );
  }

  /**
   * @see java.util.Vector#isEmpty()
   */
  public final boolean isEmpty(){
    return list.isEmpty();
  }

  /**
   * @see java.util.Vector#size()
   */
  public final int size(){
    return list.size();
  }

  /**
   * Creates a new IntStack with the same values.
   *
   * @return the created IntStack
   */
  public final IntStack copy() {
    // The clone owns a separate value buffer, so the two stacks change independently.
    return new IntStack((IntList)list.clone());
  }
}
