package com.inet.search.index;

import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCondition;

import java.util.function.Predicate;

import javax.annotation.Nonnull;

public abstract class SearchResultHolder<ID> implements Cloneable
{
  /**
   * Set to false by SearchResultHolderBase.commitWork once a work container has been committed.
   */
  boolean fresh = true;

  /**
   * level of nested search condition. if the level is 1, we are in the outer query
   */
  int level;

  /**
   * Held in an array so that copies made by clone share one limit; a change through any copy is
   * seen by all of them.
   */
  private final int[] resultLimitRef = { 100000 };

  /**
   * add a value to the result holder.
   *
   * @param value the value to be added
   * @param negative true if the value name negated
   * @param leftOperand the name of the field we have found the value
   * @param rightOperand the value at the search conditions for which we have found the ID
   * @param searchExpression The search expression add prefiltered IDs
   * @return false if we reached the result limit.
   */
  public abstract boolean add( ID value, boolean negative, String leftOperand, String rightOperand,
                               SearchCondition searchExpression );

  abstract boolean addEach( @Nonnull Object value, boolean negative, String leftOperand, String rightOperand,
                            SearchCondition searchExpression );

  /**
   * add prefiltered IDs from Index.
   *
   * @param searchCondition The search expression add prefiltered IDs
   */
  abstract void addPrefiltered( @Nonnull PrefilteredSearchExpression searchCondition );

  /**
   * Increments on entering a nested condition and decrements on leaving it, then returns the new
   * level.
   */
  int adjustLevel( boolean nest )
  {
    if( nest )
      {
        return ++level;
      }
    return --level;
  }

  @Nonnull
  abstract SearchResultHolder<ID> copy();

  /**
   * Add all ids of the given result holder to the work container of this search result. If this is the first
   * container in this search result, then it will be empty.
   *
   * @param arg the other result
   */
  abstract void unionWith( @Nonnull SearchResultHolder<ID> arg );

  /**
   * Add all ids of the given result holder to the work container of this search result. If this is the first
   * container in this search result, then it will be later equal to the container of {@code arg}.
   *
   * @param arg the other result
   */
  abstract void intersectWith( @Nonnull SearchResultHolder<ID> arg );

  /**
   * sets ordered. If ordered, then this result holder should guaranteed that the result values are in ascending order.
   *
   * @param ordered enable ordered
   */
  abstract void setOrdered( boolean ordered );

  /**
   * ensure that work container is an empty container. If the work container is already created and not reused, all data
   * will remain. That means it is possible to call ensureWorkContainer more than one time.
   */
  abstract void ensureWorkContainer();

  /**
   * the result of the given result Holder is now a part of this result holder. To this point the used container is the
   * {@code workResultContainer} and must be removed since it it unused.
   * <p>
   * After this method a new fresh work container must be be set.
   */
  abstract void commitWork();

  /**
   * return true if there are no entries in the search result.
   *
   * @return true if empty
   */
  abstract boolean isEmpty();

  /**
   * Set the result limit.
   *
   * @param limit the limit
   */
  void setResultLimit( int limit )
  {
    resultLimitRef[0] = limit;
  }

  /**
   * get the result limit for this holder.
   *
   * @return the limit
   */
  public int getResultLimit()
  {
    return resultLimitRef[0];
  }

  /**
   * create a snapshot of the current result to the holder. A snapshot keeps the current state of the result while the
   * Holder can be concurrent modified.
   * 
   * @throws IllegalStateException if you call it more than one times.
   */
  abstract void snapshot();

  /**
   * Get the result container.
   *
   * @return the result container
   */
  abstract Object getResult();

  /**
   * remove all values that not fulfill the filter.
   *
   * @param filter the filter to check IDs.
   */
  public abstract void filter( Predicate<ID> filter );
}
