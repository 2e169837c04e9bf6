package com.inet.search.index.dataseries;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Merging multiple sources of <b>sorted</b> IDs into a global sources of IDs that are in either of the sub sources.
 * This implementation is not thread safe.
 *
 * @param <ID> the formal type of data series items/IDs
 */
public class UnionSeries<ID extends Comparable<ID>> implements DataSeries {
  /**
   * The series to merge
   */
  @Nonnull
  private SourceCursor<ID>[] cursors = SourceCursor.EMPTY;

  /**
   * The number of series to merge
   */
  private int count;

  /**
   * Indicates whether the series have already been initialized.
   */
  private boolean heapified;

  /**
   * Indicates whether all series at the start of the merge process have the same initial element. If true, no
   * heapification is necessary.
   */
  private boolean allSame;

  /**
   * Add a source to the union, must be set before heapify is called.
   *
   * @param source the added source in sorted order
   */
  public void addSource(@Nonnull DataSeries<ID> source) {
    assert source != null;
    // The array grows to 4 slots first and then doubles: 4, 8, 16.
    if (count == cursors.length)
      cursors = Arrays.copyOf(cursors, Math.max(4, count * 2));
    cursors[count++] = new SourceCursor<>(source);
  }

  /**
   * Get the number of series added to the union.
   *
   * @return the number of sources
   */
  public int size() {
    return count;
  }

  /**
   * Get the single source of the union.
   *
   * @throws IllegalStateException if the union has not exactly one source
   * @return the single DataSeries
   */
  @Nonnull
  public DataSeries<ID> getSingleSource() {
    if (count != 1)
      throw new IllegalStateException();

    return cursors[0].getSource();
  }

  /**
   * Do an initial heapify, result will have all sources that actually have IDs left.
   */
  private void initialize() {
    // This runs only once. After that, count only shrinks, so all sources must be added before the
    // first nextId call.
    heapified = true;

    int count = this.count;
    this.count = 0;
    // Keeps only the cursors that produced a first ID, packs them to the front, and clears the
    // freed tail slots.
    for (int i = 0; i < count; i++) {
      SourceCursor<ID> c = cursors[i];
      if (c.advance())
        cursors[this.count++] = c;
    }

    Arrays.fill(cursors, this.count, count, null);

    // When every cursor holds the same ID, the array already satisfies heap order, so building the
    // heap is skipped.
    allSame = this.count > 0;
    for (int i = 1; i < this.count; i++) {
      if (cursors[i].current.compareTo(cursors[0].current) != 0) {
        allSame = false;
        break;
      }
    }

    if (!allSame) {
      heapify();
    }
  }

  /**
   * Build a heap of the current elements of each series with the largest element at the root.
   */
  private void heapify() {
    // Builds the heap bottom-up from the last node that has a child, at index count/2-1 (for
    // example, 3 for 8 cursors).
    for (int i = count / 2 - 1; i >= 0; i--) {
      SourceCursor<ID> c = cursors[i];
      siftDown(i, c);
    }
  }

  /**
   * Push the element down its current heap position `pos` until its series item is not less than the series items
   * of its child nodes, or until it reaches a leaf node.
   *
   * @param pos starting heap position
   * @param c series to sift down
   */
  private void siftDown(int pos, SourceCursor<ID> c) {
    // The children of pos are 2*pos+1 and 2*pos+2. Positions below count/2 have at least a left
    // child. On a tie the element stops, so equal values are not moved down.
    int half = count / 2;
    while (pos < half) {
      int child = (pos * 2) + 1;
      int right = child + 1;
      if (right < count && cursors[right].current.compareTo(cursors[child].current) > 0) {
        child = right;
      }

      SourceCursor<ID> cc = cursors[child];
      if (c.current.compareTo(cc.current) >= 0) {
        break;
      }

      cursors[pos] = cc;
      pos = child;
    }
    cursors[pos] = c;
  }

  /**
   * Remove all values from the merge that equal the given value.
   *
   * @param value of series items to remove
   */
  private void removeValue(ID value) {
    ID aValue = null;
    boolean curallSame = true;
    // An exhausted cursor is replaced by the last one, and i steps back so the moved cursor is
    // checked as well. This breaks heap order, so the whole array is rebuilt afterwards.
    for (int i = 0; i < count; i++) {
      SourceCursor<ID> c = cursors[i];
      if (c.current.compareTo(value) == 0) {
        if (!c.advance()) {
          count--;
          cursors[i--] = cursors[count];
          cursors[count] = null;
          continue;
        }
      }
      if (aValue == null) {
        aValue = c.current;
      } else if (c.current.compareTo(aValue) != 0)
        curallSame = false;
    }

    allSame = curallSame && count > 0;
    if (!allSame) {
      heapify();
    }
  }

  /**
   * Known state: allSame == true We want to efficiently advance and compact the data, while preserving allSame
   * 
   * @return the next, as long as not null
   */
  private ID nextWhenAllSame() {
    // Every cursor holds this ID, so all of them advance. The value is read first because
    // cursors[0] changes during the loop.
    ID value = cursors[0].current;
    boolean curallSame = true;
    ID aValue = null;
    for (int i = 0; i < count; i++) {
      SourceCursor<ID> c = cursors[i];
      if (!c.advance()) {
        count--;
        cursors[i--] = cursors[count];
        cursors[count] = null;
        continue;
      }
      if (aValue == null) {
        aValue = c.current;
      } else if (c.current.compareTo(aValue) != 0)
        curallSame = false;
    }
    this.allSame = curallSame && count > 0;
    if (!allSame) {
      heapify();
    }
    return value;
  }

  /**
   * Find the largest ID, advance all sources that are at it and return it.
   *
   * @return the largest item
   */
  private ID popLargest() {
    // This is a linear scan instead of heap access. Once count is at most 4 it never grows again,
    // so this path serves every later call and heap order is no longer needed.
    ID value = cursors[0].current;
    for (int i = 1; i < count; i++) {
      ID next = cursors[i].current;
      if (next.compareTo(value) > 0) {
        value = next;
      }
    }
    for (int i = 0; i < count; i++) {
      SourceCursor<ID> c = cursors[i];
      if (c.current.compareTo(value) == 0) {
        if (!c.advance()) {
          count--;
          cursors[i--] = cursors[count];
          cursors[count] = null;
        }
      }
    }
    allSame = false;
    return value;
  }

  /**
   * Compute the number of elements that must be equal so the removal of the first value is more efficient than sifting
   * down the value.
   *
   * @return the minimal number of elements in the heap to preserve
   */
  private int computeThreshold() {
    // For example, 30 cursors give a threshold of 10. Below 15 cursors the floor of 4 applies.
    return Math.max(4, count / 3);
  }

  /**
   * Check whether the values at index `pos` (subtree root) and its child nodes (if any) are equals to the given value.
   * The method will not recurse into a subtree when its root node does not equal the value.
   *
   * @param pos heap position to test
   * @param equal the value that must be equal to the series item of the given heap position
   * @param maxEqual the maximum number of equal elements to count, including the node itself
   * @return the number of elements equal (maximum is maxEqual, if larger than threshold we can stop)
   */
  private int countEqual(int pos, ID equal, int maxEqual) {
    // In a max-heap, every node equal to the root has only equal ancestors, so stopping at a node
    // that differs still reaches all of them. maxEqual caps the work.
    if (pos >= count || maxEqual == 0 || cursors[pos].current.compareTo(equal) != 0) {
      return 0;
    }
    int amount = 1;
    if (amount < maxEqual) {
      amount += countEqual((2 * pos) + 1, equal, maxEqual - amount);
    }
    if (amount < maxEqual) {
      amount += countEqual((2 * pos) + 2, equal, maxEqual - amount);
    }
    return amount;
  }

  public ID nextId() {
    if (!heapified) {
      // initialize with all sources and all first IDs
      initialize();
    }

    if (count == 0)
      return null;

    if (count <= 4) {
      // we are close to the end - simplest removal scheme
      // just pop the largest ID off all remaining sources
      return popLargest();
    }

    if (allSame) {
      // All are the same, so the root is also the correct ID, just remove it and advance all series
      return nextWhenAllSame();
    }

    // start sifting down by trying to minimize the number of elements in the path
    ID minimum = cursors[0].current;
    int threshold = computeThreshold();
    // Counting stops after threshold+1 equal nodes. More than threshold means one pass plus a heap
    // rebuild is cheaper than one sift-down per cursor.
    int nodeCount = countEqual(0, minimum, threshold + 1);
    if (nodeCount > threshold) {
      // it is more efficient to just remove the root value from all series
      removeValue(minimum);
    } else {
      // remove the 'series' and recursively advances it then sift down from the root in the heap
      // an advance may lead to the series being totally removed from the heap, shrinking it
      do {
        // The root keeps advancing until it no longer holds the returned ID, so a value shared by
        // several sources is returned only once.
        SourceCursor<ID> root = cursors[0];
        if (root.advance()) {
          // sift the advanced series down the root until heap-order is restored.
          siftDown(0, root);
        } else {
          // the series is exhausted
          // remove it from the heap and replace it with the series at heap end
          int lastPos = --count;
          if (lastPos == 0) {
            cursors[0] = null;
          } else {
            SourceCursor<ID> last = cursors[lastPos];
            cursors[lastPos] = null;
            // sift the former last series down from the root until heap-order is restored.
            siftDown(0, last);
          }
        }
      } while (count > 0 && cursors[0].current.compareTo(minimum) == 0);
    }
    return minimum;
  }

  @Override
  public Object next() {
    return nextId();
  }
}
