package com.inet.lib.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Data structure organizing uniqueness of pairs of two elements.
 *
 * @param <E> the class of the first component of the pair
 * @param <F> the class of the second component of the pair
 */
public class PairList<E , F>{
  
  /**
   * Immutable structure for the pair.
   *
   * @param <E> the class of the first component of the pair
   * @param <F> the class of the second component of the pair
   */
  public static class Pair<E , F>{

    private E first;
    private F second;

    private Pair( E first , F second){
      this.first = first;
      this.second = second;
    }

    /**
     * Get the first component of the pair.
     *
     * @return the first component
     */
    public E getFirst(){
      return this.first;
    }

    /**
     * Get the second component of the pair.
     *
     * @return the second component.
     */
    public F getSecond(){
      return this.second;
    }
  }

  /**
   * This maps each first component to the positions in pairs where it occurs. Positions never
   * change because pairs are never removed.
   */
  private Map<E , SortedSet<Integer>> firstIndex;
  private Map<F , SortedSet<Integer>> secondIndex;
  private List<Pair<E , F>> pairs;
  /**
   * This always equals pairs.size() and is the position the next pair takes.
   */
  private int count;

  /**
   * Default constructor.
   */
  public PairList() {
    firstIndex = new HashMap<E , SortedSet<Integer>>();
    secondIndex = new HashMap<F , SortedSet<Integer>>();
    pairs = new ArrayList<Pair<E , F>>();
    count = 0;
  }

  /**
   * Add a pair.
   *
   * @param first the first component
   * @param second the second component
   */
  public void add(E first , F second){
    // A duplicate pair is ignored, so each pair is stored once and the indexes stay consistent.
    if(contains(first, second)) return;
    if(firstIndex.containsKey(first)){
      firstIndex.get(first).add(count);
    }else{
      SortedSet<Integer> set = new TreeSet<Integer>();
      set.add(count);
      firstIndex.put(first, set);
    }
    if(secondIndex.containsKey(second)){
      secondIndex.get(second).add(count);
    }else{
      SortedSet<Integer> set = new TreeSet<Integer>();
      set.add(count);
      secondIndex.put(second, set);
    }
    // The pair is appended after both indexes record position count, so the recorded position is
    // its list index.
    pairs.add(new Pair<E , F>(first, second));
    ++count;
  }

  /**
   * Test for a pair.
   *
   * @param first the first component
   * @param second the second component
   * @return true if the pair exists
   */
  public boolean contains(E first , F second){
    // If either component has never been added, no pair can match.
    if(!(firstIndex.containsKey(first)) || !(secondIndex.containsKey(second))){
      return false;
    }

    SortedSet<Integer> firstSet = firstIndex.get(first);
    SortedSet<Integer> secondSet = secondIndex.get(second);
      
    // A pair exists exactly when some position is shared by both index sets. The cost is one
    // TreeSet lookup per occurrence of first.
    for(Integer position : firstSet){
      if(secondSet.contains(position)){
        return true;
      }
    }

    return false;
  }

  /**
   * Get the number of pairs.
   *
   * @return the number of pairs
   */
  public int size(){
    return count;
  }

  /**
   * Get the pair at given index.
   *
   * @param index the index of the pair
   * @return the pair at index
   */
  public Pair<E , F> get(int index){
    return pairs.get(index);
  }

}
