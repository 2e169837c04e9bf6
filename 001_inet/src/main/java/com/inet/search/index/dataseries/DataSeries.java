package com.inet.search.index.dataseries;

/**
 * A source of data identified either by integer IDs or by some other alphanumeric identifier
 *
 * @param <ID> the type of an data series entry.
 */
public interface DataSeries<ID> {
  /**
   * Gets the next ID from the source.
   *
   * @return the next ID or null if there is none.
   */
  ID next();
}
