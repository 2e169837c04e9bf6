package com.inet.search.index.dataseries;

import javax.annotation.Nonnull;

/**
 * Returns all values of the first series, if it is not part of the second series.
 *
 * @param <ID> The IDs
 */
public class DifferenceSeries<ID extends Comparable<ID>> implements DataSeries {

  private SourceCursor<ID> firstCursor;

  private SourceCursor<ID> secondCursor;

  /**
   * @param first series
   * @param second series
   */
  public DifferenceSeries(@Nonnull DataSeries<ID> first, @Nonnull DataSeries<ID> second) {
    assert first != null;
    assert second != null;
    firstCursor = new SourceCursor<>(first);
    secondCursor = new SourceCursor<>(second);
  }

  /**
   * Both series must be in descending ID order. A second-series ID larger than the candidate can
   * never equal a later candidate, so it is skipped.
   */
  public ID nextId() {
    SourceCursor<ID> d1 = firstCursor;
    if (!d1.advance())
      return null;
    ID id = d1.current;
    SourceCursor<ID> d2 = secondCursor;
    if (d2 == null)
      return id;
    // A null current means the second cursor has not been read yet. Once it is exhausted it is
    // dropped, so later calls pass the first series straight through.
    if (d2.current == null && !d2.advance()) {
      secondCursor = null;
      return id;
    }
    while (true) {
      int cmp = d2.current.compareTo(id);
      if (cmp > 0) {
        if (!d2.advance()) {
          secondCursor = null;
          return id;
        }
      } else if (cmp < 0)
        return id;
      else {
        // just remove id and look for the next that is not in second too
        if (!d1.advance())
          return null;
        id = d1.current;
      }
    }
  }

  @Override
  public Object next() {
    return nextId();
  }
}
