/*
 * Covers two URL permission checks, both with a started users test server. checkReportLocation
 * throws AccessDeniedException for a report on a foreign host and accepts one on localhost. A
 * folder's permissions are written into the folder, read back and checked for the current user.
 * The checks run inside UserAccountScope, so checkAccess evaluates kim or lea as the current user.
 */
package com.inet.permissions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.usersandgroups.UsersTestServer;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A foreign URL is refused as report location, and the permissions of a folder are stored and checked.
 */
public class UrlPermissionsTest
{

    @Test
    public void foreignUrlIsRefused() throws Exception
    {
        UsersTestServer.start();
        // Only the host differs between the two calls, and the second call must return without an
        // exception.
        assertThrows( AccessDeniedException.class, () -> URLPermissionChecker.checkReportLocation( "http://evil.example/a.rpt" ) );
        URLPermissionChecker.checkReportLocation( "http://localhost/a.rpt" );
    }

    @Test
    public void folderPermissions( @TempDir Path folder ) throws Exception
    {
        UsersTestServer.start();
        UserAccount kim = UsersTestServer.createUser( "kim" );
        UserAccount lea = UsersTestServer.createUser( "lea" );
        // A file URL of the temp folder, so the permissions are stored inside that folder.
        URL url = folder.toUri().toURL();
        PermissionUrlObject permission = new PermissionUrlObject();
        permission.addUserPermission( kim.getID(), FilePermissions.TYPE_READ );
        FilePermissions.setPermission( url, permission );
        // Saving creates a file named INET_PERMISSIONS_NAME in the folder.
        assertTrue( Files.exists( folder.resolve( PermissionJsonUtils.INET_PERMISSIONS_NAME ) ) );

        PermissionUrlObject read = FilePermissions.getPermission( url );
        // Read back from that file, kim's entry still holds exactly the read type.
        assertEquals( FilePermissions.TYPE_READ, read.getUserPermission( kim.getID() ) );
        try( UserAccountScope scope = UserAccountScope.create( kim.getID() ) )
        {
            assertTrue( read.checkAccess( FilePermissions.TYPE_READ ) );
            // The read permission alone does not grant write.
            assertFalse( read.checkAccess( FilePermissions.TYPE_WRITE ) );
        }
        try( UserAccountScope scope = UserAccountScope.create( lea.getID() ) )
        {
            // lea has no entry, so even read access is refused.
            assertFalse( read.checkAccess( FilePermissions.TYPE_READ ) );
        }
    }
}
