/*
 * Collects the per-user and per-group permission objects of a permission file in two lists that
 * are serialized as JSON. The add methods append to these lists. The getters return the lists
 * themselves, so a caller that changes them changes this object.
 */
package com.inet.permissions.url;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * Used to de-/serialize the JSON object with the users and groups of a permission file.
 */
@JsonData
class PermissionsJsonObject
{

    /**
     * Starts as an empty list, so a new object never returns null and add works at once. Appending
     * keeps duplicates and insertion order.
     */
    private List<UsersJsonObject> users = new ArrayList<>();

    private List<GroupsJsonObject> groups = new ArrayList<>();

    /**
     * @return the permissions of the users
     */
    public List<UsersJsonObject> getUsers()
    {
        return users;
    }

    /**
     * @return the permissions of the groups
     */
    public List<GroupsJsonObject> getGroups()
    {
        return groups;
    }

    /**
     * @param user the permissions of a user to add
     */
    public void addUsers( UsersJsonObject user )
    {
        users.add( user );
    }

    /**
     * @param group the permissions of a group to add
     */
    public void addGroups( GroupsJsonObject group )
    {
        groups.add( group );
    }
}
