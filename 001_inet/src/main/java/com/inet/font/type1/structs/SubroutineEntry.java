/*
 * Holds the sequential id given when a subroutine is first registered, plus a flag that is set
 * once it is marked used.
 */
package com.inet.font.type1.structs;

/**
 * subroutine
 */
public class SubroutineEntry {

  /**
   * new subrutine id
   */
  private int id;

  private boolean used;

  SubroutineEntry( int id ) {
    this.id = id;
  }

  int getId() {
    return id;
  }

  void markUsed() {
    this.used = true;
  }

  boolean isUsed() {
    return used;
  }
}
