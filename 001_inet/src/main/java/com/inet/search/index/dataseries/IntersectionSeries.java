package com.inet.search.index.dataseries;

import java.util.Arrays;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * Intersecting multiple sources of <b>sorted</b> IDs into a single source of IDs that are in each of the sub sources.
 * This implementation is not thread safe.
 *
 * @param <ID> the IDs
 */
public class IntersectionSeries<ID extends Comparable<ID>> implements DataSeries {

  /**
   * The series to intersect. Do not change externally.
   */
  @Nonnull
  private SourceCursor<ID>[] cursors = SourceCursor.EMPTY;

  /**
   * An extra filter for the series.
   */
  private Predicate<ID> filter;

  /**
   * Add a source.
   *
   * @param source the source in sorted ID order
   */
  public void addSource(@Nonnull DataSeries<ID> source) {
    assert source != null;
    SourceCursor<ID>[] newCursors = Arrays.copyOf(cursors, cursors.length + 1);
    newCursors[newCursors.length - 1] = new SourceCursor<>(source);
    cursors = newCursors;
  }

  /**
   * Do add another filter function to the already added filter function.
   * <p>
   * <b>Note:</b> Some provided source IDs may now not be returned anymore.
   * 
   * @param filter the filter or null.
   */
  public void filter(Predicate<ID> filter) {
    if (this.filter == null) {
      this.filter = filter;
    } else if (filter != null) {
      this.filter = this.filter.and(filter);
    }
  }

  /**
   * Computes the next ID in the intersection of all sources into sorted order.
   *
   * @return the next ID in the intersection.
   */
  public ID nextId() {
    // Every call first moves all cursors off the ID returned last time, so each returned ID is
    // used only once. All sources must be in descending order.
    SourceCursor<ID>[] cursors = this.cursors;
    int size = cursors.length;
    for (int i = 0; i < size; i++) {
      if (!cursors[i].advance())
        return null;
    }
    Predicate<ID> filter = this.filter;
    ID match = null;
    outer: while (true) {
      for (int i = 0; i < size; i++) {
        SourceCursor<ID> c = cursors[i];
        if (match != null) {
          int cmp;
          while (true) {
            cmp = c.current.compareTo(match);
            if (cmp <= 0)
              break;
            else {
              if (!c.advance())
                return null;
            }
          }
          // A smaller value becomes the new candidate. The cursors before i still sit on the old,
          // larger candidate, so they must move before they can reach it.
          if (cmp < 0) {
            match = c.current;
            for (int j = 0; j < i; j++) {
              if (!cursors[j].advance())
                return null;
            }
            continue outer;
          }
        } else {
          match = c.current;
        }
      }
      if (filter == null || filter.test(match)) {
        return match;
      }
      // A candidate rejected by the filter is dropped from every source, and the search starts
      // over.
      for (int i = 0; i < size; i++) {
        if (!cursors[i].advance())
          return null;
      }
      match = null;
    }
  }

  @Override
  public Object next() {
    return nextId();
  }
}
