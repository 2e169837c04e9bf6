/*
 * Bundles the name and type of a group, its fixed GUID and the data it is created with. Name and
 * type are read through the key rather than stored twice. getDisplayName is what
 * UserGroupInfo.getDisplayName returns for a group whose ID matches this GUID, so overriding it
 * changes the shown name of that group, e.g. to a translated one.
 */
package com.inet.usersandgroups.api.groups;

import com.inet.id.GUID;

import javax.annotation.Nonnull;

/**
 * A group that is created with a fixed ID if it does not exist. Register it as extension.
 */
public class PredefinedUserGroup
{

    private final UserGroupKey groupKey;

    private final GUID guid;

    /**
     * The data object is kept as passed, not copied, so later changes to it show through
     * getInitialData.
     */
    private final MutableUserGroupData initialData;

    /**
     * @param groupKey the name and type of the group
     * @param guid the fixed ID of the group
     * @param initialData the data the group is created with
     */
    public PredefinedUserGroup( @Nonnull UserGroupKey groupKey, @Nonnull GUID guid, @Nonnull MutableUserGroupData initialData )
    {
        this.groupKey = groupKey;
        this.guid = guid;
        this.initialData = initialData;
    }

    /**
     * @return the name to show for the group, by default its name
     */
    @Nonnull
    public String getDisplayName()
    {
        return getName();
    }

    /**
     * @return the name and type of the group
     */
    @Nonnull
    public UserGroupKey getGroupKey()
    {
        return groupKey;
    }

    /**
     * @return the fixed ID of the group
     */
    @Nonnull
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * @return the data the group is created with
     */
    @Nonnull
    public MutableUserGroupData getInitialData()
    {
        return initialData;
    }

    /**
     * @return the name of the group
     */
    @Nonnull
    public String getName()
    {
        return groupKey.getName();
    }

    /**
     * @return the type of the group
     */
    @Nonnull
    public GroupType getType()
    {
        return groupKey.getType();
    }
}
