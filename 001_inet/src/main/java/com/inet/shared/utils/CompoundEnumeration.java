/*
 * Chains several enumerations by keeping an index to the current one and moving it forward past
 * exhausted or null entries.
 */
package com.inet.shared.utils;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the elements of several enumerations one after the other.
 *
 * @param <E> the type of the elements
 */
public class CompoundEnumeration<E> implements Enumeration<E> {

  private final Enumeration<E>[] enumerations;

  private int index;

  /**
   * Create a new instance.
   *
   * @param enumerations the enumerations in the order of their elements
   */
  @SafeVarargs
  public CompoundEnumeration(Enumeration<E>... enumerations) {
    this.enumerations = enumerations;
  }

  @Override
  public boolean hasMoreElements() {
    // The index only moves forward: with [empty, null, (x, y)] the first call advances it to 2 and
    // returns true, and an exhausted enumeration is never asked again.
    while (index < enumerations.length) {
      if (enumerations[index] != null && enumerations[index].hasMoreElements()) {
        return true;
      }
      index++;
    }
    return false;
  }

  @Override
  public E nextElement() {
    if (!hasMoreElements()) {
      throw new NoSuchElementException();
    }
    // The hasMoreElements call above has left index on an enumeration that still has an element.
    return enumerations[index].nextElement();
  }
}
