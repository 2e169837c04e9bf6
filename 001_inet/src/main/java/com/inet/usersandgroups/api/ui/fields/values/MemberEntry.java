/*
 * Describes one group member for the client. The factory methods copy the ID and display name from
 * a UserAccount, along with the group type's name and the membership type key. Entries received
 * from the client are built through the private constructor by deserialization, so their fields
 * can be null. getMembershipType maps a missing type to an empty string, so callers only ever get
 * a string.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A member of a group as it is sent to and received from the client.
 */
@JsonData
public class MemberEntry
{

    private GUID guid;

    private String displayName;

    /**
     * Holds the name from GroupType.getName, not the type object.
     */
    private String groupType;

    /**
     * The key of the membership type, an empty string for a member without a type.
     */
    private String membershipType;

    /**
     * Used for JSON deserialization.
     */
    private MemberEntry()
    {
    }

    /**
     * Creates the entry of a member without membership type.
     *
     * @param account the account of the member
     * @param groupType the type of the group
     * @return the entry
     */
    @Nonnull
    public static MemberEntry ofGroupMember( @Nonnull UserAccount account, @Nonnull GroupType groupType )
    {
        // Delegates with a null membership type, which is stored as the empty string key.
        return ofGroupMember( account, groupType, null );
    }

    /**
     * Creates the entry of a member.
     *
     * @param account the account of the member
     * @param groupType the type of the group
     * @param membershipType the membership type or null
     * @return the entry
     */
    @Nonnull
    public static MemberEntry ofGroupMember( @Nonnull UserAccount account, @Nonnull GroupType groupType,
                                             @Nullable MembershipType membershipType )
    {
        MemberEntry entry = new MemberEntry();
        entry.guid = account.getID();
        entry.displayName = account.getDisplayName();
        entry.groupType = groupType.getName();
        // An empty string, not null, marks a member without a membership type.
        entry.membershipType = membershipType == null ? "" : membershipType.getKey();
        return entry;
    }

    /**
     * @return the ID of the member
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * @return the key of the membership type, an empty string for a member without a type
     */
    @Nonnull
    public String getMembershipType()
    {
        // A null field, as left by deserialization when no type was sent, also reads as an empty
        // string.
        return membershipType == null ? "" : membershipType;
    }
}
