/*
 * Runs one account through its whole life against the shared test server, and after each step
 * checks both the manager's answers and the JSON file in the persistence. A second test shows that
 * field validation already happens when MutableUserData is built, without any server being
 * started.
 */
package com.inet.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/**
 * User accounts are created, found by their login, updated, deactivated and deleted, and are stored as JSON
 * files in the persistence. An invalid e-mail value is rejected.
 */
public class UserAccountsTest
{

    @Test
    public void accountLifecycle() throws Exception
    {
        Path data = UsersTestServer.start();
        UserManager um = UserManager.getInstance();

        // The login settings tie the account to the login "dora" of the source "system", which is
        // the pair that findActiveUserAccount looks up below.
        UserAccount created = um.createUserAccount( UserAccountType.Standard, MutableUserData.of( UsersAndGroups.FIELD_EMAIL, "dora@example.com" ),
                                                    new LoginSettings( "system", "dora", null ) );
        GUID id = created.getID();
        String guid = id.toString();
        // Users are filed like groups: _ plus the first three characters of the GUID, then a
        // folder and a JSON file both named after the GUID.
        Path file = data.resolve( "usersandgroups/users/_" + guid.substring( 0, 3 ) + "/" + guid + "/" + guid + ".json" );
        assertTrue( Files.exists( file ), file.toString() );
        assertTrue( Files.readString( file ).contains( "dora@example.com" ) );

        assertEquals( id, um.findActiveUserAccount( "system", "dora" ).getID() );
        assertEquals( "dora@example.com", um.getUserAccount( id ).getValue( UsersAndGroups.FIELD_EMAIL ) );

        um.updateUserData( id, MutableUserData.of( UsersAndGroups.FIELD_LASTNAME, "Doe" ) );
        assertEquals( "Doe", um.getUserAccount( id ).getValue( UsersAndGroups.FIELD_LASTNAME ) );
        // The file is written again on the update, so the new last name is found in it.
        assertTrue( Files.readString( file ).contains( "Doe" ) );

        um.setUserAccountInactive( id );
        assertFalse( um.getUserAccount( id ).isActive() );
        // An inactive account can still be read by its ID, but it isn't found by its login until
        // it is set active again.
        assertNull( um.findActiveUserAccount( "system", "dora" ) );
        um.setUserAccountActive( id );
        assertNotNull( um.findActiveUserAccount( "system", "dora" ) );

        um.deleteUserAccount( id );
        assertNull( um.getUserAccount( id ) );
        // Deletion removes both the account and its file.
        assertFalse( Files.exists( file ) );
    }

    @Test
    public void invalidEmailIsRejected()
    {
        // the syntax of the addresses is checked by a registered EmailAddressHelper only; the field itself limits the length
        String tooLong = "a".repeat( 90 ) + "@example.com";
        // The value has 102 characters, 90 plus 12 for "@example.com", and MutableUserData.of
        // throws before any manager is involved.
        assertThrows( FieldValidationException.class, () -> MutableUserData.of( UsersAndGroups.FIELD_EMAIL, tooLong ) );
    }
}
