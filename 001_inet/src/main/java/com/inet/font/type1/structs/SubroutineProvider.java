package com.inet.font.type1.structs;

import java.io.EOFException;

/**
 *  provides local subroutine index
 */
public interface SubroutineProvider {

  /**
   * Implementations may return null. writeSubrs skips a null or empty index.
   */
  LocalSubroutineIndex getLocalSubrs() throws EOFException;

}
