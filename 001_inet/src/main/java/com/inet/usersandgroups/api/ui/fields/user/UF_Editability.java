package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * States, when a user attribute can be changed
 */
@JsonData(
)
public abstract class UF_Editability {

  /**
   * Holds every instance in construction order. It must stay declared above the constants, because
   * their constructors add to it during static initialisation and would find it null otherwise.
   */
  private static List<UF_Editability> ALL = new ArrayList<>();

  private String key;

  //-------- Each new instance is registered in the ALL list by the constructor --------//

  /**
   * Attribute can always be changed, if user can access the user in the first place
   */
  public static final UF_Editability USERS_CAN_CHANGE = new UF_Editability( "usersCanChange" )
  {
    @Override
    public boolean isEditable()
    {
      return true;
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "editability.usersCanChange" );
    }

  };

  /**
   * Attribute can only be changed by a user manager.
   */
  public static final UF_Editability ONLY_USER_MANAGER_CAN_CHANGE = new UF_Editability( "usermanagerCanChange" )
  {
    @Override
    public boolean isEditable()
    {
      return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "editability.userManagerCanChange" );
    }
  };

  /**
   * Attribute can only be changed by a user manager admin.
   */
  public static final UF_Editability ONLY_USER_MANAGER_ADMIN_CAN_CHANGE = new UF_Editability( "usermanagerAdminCanChange" )
  {
    @Override
    public boolean isEditable()
    {
      return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "editability.userManagerAdminCanChange" );
    }
  };

  /**
   * User attribute can't be changed, it's always displayed as an label
   */
  public static final UF_Editability READ_ONLY_FOR_ALL = new UF_Editability( "readOnly" )
  {
    @Override
    public boolean isEditable()
    {
      return false;
    }

    @Override
    public String getLabel()
    {
      return UsersAndGroups.MSG.getMsg( "editability.readOnly" );
    }
  };

  //----------------------------------------------------------------------//

  public UF_Editability(String key)
  {
    super();
    this.key = key;
    // Keys are unique across all instances, including subclasses created elsewhere; a second
    // instance with an existing key throws, so valueOf can take the first match.
    if(ALL.stream().anyMatch( i -> i.key.equals( key ) ))
      throw new IllegalArgumentException( "Key already exists: "+key );
    ALL.add( this );
  }

  /**
   * Is the user attribute editable for the current configuration?<br>
   * This method is checked first, but the normal permission checks are still applied in addition.
   *
   * @return true, if the attribute is editable for the current configuration.
   */
  public abstract boolean isEditable();

  /**
   * The label for this setting variation.
   *
   * @return the label of the setting
   */
  public abstract String getLabel();

  /**
   * The key is returned here, so toString and valueOf round-trip, e.g. "readOnly".
   */
  @Override
  public @Nonnull String toString()
  {
    return key;
  }

  /**
   * @param str the key, like 'usersCanChange'
   * @return the value with this key
   */
  public static UF_Editability valueOf( String str )
  {
    // A linear search over all registered values. A null or unknown key throws
    // IllegalArgumentException instead of returning null.
    Optional<UF_Editability> wanted = ALL.stream().filter( i -> i.key.equals( str ) ).findFirst();
    if( !wanted.isPresent() )
      throw new IllegalArgumentException( "No such key: "+str );
    return wanted.get();
  }


  /**
   * @see Enum#values()
   *
   * @return all known values
   */
  public static List<UF_Editability> values()
  {
    // Returns a copy, so callers cannot add or remove registered values through it.
    return new ArrayList<>( ALL );
  }

}
