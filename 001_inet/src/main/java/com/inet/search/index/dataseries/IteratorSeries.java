package com.inet.search.index.dataseries;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * A {@link DataSeries} for any iterator
 * 
 * @param <ID> The id
 */
public class IteratorSeries<ID> implements DataSeries<ID> {

  private Iterator<ID> iterator;

  /**
   * @param iterator the iterator for series
   */
  public IteratorSeries(@Nonnull Iterator<ID> iterator) {
    this.iterator = iterator;
  }

  @Override
  public ID next() {
    // A null element from the iterator ends the series, because null marks the end of every
    // DataSeries.
    return iterator.hasNext() ? iterator.next() : null;
  }

}
