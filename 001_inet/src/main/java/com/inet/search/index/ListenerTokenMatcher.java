package com.inet.search.index;

import com.inet.search.command.SearchCondition.SearchTermOperator;

import javax.annotation.Nonnull;

/**
 * Used by watchdog: If a ListenerToken fulfill all search conditions and the ID collection has not changed. In this
 * case, tokenMatcher is used to identify only those COs that match.
 */
public class ListenerTokenMatcher
{

  private final Object token;

  private final SearchTermOperator operator;

  /**
   * Create token matcher
   *
   * @param token token to compare
   * @param operator {@link SearchTermOperator} for processing
   */
  public ListenerTokenMatcher( @Nonnull Object token, @Nonnull SearchTermOperator operator )
  {
    switch( operator )
      {
        case IN:
        case Equals:
          {
            throw new IllegalArgumentException( operator.toString() );
          }
        case StartsWith:
        case Contains:
          {
            // StartsWith and Contains compare strings, so the token is stored as its string form.
            token = token.toString();
            break;
          }
        default:
          break;
      }
    this.token = token;
    this.operator = operator;
  }

  /**
   * Compare the token with a specific value
   *
   * @param value to use
   * @return true if the value match
   */
  @SuppressWarnings( "unchecked" )
  public boolean match( @Nonnull Comparable value )
  {
    switch( operator )
      {
        case Unequals:
          {
            return !value.equals( token );
          }
        case StartsWith:
          {
            // A value that is not a String falls through to the UnsupportedOperationException
            // below.
            if( value.getClass() == String.class )
              {
                return ( (String)value ).startsWith( (String)token );
              }
            break;
          }
        case Contains:
          {
            if( value.getClass() == String.class )
              {
                return ( (String)value ).contains( (String)token );
              }
            break;
          }
        case GT:
          {
            return value.compareTo( token ) > 0;
          }
        case LT:
          {
            return value.compareTo( token ) < 0;
          }
        case GE:
          {
            return value.compareTo( token ) >= 0;
          }
        case LE:
          {
            return value.compareTo( token ) <= 0;
          }
        case BETWEEN:
          {
            // For BETWEEN and NOT_BETWEEN the token is a two-element array [lower, upper]. BETWEEN
            // includes both bounds.
            Object t = ( (Object[])token )[0];
            if( value.compareTo( t ) >= 0 )
              {
                t = ( (Object[])token )[1];
                return value.compareTo( t ) <= 0;
              }
            return false;
          }
        case NOT_BETWEEN:
          {
            Object t = ( (Object[])token )[0];
            // Values below the lower bound or above the upper bound match.
            if( value.compareTo( t ) < 0 )
              {
                return true;
              }
            t = ( (Object[])token )[1];
            return value.compareTo( t ) > 0;
          }
        default:
          break;
      }

    // THis is unexpected, cause incompatible types are be tested in the compare method.
    throw new UnsupportedOperationException( operator + ":" + token + " - " + value + " " + value.getClass() );
  }

  @Override
  public int hashCode()
  {
    return token.hashCode() * 31 + operator.hashCode();
  }

  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
      {
        return true;
      }
    if( obj == null )
      {
        return false;
      }
    if( getClass() != obj.getClass() )
      {
        return false;
      }
    ListenerTokenMatcher other = (ListenerTokenMatcher)obj;
    return operator == other.operator && token.equals( other.token );
  }

  /**
   * @return the token
   */
  @Nonnull
  public Object getToken()
  {
    return token;
  }

  /**
   * @return the operator
   */
  @Nonnull
  public SearchTermOperator getOperator()
  {
    return operator;
  }

}
