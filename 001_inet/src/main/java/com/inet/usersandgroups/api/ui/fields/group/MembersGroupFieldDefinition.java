/*
 * Shows and edits the members of a group of one group type. getFieldValue turns the group's member
 * IDs into MemberEntry items, one for each membership type. When a matching GroupTypeDef inherits
 * memberships and the group has a parent, it also loads the parent's members. save takes the
 * edited list and, for each membership type of the first matching GroupTypeDef, compares it with
 * the group's current members. It records the additions and removals in the maps of
 * UserGroupUpdateData instead of changing the group directly.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonParameterizedType;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.values.MemberEntry;
import com.inet.usersandgroups.api.ui.fields.values.MembershipFieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Fields to handle group members
 */
public class MembersGroupFieldDefinition extends GroupFieldDefinition<List<MemberEntry>>
{
    /**
     * The group type selects the matching GroupTypeDef plugins and is stored in every MemberEntry
     * that is built.
     */
    private GroupType groupType;

    /**
     * This stays false unless it is set by the five-argument constructor or by setOnlyShowMembers,
     * and it is passed on to each field value.
     */
    private boolean onlyShowMembers;

    /**
     * Constructor
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param groupType the group type this field should deal with
     * @param key the key for the field
     * @param prio the order priority of this field inside the field panel
     */
    public MembersGroupFieldDefinition( String fieldPanelKey, GroupType groupType, String key, int prio )
    {
        // The field key joins the given key and the panel key, so key "members" on panel "general"
        // becomes "members_general".
        super( fieldPanelKey, key + "_" + fieldPanelKey, "fieldtype_members", prio );
        this.groupType = groupType;
    }

    /**
     * Constructor
     * 
     * @param fieldPanelKey the key of the field panel the field is visible
     * @param groupType the group type this field should deal with
     * @param key the key for the field
     * @param prio the order priority of this field inside the field panel
     * @param onlyShowMembers shows only members, not allow to edit them.
     */
    public MembersGroupFieldDefinition( String fieldPanelKey, GroupType groupType, String key, int prio, boolean onlyShowMembers )
    {
        super( fieldPanelKey, key + "_" + fieldPanelKey, "fieldtype_members", prio );
        this.groupType = groupType;
        this.onlyShowMembers = onlyShowMembers;
    }

    /**
     * shows only members, not allow to edit them.
     * 
     * @param onlyShowMembers true if only members should shown
     */
    public void setOnlyShowMembers( boolean onlyShowMembers )
    {
        this.onlyShowMembers = onlyShowMembers;
    }

    @Override
    public MembershipFieldValue getFieldValue( UserGroupInfo groupInfo )
    {
        List<MemberEntry> members = new ArrayList<>();
        List<MemberEntry> membershipsFromParents = null;
        boolean inheritMemberships = false;
        if( groupInfo != null )
        {
            members = getMemberEntries( groupInfo );
            // Inherited members are only looked up for groups that have a parent.
            // inheritMemberships is taken from every GroupTypeDef whose type matches.
            if( groupInfo.getParentID() != null )
            {
                for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
                {
                    if( groupType.equals( groupTypeDef.getGroupType() ) )
                    {
                        inheritMemberships = groupTypeDef.inheritsMembershipsFromParent();
                        if( inheritMemberships )
                        {
                            // Only the direct parent's members are loaded; if the parent cannot be
                            // found, membershipsFromParents stays null.
                            UserGroupInfo parentGroup = UserGroupManager.getRecoveryEnabledInstance().getGroup( groupInfo.getParentID() );
                            if( parentGroup != null )
                            {
                                membershipsFromParents = getMemberEntries( parentGroup );
                            }
                        }
                    }
                }
            }
        }
        MembershipFieldValue fieldValue = new MembershipFieldValue( members, "activeuseronly", Arrays.asList( groupType.getName() ), inheritMemberships, false, membershipsFromParents );
        // A group with no members of its own is still shown in the preview when it inherits
        // memberships.
        fieldValue.setVisibleInPreview( !members.isEmpty() || inheritMemberships );
        fieldValue.setOnlyShowMembers( onlyShowMembers );
        return fieldValue;
    }

    /**
     * Member IDs whose account no longer resolves are skipped. A member with no membership types
     * yields one untyped entry, while a member with two types yields two entries, one for each
     * type.
     */
    private ArrayList<MemberEntry> getMemberEntries( UserGroupInfo groupInfo )
    {
        ArrayList<MemberEntry> members = new ArrayList<>();
        for( GUID guid : groupInfo.getMemberIDs() )
        {
            UserAccount account = UserManager.getRecoveryEnabledInstance().getUserAccount( guid );
            if( account == null )
            {
                continue;
            }
            Set<MembershipType> memberTypes = groupInfo.getMembershipTypes( guid );
            if( memberTypes == null || memberTypes.isEmpty() )
            {
                members.add( MemberEntry.ofGroupMember( account, groupType ) );
            }
            else
            {
                memberTypes.stream().forEach(
                                              memberType -> members.add( MemberEntry.ofGroupMember(
                                                                                                    account,
                                                                                                    groupType, memberType ) ) );
            }
        }
        return members;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public List<MemberEntry> convertFromString( String value )
    {
        // The client sends a JSON array of MemberEntry objects, which is read into an ArrayList.
        return (List<MemberEntry>)new Json().fromJson( value, new JsonParameterizedType( ArrayList.class, MemberEntry.class ) );
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value )
    {
        List<MemberEntry> members = (List<MemberEntry>)value;
        Map<String, ArrayList<GUID>> newMemberships = new HashMap<>();
        Map<String, MembershipType> membershipTypes = new HashMap<>();
        // Only the first GroupTypeDef that matches groupType supplies the membership types,
        // because the loop breaks after it.
        for( GroupTypeDef groupTypeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class ) )
        {
            if( !groupType.equals( groupTypeDef.getGroupType() ) )
            {
                continue;
            }
            Set<MembershipType> types = groupTypeDef.getMembershipTypes();
            if( types != null )
            {
                for( MembershipType type : types )
                {
                    membershipTypes.put( type.getKey(), type );
                }
            }
            break;
        }
        // Each known type key starts with an empty list. A type whose members were all removed is
        // therefore still compared, and its current members are removed.
        for( String key : membershipTypes.keySet() )
        {
            newMemberships.put( key, new ArrayList<>() );
        }
        if( membershipTypes.isEmpty() )
        {
            // Without membership types, all entries share one bucket under the empty-string key.
            newMemberships.put( "", new ArrayList<>() );
        }
        for( MemberEntry entry : members )
        {
            // Precondition: each entry's membership type must be one of the prepared keys, or the
            // empty string when the group type has no membership types. The bucket is looked up
            // with no fallback.
            ArrayList<GUID> guids = newMemberships.get( entry.getMembershipType() );
            guids.add( entry.getGuid() );
        }
        for( Map.Entry<String, MembershipType> e : membershipTypes.entrySet() )
        {
            // Each type is compared on its own, so in one save a user can be added under one type
            // and removed under another.
            updateMembership( userGroup, userGroupUpdateData, newMemberships.get( e.getKey() ), e.getValue() );
        }
        if( membershipTypes.isEmpty() )
        {
            updateMembership( userGroup, userGroupUpdateData, newMemberships.get( "" ), null );
        }
    }

    /**
     * Computes the change for one membership type and merges it into the add and remove maps of
     * userGroupUpdateData, which build up across calls. Example: with current members {A, B}, new
     * list [B, C] and type T, C gets T in membersToAdd, A gets T in membersToRemove, and B is left
     * unchanged.
     */
    private void updateMembership( UserGroupInfo userGroup,
                                   UserGroupUpdateData userGroupUpdateData,
                                   ArrayList<GUID> newMembers,
                                   MembershipType membershipType )
    {
        Map<GUID, Set<MembershipType>> membersToAdd = userGroupUpdateData.getMembersToAdd();
        Map<GUID, Set<MembershipType>> membersToRemove = userGroupUpdateData.getMembersToRemove();

        Set<GUID> currentMembers = Collections.emptySet();
        if( userGroup != null )
        {
            // With a null type, the comparison uses all members regardless of their type.
            currentMembers = membershipType != null ? userGroup.getMemberIDs( membershipType ) : userGroup.getMemberIDs();
        }

        if( newMembers != null )
        {
            for( GUID guid : newMembers )
            {
                if( currentMembers.contains( guid ) )
                {
                    continue;
                }
                // The set for each GUID is created lazily and reused in later calls for other
                // types, so one user can collect several types.
                Set<MembershipType> memberships = membersToAdd.get( guid );
                if( memberships == null )
                {
                    memberships = new HashSet<>();
                    membersToAdd.put( guid, memberships );
                }
                // In an untyped group, the GUID is entered with an empty set, which marks the
                // membership change without a type.
                if( membershipType != null )
                {
                    memberships.add( membershipType );
                }
            }
        }
        for( GUID oldmember : currentMembers )
        {
            // A null list means every current member of this type is removed.
            if( newMembers == null || !newMembers.contains( oldmember ) )
            {
                Set<MembershipType> memberships = membersToRemove.get( oldmember );
                if( memberships == null )
                {
                    memberships = new HashSet<>();
                    membersToRemove.put( oldmember, memberships );
                }
                if( membershipType != null )
                {
                    memberships.add( membershipType );
                }
            }
        }
    }

    /**
     * This field has no own default label.
     * 
     * @return always null
     */
    @Override
    public String getLabel()
    {
        return null;
    }

}
