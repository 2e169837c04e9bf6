/*
 * Identifies a binary data entry by a lower-cased key plus two flags that say whether storing it
 * should update the last-modified time and the event log. Equality and hashing cover the key and
 * both flags, so two instances with the same name but different flags are different map keys.
 */
package com.inet.usersandgroups.api.user;

public class BinaryDataKey
{

  private final String key;

  private final boolean updateLastModified;

  private final boolean updateEventLog;

  public BinaryDataKey( String key, boolean updateLastModified )
  {
    // The two-argument form always turns event log updates on.
    this( key, updateLastModified, true );
  }

  public BinaryDataKey( String key, boolean updateLastModified, boolean updateEventLog )
  {
    if( key == null )
    {
      throw new IllegalArgumentException( "key must not be null" );
    }
    // Rejects blank keys such as "   ", but a key that is not blank is stored untrimmed.
    if( key.trim().isEmpty() )
    {
      throw new IllegalArgumentException( "key must not be empty after trim" );
    }
    // Lower-casing makes "Avatar" and "avatar" the same key, using the default locale's rules.
    this.key = key.toLowerCase();
    this.updateLastModified = updateLastModified;
    this.updateEventLog = updateEventLog;
  }

  public String getKey()
  {
    return key;
  }

  public boolean shouldUpdateLastModified()
  {
    return updateLastModified;
  }

  public boolean shouldUpdateEventLog()
  {
    return updateEventLog;
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( key == null ) ? 0 : key.hashCode() );
    // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
    result = prime * result + ( updateEventLog ? 1231 : 1237 );
    result = prime * result + ( updateLastModified ? 1231 : 1237 );
    return result;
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
    BinaryDataKey other = (BinaryDataKey)obj;
    if( key == null )
    {
      if( other.key != null )
      {
        return false;
      }
    }
    else if( !key.equals( other.key ) )
    {
      return false;
    }
    if( updateEventLog != other.updateEventLog )
    {
      return false;
    }
    if( updateLastModified != other.updateLastModified )
    {
      return false;
    }
    return true;
  }
}
