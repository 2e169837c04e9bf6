package com.inet.usersandgroups.api.ui;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Any entry that represents a user, group, or dummy in an EntryType
 */
@JsonData
public class TargetEntry
{

    /** The guid of this entry. */
    private GUID guid;

    /** The type of membership */
    private String membershipType = "";

    /** A key for messages */
    private String membershipGroupKey;

    /** The group or user */
    private Type entryType;

    /** the type key of a group or user/null for dummy */
    private String entryTypeKey;

    /** The display name of the group or user */
    private String displayName;

    /**
     * Null rather than empty when there are no parents, because setParents turns an empty list
     * into null.
     */
    private ArrayList<TargetParent> parents = null;

    private ArrayList<TargetChild> children = null;

    private boolean dummy = false;

    private boolean preventEditing = false;

    /**
     * Number of parents, so 0 for a top level entry. It is only set by setParents.
     */
    private int level = 0;

    private String sortPath;

    /**
     * Only use internally for deserializing JSON.
     */
    private TargetEntry()
    {
    }

    /**
     * @param guid The guid of this entry
     * @param entryType the type of entry
     * @param typeKey the key-string of the group or user
     * @param displayName The display name of the group or user
     */
    public TargetEntry( final GUID guid, final Type entryType, final String typeKey, final String displayName )
    {
        this.guid = guid;
        this.entryType = entryType;
        this.entryTypeKey = typeKey;
        this.displayName = displayName;
        // The sort path starts as the display name alone; setParents prefixes it with the parent
        // names.
        this.sortPath = displayName;
    }

    /**
     * Set this entry to be a dummy.
     *
     * @param isDummy true for making this a dummy otherwise false.
     */
    public void setDummy( final boolean isDummy )
    {
        this.dummy = isDummy;
    }

    /**
     * Whether this entry is a dummy.
     *
     * @return true for a dummy entry
     */
    public boolean isDummy()
    {
        return this.dummy;
    }

    /**
     * The display name of this entry.
     *
     * @return the display name
     */
    public String getDisplayName()
    {
        return this.displayName;
    }

    /**
     * The user provider key of group or user
     *
     * @return the user provider key
     */
    public String getEntryTypeKey()
    {
        return this.entryTypeKey;
    }

    /**
     * @param preventEditing true prevents removing the entry from Targets list. False allows editor to remove.
     */
    public void setPreventEditing( boolean preventEditing )
    {
        this.preventEditing = preventEditing;
    }

    /**
     * @return true prevents removing the entry from Targets list. False allows editor to remove.
     */
    public boolean isPreventEditing()
    {
        return preventEditing;
    }

    /**
     * The type of membership e.g. "manual membership"
     *
     * @return first part of the membership key to allow recognizing the type.
     */
    public String getMembershipType()
    {
        return this.membershipType;
    }

    /**
     * Get the key to the displayname of the group and allow recognizing the type of membership.
     *
     * @return the group key name
     */
    public String getMembershipGroupKey()
    {
        return this.membershipGroupKey;
    }

    /**
     * Get the GUID of this entry.
     *
     * @return the GUID
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * Get the type of this entry.
     *
     * @return entry type of user or group
     */
    public Type getEntryType()
    {
        return entryType;
    }

    /**
     * Set parent entries of parent guid and names to find groups inherit sources.
     *
     * @param parentList the list of parent to this group
     */
    public void setParents( final ArrayList<TargetParent> parentList )
    {
        // An empty list is stored as null, so "no parents" has only one form and getParents
        // returns null for it.
        if( parentList != null && parentList.isEmpty() )
        {
            this.parents = null;
        }
        else
        {
            this.parents = parentList;
        }

        // When null is passed, level and sortPath keep their previous values.
        if( parents != null )
        {
            this.level = parents.size();

            // Parent names are joined in list order. For parents [B, A] and display name "C",
            // level is 2 and sortPath is "B/A/C".
            sortPath = parents.stream().map( TargetParent::getDisplayName ).collect( Collectors.joining( "/" ) )
                + "/" + displayName;
        }
    }

    /**
     * Get the parent.
     *
     * @return parents or {@code null}.
     */
    public List<TargetParent> getParents()
    {
        if( parents == null )
        {
            return null;
        }
        else
        {
            // Returns a copy, so callers cannot change the stored list through it. The list given
            // to setParents is stored uncopied.
            return new ArrayList<>( parents );
        }
    }

    /**
     * Set own children.
     *
     * @param children of this node
     */
    public void setChildren( final ArrayList<TargetChild> children )
    {
        // Stored as given, not copied, unlike the copy getChildren returns.
        this.children = children;
    }

    /**
     * Get the children.
     *
     * @return children or {@code null}.
     */
    public List<TargetChild> getChildren()
    {
        if( children == null )
        {
            return null;
        }
        else
        {
            // Returns a copy, so the stored children cannot be changed through the returned list.
            return new ArrayList<>( children );
        }
    }

}
