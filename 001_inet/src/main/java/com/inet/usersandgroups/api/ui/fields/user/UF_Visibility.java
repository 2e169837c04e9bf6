package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * States, when a user attribute is visible
 */
@JsonData(
)
public abstract class UF_Visibility {

  /**
   * Holds every instance in construction order. It must stay declared above the constants, because
   * their constructors add to it during static initialisation and would find it null otherwise.
   */
  private static List<UF_Visibility> ALL = new ArrayList<>();

  private String key;

  //-------- Each new instance is registered in the ALL list by the constructor --------//

  /**
   * User attribute is never visible
   */
  public static final UF_Visibility COMPLETELY_HIDDEN = new UF_Visibility( "completelyHidden" )
  {
    @Override
    public boolean isVisible()
    {
      return false;
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "visibility.completelyHidden" );
    }
  };

  /**
   * User attribute is always visible
   */
  public static final UF_Visibility VISIBLE_FOR_ALL = new UF_Visibility( "visibleForAll" )
  {
    @Override
    public boolean isVisible()
    {
      return true;
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "visibility.visibleForAll" );
    }
  };

  /**
   * User attribute is only visible for user manager
   */
  public static final UF_Visibility VISIBLE_ONLY_FOR_USER_MANAGER = new UF_Visibility( "visibleForUserManager" )
  {
    @Override
    public boolean isVisible()
    {
      // True only if the current user holds the create-users manager permission; every other user
      // gets false.
      if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS ) )
      {
        return true;
      }

      return false;
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "visibility.onlyForUserManager" );
    }
  };

  /**
   * User attribute is only visible for user manager admin
   */
  public static final UF_Visibility VISIBLE_ONLY_FOR_USER_MANAGER_ADMIN = new UF_Visibility( "visibleForUserManagerAdmin" )
  {
    @Override
    public boolean isVisible()
    {
      if( SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN ) )
      {
        return true;
      }

      return false;
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "visibility.onlyForUserManagerAdmin" );
    }
  };

  //----------------------------------------------------------------------//

  public UF_Visibility(String key)
  {
    super();
    this.key = key;
    // Keys are unique across all instances; a second instance with an existing key throws, so
    // valueOf can take the first match.
    if(ALL.stream().anyMatch( i -> i.key.equals( key ) ))
      throw new IllegalArgumentException( "Key already exists: "+key );
    ALL.add( this );
  }

  /**
   * Is the user attribute visible for the current configuration?<br>
   * This method is checked first, but the normal permission checks are still applied in addition.<br>
   * <br>
   * If this returns false, the field is completely hidden, even if the user has permission to access it
   *
   * @return true, if the attribute is visible for the current configuration.
   */
  public abstract boolean isVisible();

  /**
   * The label for this setting variation.
   *
   * @return the label of the setting
   */
  public abstract String getLabel();

  @Override
  public @Nonnull String toString()
  {
    // The key is returned here, so toString and valueOf round-trip, e.g. "visibleForAll".
    return key;
  }

  /**
   * @param str the key, like 'visibleForAll'
   * @return the value with this key
   */
  public static UF_Visibility valueOf( String str )
  {
    // A linear search over all registered values. A null or unknown key throws
    // IllegalArgumentException instead of returning null.
    Optional<UF_Visibility> wanted = ALL.stream().filter( i -> i.key.equals( str ) ).findFirst();
    if( !wanted.isPresent() )
      throw new IllegalArgumentException( "No such key: "+str );
    return wanted.get();
  }


  /**
   * @see Enum#values()
   *
   * @return all known values
   */
  public static List<UF_Visibility> values()
  {
    // Returns a copy, so callers cannot change the registered values through it.
    return new ArrayList<>( ALL );
  }

}
