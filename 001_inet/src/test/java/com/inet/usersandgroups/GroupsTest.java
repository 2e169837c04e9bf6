/*
 * Checks the group manager against a server that the whole test run shares: the predefined
 * all-users and administrator groups, a new group that gets and then loses a member, and the JSON
 * file the group is stored in. It also checks that duplicate names and changes to predefined
 * groups are refused. Both tests call UsersTestServer.start first, so groups made here stay in
 * place for every later test in the same run.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.persistence.FileSystemUserGroupPersistence;
import com.inet.usersandgroups.api.user.UserAccount;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The predefined groups exist, groups are created and get members, and the groups are stored so that they
 * are read back with their members.
 */
public class GroupsTest
{

    @Test
    public void groupsAndMemberships() throws Exception
    {
        // The returned folder is the root of the persistence, and the group file is looked up
        // under it further down.
        Path data = UsersTestServer.start();
        UserGroupManager ugm = UserGroupManager.getInstance();
        assertEquals( UsersAndGroups.GROUP_ALLUSERS, ugm.getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getGroupKey() );
        assertEquals( UsersAndGroups.GROUP_ADMINISTRATORS, ugm.getGroup( UsersAndGroups.GROUPID_ADMIN ).getGroupKey() );
        assertEquals( "All users", ugm.getGroup( UsersAndGroups.GROUPID_ALLUSERS ).getDisplayName() );

        UserAccount frank = UsersTestServer.createUser( "frank" );
        GUID sales = ugm.createGroup( "Sales", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        ugm.addUserToGroup( frank.getID(), sales );
        // frank was only added to Sales, yet the all-users group is reported for him as well, so
        // the expected set holds two IDs.
        Set<GUID> groups = ugm.getGroupsForUser( frank.getID() ).stream().map( UserGroupInfo::getID ).collect( Collectors.toSet() );
        assertEquals( Set.of( sales, UsersAndGroups.GROUPID_ALLUSERS ), groups );
        assertTrue( ugm.getGroup( sales ).hasMember( frank.getID() ) );

        String id = sales.toString();
        // Groups are filed under _ plus the first three characters of the ID, then a folder and a
        // JSON file both named after the ID; an ID string starting with "abc" gives
        // usersandgroups/groups/_abc/<id>/<id>.json.
        assertTrue( Files.exists( data.resolve( "usersandgroups/groups/_" + id.substring( 0, 3 ) + "/" + id + "/" + id + ".json" ) ) );
        // A second persistence object reads what was written, apart from the manager's own group
        // objects; init with the group type definitions is called before the iterator is
        // requested.
        FileSystemUserGroupPersistence stored = new FileSystemUserGroupPersistence( Persistence.getInstance() );
        stored.init( UsersAndGroups.getGroupTypeDefinitionsForRegistration() );
        UserGroupInfo read = null;
        // Every stored group is scanned, because the iterator offers no lookup by ID; read stays
        // null if the new group was never written.
        for( Iterator<UserGroupInfo> it = stored.getUserGroupInfoIterator(); it.hasNext(); )
        {
            UserGroupInfo group = it.next();
            if( group.getID().equals( sales ) )
            {
                read = group;
            }
        }
        assertNotNull( read );
        assertEquals( "Sales", read.getName() );
        // The members read back are exactly frank, so the membership is part of the stored group
        // and not only of the manager's state.
        assertEquals( Set.of( frank.getID() ), read.getMemberIDs() );

        // Removal is checked only through the manager here, not in the file.
        ugm.removeUserFromGroup( frank.getID(), sales );
        assertFalse( ugm.getGroup( sales ).hasMember( frank.getID() ) );
    }

    @Test
    public void rulesOfGroupTypesAndNames() throws Exception
    {
        UsersTestServer.start();
        UserGroupManager ugm = UserGroupManager.getInstance();
        // Because the server is shared, this name stays taken as a standard group for the rest of
        // the run, so another test creating "Support" of the same type would get an exception.
        ugm.createGroup( "Support", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() );
        // names are unique per type, ignoring case
        assertThrows( IllegalArgumentException.class, () -> ugm.createGroup( "SUPPORT", UsersAndGroups.GROUPTYPE_STANDARD, new MutableUserGroupData() ) );
        // Predefined groups keep their names and can't be deleted, and creating a group of the
        // administrator type is refused; every refusal comes as an IllegalArgumentException.
        assertThrows( IllegalArgumentException.class, () -> ugm.renameGroup( UsersAndGroups.GROUPID_ALLUSERS, "Everybody" ) );
        assertThrows( IllegalArgumentException.class, () -> ugm.deleteGroup( UsersAndGroups.GROUPID_ADMIN ) );
        assertThrows( IllegalArgumentException.class, () -> ugm.createGroup( "Admins", UsersAndGroups.GROUPTYPE_ADMIN, new MutableUserGroupData() ) );
    }
}
