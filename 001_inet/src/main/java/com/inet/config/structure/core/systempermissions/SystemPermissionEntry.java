package com.inet.config.structure.core.systempermissions;

import com.inet.annotations.JsonData;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionHolder;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Entry for the system permission package
 *
 */
@JsonData
public class SystemPermissionEntry extends HashMap<String, String>
{

  private SystemPermissionEntry()
  {
    // for serialization
  }

  /**
   * creates a new Group/User Entry
   *
   * @param name of the user/group
   * @param type the type of the entry.
   * @param permissions is the set of permissions for this user or group
   */
  public SystemPermissionEntry(String name, PermissionHolder.TYPE type, HashSet<Permission> permissions)
  {
    put("type", type.name());
    if (type.equals(PermissionHolder.TYPE.USER))
    {
      put("UserName", name);
    }
    else
    {
      put("RoleName", name);
    }
    // Every Permission gets a "true" or "false" entry and a label entry, so getPermissions sees
    // all of them.
    for (Permission permission : Permission.values())
    {
      put("permission." + permission.getKey(), Boolean.toString(permissions.contains(permission)));
      put("permissionlabel." + permission.getKey(), permission.getDisplayName());
    }
  }

  /**
   * gets the name of the entry
   *
   * @return name can be a userName or a group/role name
   */
  public String getName()
  {
    if (getType().equals(PermissionHolder.TYPE.USER))
    {
      return get("UserName");
    }
    else
    {
      return get("RoleName");
    }
  }

  /**
   * get the type of the entry
   *
   * @return the type of the entry
   */
  public PermissionHolder.TYPE getType()
  {
    // Throws if "type" is missing or does not name a TYPE constant.
    return PermissionHolder.TYPE.valueOf(get("type"));
  }

  /**
   * get all the permissions for the entry
   *
   * @return all permissions of this entry
   */
  public HashSet<Permission> getPermissions()
  {
    HashSet<Permission> result = new HashSet<>();
    for (String key : this.keySet())
    {
      if (key.startsWith("permission."))
      {
        if (Boolean.parseBoolean(get(key)))
        {
          // 11 is the length of "permission."; label keys continue with "l" after "permission",
          // not ".", so they never reach this line.
          result.add(Permission.valueOf(key.substring(11)));
        }
      }
    }

    return result;
  }
}
