/*
 * Reads an XML permission set in which a user and a role both hold the configuration permission.
 * It then applies a change in the JSON form the settings page posts, and writes the change over
 * the old XML. Reading the written XML back shows three results: a newly listed holder gains the
 * permission, a holder absent from the change keeps what it had, and a listed holder sent with
 * false loses it.
 */
package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.config.structure.core.systempermissions.SystemPermissionsConfigProperty;

import org.junit.jupiter.api.Test;

/**
 * The system permissions are read from and written to their XML form; writing merges the stored holders,
 * and a holder that is written again keeps its new permissions.
 */
public class SystemPermissionXmlTest
{

    /**
     * The stored state: user alice and role admins, each with configuration set to true.
     */
    private static final String OLD = "<systempermissions><user name=\"alice\"><permission name=\"configuration\" value=\"true\"/></user>"
                                      + "<role name=\"admins\"><permission name=\"configuration\" value=\"true\"/></role></systempermissions>";

    @Test
    public void readAndMergeOnWrite()
    {
        PermissionHolder alice = new PermissionHolder( "alice", PermissionHolder.TYPE.USER );
        PermissionHolder admins = new PermissionHolder( "admins", PermissionHolder.TYPE.ROLE );
        PermissionHolder bob = new PermissionHolder( "bob", PermissionHolder.TYPE.USER );
        // A new PermissionHolder with the same name and type is used to look up the parsed entry.
        assertTrue( SystemPermissionParser.readPermissions( OLD ).hasPermission( alice, Permission.CONFIGURATION ) );

        // as the settings page sends them: bob ticked, alice with nothing ticked
        SystemPermissions changed = SystemPermissionsConfigProperty.convertToSystemPermission( "[{\"type\":\"USER\",\"UserName\":\"bob\",\"permission.configuration\":\"true\"},"
                                                                                               + "{\"type\":\"USER\",\"UserName\":\"alice\",\"permission.configuration\":\"false\"}]" );
        // writePermissions takes the change and the old XML. Parsing its output checks the merged
        // result, not the change object.
        SystemPermissions written = SystemPermissionParser.readPermissions( SystemPermissionParser.writePermissions( changed, OLD ) );

        assertTrue( written.hasPermission( bob, Permission.CONFIGURATION ) );
        // admins is not in the change, so its permission survives only through the merge with the
        // old XML.
        assertTrue( written.hasPermission( admins, Permission.CONFIGURATION ) );
        // alice is in the change with false, so her stored true must be replaced rather than kept.
        assertFalse( written.hasPermission( alice, Permission.CONFIGURATION ) );
    }
}
