package com.inet.search.index.dataseries;

import javax.annotation.Nonnull;

/**
 * source cursor of comparable values used in an {@link UnionSeries}
 *
 * @param <ID> the comparable values
 */
class SourceCursor<ID extends Comparable<ID>> {
  @Nonnull
  static final SourceCursor[] EMPTY = new SourceCursor[0];

  private DataSeries<ID> source;
  /**
   * This is null before the first advance and after the source is exhausted. DifferenceSeries
   * reads null as not yet started.
   */
  ID current;

  /**
   * @param source the source for this cursor
   */
  SourceCursor(@Nonnull DataSeries<ID> source) {
    this.source = source;
  }

  @Nonnull
  DataSeries<ID> getSource() {
    return source;
  }

  /**
   * gets the next item from the cursor
   *
   * @return true if there was a next element, false otherwise
   */
  boolean advance() {
    return (current = source.next()) != null;
  }
}
