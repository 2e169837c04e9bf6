/*
 * Sends the members of a group to the client together with the settings for editing them. These
 * cover which accounts may be added, the group types, and whether memberships are inherited and
 * membership types shown. The base value is null because the data lives in these fields.
 * onlyShowMembers starts false and is changed only through its setter.
 */
package com.inet.usersandgroups.api.ui.fields.values;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * The members of a group for the client.
 */
@JsonData
public class MembershipFieldValue extends FieldValue
{

    private ArrayList<MemberEntry> members;

    /**
     * the filter for the accounts that can be added
     */
    private String memberFilter;

    private ArrayList<String> groupTypes;

    private boolean inheritMemberships;

    private boolean showMembershipTypes;

    private ArrayList<MemberEntry> membershipsFromParents;

    private boolean onlyShowMembers;

    /**
     * @param members the members
     * @param memberFilter the filter for the accounts that can be added, e.g. "activeuseronly"
     * @param groupTypes the names of the group types
     * @param inheritMemberships true if the group has the members of its parent too
     * @param showMembershipTypes true if the membership types of the members are shown
     * @param membershipsFromParents the members of the parent group, null if nothing is inherited
     */
    public MembershipFieldValue( List<MemberEntry> members, String memberFilter, List<String> groupTypes,
                                 boolean inheritMemberships, boolean showMembershipTypes,
                                 @Nullable List<MemberEntry> membershipsFromParents )
    {
        super( null );
        // The lists are copied, so later changes to the caller's lists do not reach this value; a
        // null members or groupTypes list throws here.
        this.members = new ArrayList<>( members );
        this.memberFilter = memberFilter;
        this.groupTypes = new ArrayList<>( groupTypes );
        this.inheritMemberships = inheritMemberships;
        this.showMembershipTypes = showMembershipTypes;
        // Null is kept as null, so "nothing inherited" stays distinct from an empty list of
        // inherited members.
        this.membershipsFromParents = membershipsFromParents == null ? null : new ArrayList<>( membershipsFromParents );
    }

    /**
     * @param onlyShowMembers true if the members are only shown and can not be edited
     */
    public void setOnlyShowMembers( boolean onlyShowMembers )
    {
        this.onlyShowMembers = onlyShowMembers;
    }
}
