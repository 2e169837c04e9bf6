package com.inet.usersandgroups.api.ui;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A parent entry that includes its child groups in an EntryType.
 */
@JsonData
public class TargetParent
{

    private GUID guid;

    /**
     * Always group. No constructor or setter here changes it.
     */
    private Type entryType = Type.group;

    private String displayName;

    // Used for json decoding
    private TargetParent()
    {
    }

    /**
     * Create a new TargetParent.
     *
     * @param guid The GUID of this entry
     * @param displayName The displayname of the group
     */
    public TargetParent( final GUID guid, final String displayName )
    {
        // Neither argument is checked, so a null GUID or display name is stored and serialized as
        // is.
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

}
