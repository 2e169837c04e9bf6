package com.inet.search.index;

import com.inet.error.ErrorCode;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCondition;

import java.util.Iterator;

import javax.annotation.Nonnull;

/**
 * Container to hold query results, to count and to store search hit information.
 *
 * @param <ID> the type of IDs
 * @param <CONTAINER> The type of the container for the IDs
 */
public abstract class SearchResultHolderBase<ID, CONTAINER> extends SearchResultHolder<ID>
{
  // Don't use Generics for container. That make it slower ( for Bitset), but the code more simple.

  /**
   * create a new <CONTAINER>
   *
   * @return the created <CONTAINER>
   */
  abstract CONTAINER createContainer();

  /**
   * Store the container, that have received the full, final result of the complete search. When prepare an snapshot
   * this container will be copied, cause some tasks has to be done on this container to be applied as result at the
   * end of the search.
   */
  CONTAINER container = createContainer();

  /**
   * An work container will be set at each query level, if it is initial empty after the level search is finished, the
   * content cloned from the {@link #container}. Otherwise, a new work container will be created and the current level
   * will work on an empty container. At the end the work container is then assigned to the {@link #container} and then
   * reset to null again.
   * <p>
   * Why: After the first search level this container should be equal to the content of {@link #container}. The 2th. and
   * all further levels are OR or AND levels, that means this container should have the result and the max size of all
   * results of the levels of this OR or AND level. So we ignore the intermediate results of all inner AND levels of the
   * current OR or an OR levels of an AND level. We copy only the final result to the container of its parent level.
   * That's why we need a working container on each level except the root level.
   * <p>
   * Why not: we can not split this fields and so we can not apply incremental end results in the container in the
   * {@link SearchResultHolderBitSet}. So {@link SearchResultHolderBitSet} ignore this fields and use the container all
   * all levels.
   */
  CONTAINER workContainer = container;

  /**
   * The final result to be read by the query. If contains the data copied from container at some point to freeze these
   * data. Has to be null if the search is still in progress.
   */
  CONTAINER frozenContainer;

  /**
   * whether the result values should be in ascending order.
   */
  boolean ordered;

  /**
   * The field initializers run in order: container is created first, and workContainer starts as
   * the same object, so root level results go straight into container.
   */
  SearchResultHolderBase()
  {
  }

  @Override
  public abstract boolean add( ID value, boolean negative, String leftOperand, String rightOperand,
                               SearchCondition searchExpression );

  @Override
  boolean addEach( @Nonnull Object value, boolean negative, String leftOperand, String rightOperand,
                   SearchCondition searchExpression )
  {
    if( value instanceof IdCollection )
      {
        boolean cont = true;
        for( Iterator<?> it = ( (IdCollection)value ).iterator(); it.hasNext(); )
          {
            // The non-short-circuit & still runs add for every id after the limit is reached. The
            // result is false if any add returned false.
            cont = cont & add( (ID)it.next(), negative, leftOperand, rightOperand, searchExpression );
          }
        return cont;
      }
    else
      {
        return add( (ID)value, negative, leftOperand, rightOperand, searchExpression );
      }
  }

  @Override
  void addPrefiltered( @Nonnull PrefilteredSearchExpression expression )
  {

    for( Object value : expression.getIDs() )
      {
        // The return value of add is ignored, so prefiltered ids are added even after the limit is
        // reached.
        this.add( (ID)value, false, null, null, null /* No listener for a prefiltered search expression */ );
      }
  }

  @SuppressWarnings( "unchecked" )
  @Nonnull
  SearchResultHolderBase<ID, CONTAINER> cloneHolder()
  {
    try
      {
        // A shallow clone, so container and frozenContainer remain shared with the original.
        SearchResultHolderBase<ID, CONTAINER> clone = (SearchResultHolderBase<ID, CONTAINER>)clone();
        // since the container must be final we have to reset some internal fields to get the correct
        // value after the AND result node is committed
        clone.workContainer = null;
        return clone;
      }
    catch( CloneNotSupportedException e )
      {
        // must not happen since we implement clonable in this hierarchy
        throw ErrorCode.throwAny( e );
      }
  }

  @Override
  abstract void unionWith( @Nonnull SearchResultHolder<ID> arg );

  @Override
  abstract void intersectWith( @Nonnull SearchResultHolder<ID> arg );

  @Override
  void setOrdered( boolean ordered )
  {
    this.ordered = ordered;
  }

  @Override
  void ensureWorkContainer()
  {
    if( workContainer == null )
      {
        workContainer = createContainer();
      }
  }

  @Override
  void commitWork()
  {
    // Does nothing when there is no work container, so repeated calls are harmless.
    if( workContainer != null )
      {
        container = workContainer;
        workContainer = null;
        fresh = false;
      }
  }

  @Override
  abstract boolean isEmpty();

  @Override
  void snapshot() throws IllegalStateException
  {
    // A holder can be frozen only once.
    if( frozenContainer != null )
      {
        throw new IllegalStateException();
      }
    // Pending work is committed first, so the frozen container holds the latest level result.
    commitWork();
    frozenContainer = container;
    // With a limit of 0, the frozen result is truncated.
    if( getResultLimit() == 0 )
      {
        truncate( frozenContainer );
      }
  }

  abstract void truncate( @Nonnull CONTAINER value );

  @SuppressWarnings( "unchecked" )
  @Override
  @Nonnull
  SearchResultHolder copy()
  {
    return cloneHolder();
  }
}
