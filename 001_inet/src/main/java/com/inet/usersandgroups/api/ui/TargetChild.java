package com.inet.usersandgroups.api.ui;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.List;

/**
 * A child entry of a group in an EntryType.
 */
@JsonData
public class TargetChild
{

    private GUID guid;

    /**
     * Always group. No constructor or setter here changes it, so every child is serialized as a
     * group entry.
     */
    private Type entryType = Type.group;

    private String displayName;

    /**
     * Stays null until setChildren is called. The list is stored as given, not copied, so later
     * changes by the caller show up here.
     */
    private List<TargetChild> children;

    private boolean hasInheritMembers;

    // Used for json decoding
    private TargetChild()
    {
    }

    /**
     * Create a new TargetChild.
     *
     * @param guid The GUID of this entry
     * @param displayName The displayname of the group
     */
    public TargetChild( GUID guid, String displayName )
    {
        this.guid = guid;
        this.displayName = displayName;

    }

    /**
     * Get the GUID of this entry.
     *
     * @return the GUID
     */
    public GUID getGUID()
    {
        return guid;
    }

    /**
     * Get the displayname of this entry.
     *
     * @return the displayname
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Set own children.
     *
     * @param children sub children
     */
    public void setChildren( final List<TargetChild> children )
    {
        this.children = children;
    }

}
