/*
 * Converts file permissions between PermissionUrlObject and a JSON form made of
 * PermissionsJsonObject, UsersJsonObject and GroupsJsonObject. To write, each user and role id
 * becomes a JSON entry whose bit mask is stored as flag names, and the text is sent to a file or a
 * URL connection. To read, the JSON is parsed and each entry's flag names are ORed back into one
 * mask. convertOldPermission maps the name-based legacy model onto account and group GUIDs,
 * looking up or creating accounts and groups through UserManager and UserGroupManager.
 */
package com.inet.permissions.url;

import com.inet.id.GUID;
import com.inet.lib.io.UTF8StreamWriter;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.url.legacy.OldPermissionUrlObject;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.function.Consumer;

import javax.annotation.SuppressFBWarnings;

/**
 * A JSON Util for Permission Objects.
 */
public class PermissionJsonUtils
{

    /**
     * Evaluated once when the class loads; when the core plugin id is "helpdesk",
     * convertOldPermission skips legacy user names with no active account instead of creating one.
     */
    private static final boolean autoCreateAccounts = !"helpdesk".equals( ServerPluginManager.getInstance().getCorePluginId() );

    /**
     * A Json Permission.
     */
    public enum PermissionFlag {
        /**
         * GroupsJsonObject maps a stored lowercase name back with valueOf on its upper-case form,
         * so these constant names are the JSON vocabulary: "read" gives READ and mask 0x4.
         * Renaming a constant makes existing files fail to parse.
         */
        EXECUTE( FilePermissions.TYPE_EXECUTE ), WRITE( FilePermissions.TYPE_WRITE ), READ( FilePermissions.TYPE_READ );

        private int mask;

        PermissionFlag( int mask )
        {
            this.mask = mask;
        }

        /**
         * Returns the bit mask of this permission.
         * @return the bit mask
         */
        public int getMask()
        {
            return mask;
        }
    }

    /**
     * The file name used to place permissions inside the same directory.
     */
    public static final String INET_PERMISSIONS_NAME = ".inet.permissions";

    /**
     * Create a String representation of the PermissionUrlObject.
     *
     * @param permissions an permission Object
     * @return the permissions in a JSON String
     */
    public static String writePermission( PermissionUrlObject permissions )
    {
        // Users and roles go into separate JSON lists; setPermission splits each int mask into
        // flag names before serialisation.
        PermissionsJsonObject outObj = new PermissionsJsonObject();
        for( GUID user : permissions.getUserIds() )
        {
            int permission = permissions.getUserPermission( user );
            UsersJsonObject jsonUser = new UsersJsonObject();
            jsonUser.id = user;
            jsonUser.setPermission( permission );
            outObj.addUsers( jsonUser );
        }
        for( GUID role : permissions.getRoleIds() )
        {
            int permission = permissions.getRolePermission( role );
            // For a role mask of 0x5, GroupsJsonObject.setPermission stores "read" and "execute";
            // bits outside 0x7 are dropped.
            GroupsJsonObject json = new GroupsJsonObject();
            json.id = role;
            json.setPermission( permission );
            outObj.addGroups( json );
        }

        return new Json().toJson( outObj );
    }

    /**
     * Read the permission from a String.
     *
     * @param json the JSON String with the permission
     * @return the Permission Object without username or rolename
     */
    public static UrlPermissions readPermission( String json )
    {
        // Same loop as read(String) but fills a UrlPermissions; ids are taken as they appear in
        // the JSON with no account or group lookup.
        UrlPermissions permissions = new UrlPermissions();
        // Parse errors are not caught here and reach the caller.
        PermissionsJsonObject obj = new Json().fromJson( json, PermissionsJsonObject.class );
        for( UsersJsonObject jsonUser : obj.getUsers() )
        {
            permissions.addUserPermission( jsonUser.id, jsonUser.getPermission() );
        }
        for( GroupsJsonObject jsonGroup : obj.getGroups() )
        {
            permissions.addRolePermission( jsonGroup.id, jsonGroup.getPermission() );
        }
        return permissions;
    }

    /**
     * Create a object with json permissions.
     * 
     * @param json the JSON String with the permission
     * @return the Permission
     * @throws JsonException invalid json
     */
    public static PermissionUrlObject read( String json ) throws JsonException
    {
        PermissionUrlObject permissions = new PermissionUrlObject();
        PermissionsJsonObject obj = new Json().fromJson( json, PermissionsJsonObject.class );
        for( UsersJsonObject jsonUser : obj.getUsers() )
        {
            permissions.addUserPermission( jsonUser.id, jsonUser.getPermission() );
        }
        for( GroupsJsonObject jsonGroup : obj.getGroups() )
        {
            permissions.addRolePermission( jsonGroup.id, jsonGroup.getPermission() );
        }
        return permissions;
    }

    /**
     * Write the permissionObj to the url.
     * 
     * @param permissionObj the permission to write to the url
     * @param url the url to write the permission
     * @throws IOException write failed
     */
    public static void writePermission( PermissionUrlObject permissionObj, URL url ) throws IOException
    {
        writePermission( permissionObj, url, true );
    }

    /**
     * Write the permissionObj to the url. Delete the permission file if the url is a file and the permissionObj is
     * empty.
     *
     * @param permissionObj the permission to write to the url
     * @param url the url to write the permission
     * @param deleteEmptyPermissions true, delete an permission file if no permissions must be set
     * @throws IOException write failed
     */
    @SuppressFBWarnings( value = "URLCONNECTION_SSRF_FD", justification = "Caller must check that only save URLs are used" )
    public static void writePermission( PermissionUrlObject permissionObj, URL url, boolean deleteEmptyPermissions )
        throws IOException
    {

        // A null object or URL makes the call a no-op: nothing is written and no exception is
        // thrown.
        if( permissionObj == null || url == null )
        {
            return;
        }
        // A URL ending in "/" is treated as a directory, so the permission file name is appended:
        // "file:/reports/" becomes "file:/reports/.inet.permissions".
        if( url.toString().endsWith( "/" ) )
        {
            url = new URL( url.toString() + INET_PERMISSIONS_NAME );
        }
        OutputStream out = null;

        try
        {
            // File URLs are written through a File so that an empty permission set can delete the
            // file rather than leave an empty JSON document; other protocols write through the
            // URLConnection output, and there an empty object is still written.
            if( url.getProtocol().equals( "file" ) )
            {
                File f = IOFunctions.getFile( url );
                if( deleteEmptyPermissions && permissionObj.isEmpty() )
                {
                    // The result of delete is not checked; returning here still runs the finally
                    // block, where out is still null.
                    f.delete();
                    return;
                }
                out = new FileOutputStream( f );
            }
            else
            {
                URLConnection con = url.openConnection();
                con.setDoOutput( true );
                out = con.getOutputStream();
            }
            // Closing these writers flushes the buffered text into out; the finally block then
            // closes out, which also covers failures before the writers are created.
            try (UTF8StreamWriter osw = new UTF8StreamWriter( new BufferedOutputStream( out ) );
                 PrintWriter w = new PrintWriter( osw ))
            {
                String json = writePermission( permissionObj );
                w.write( json );
            }
        }
        finally
        {
            if( out != null )
            {
                out.close();
            }
        }
    }

    /**
     * Create a object with json permissions.
     *
     * @param in the Input with the permissions
     * @return the Permission
     */
    public static PermissionUrlObject read( InputStream in )
    {
        // Unlike read(String), stream errors are logged as warnings, and the caller then gets an
        // empty PermissionUrlObject, not null.
        PermissionUrlObject permissions = new PermissionUrlObject();
        PermissionsJsonObject obj = null;
        try
        {
            obj = new Json().fromJson( in, PermissionsJsonObject.class );
        }
        catch( IOException e )
        {
            if( LogManager.getApplicationLogger().isWarning() )
            {
                LogManager.getApplicationLogger().warn( e );
            }
        }
        if( obj != null )
        {
            for( UsersJsonObject jsonUser : obj.getUsers() )
            {
                permissions.addUserPermission( jsonUser.id, jsonUser.getPermission() );
            }
            for( GroupsJsonObject jsonGroup : obj.getGroups() )
            {
                permissions.addRolePermission( jsonGroup.id, jsonGroup.getPermission() );
            }
        }
        return permissions;
    }

    /**
     * Convert the permission from the old PermissionManager.
     *
     * @param urlPermissions the old permissions
     * @return the new permission
     */
    public static PermissionUrlObject convertOldPermission( OldPermissionUrlObject urlPermissions )
    {
        PermissionUrlObject permission = new PermissionUrlObject();
        UserManager userManager = UserManager.getInstance();
        // Only the pattern "*" and patterns starting with "*." are converted. Masks from all kept
        // patterns are ORed per id, so the pattern split is lost: "*" granting read (4) and
        // "*.rpt" granting write (2) to one user give 6.
        for( String pattern : urlPermissions.getPatterns() )
        {
            if( !pattern.equals( "*" ) && !pattern.startsWith( "*." ) )
            {
                continue;
            }
            // ignore pattern, because it is not supported in new Permission

            for( String userName : urlPermissions.getUserNames( pattern ) )
            {
                int userPermission = urlPermissions.getUserPermission( pattern, userName );
                // The user name "*" means everyone and maps to the all-users group. It is ORed
                // with that group's existing role mask, so user "*" and role "*" entries combine.
                if( userName.equals( "*" ) )
                {
                    GUID allusers = UsersAndGroups.GROUPID_ALLUSERS;
                    int rolePermission = permission.getRolePermission( allusers );
                    permission.addRolePermission( allusers, rolePermission | userPermission );
                }
                else
                {
                    // Legacy names are looked up as "system" logins; a missing account is created
                    // as a Standard account with a "system" login of that name.
                    UserAccount user = userManager.findActiveUserAccount( "system", userName );
                    if( user == null )
                    {
                        if( !autoCreateAccounts )
                        {
                            continue;
                        }
                        user = userManager.createUserAccount( UserAccountType.Standard, new MutableUserData(),
                                                              new LoginSettings( "system", userName, null ) );
                    }
                    GUID userId = user.getID();
                    // Merges with any mask an earlier pattern already gave this id, since one user
                    // can appear under several patterns.
                    userPermission |= permission.getUserPermission( userId );
                    permission.addUserPermission( userId, userPermission );
                }
            }

            for( String roleName : urlPermissions.getRoleNames( pattern ) )
            {
                int rolePermission = urlPermissions.getRolePermission( pattern, roleName );
                String group = "";
                // A role name may carry a group-type prefix before "||": "resource||Sales" gives
                // group "resource" and role "Sales". Only the prefix is lowercased; without "||"
                // the group stays "".
                if( roleName.indexOf( "||" ) > -1 )
                {
                    group = roleName.substring( 0, roleName.indexOf( "||" ) ).toLowerCase();
                    roleName = roleName.substring( roleName.indexOf( "||" ) + "||".length() );
                }

                UserGroupManager groupManager = UserGroupManager.getInstance();
                // Shared by most branches below: it resolves the key to an existing group or
                // creates one, then ORs the legacy role mask into that group's mask. An
                // IllegalArgumentException thrown inside it is logged as a warning and that role
                // is skipped.
                Consumer<UserGroupKey> addPermissionConsumer = (key) -> {
                    try
                    {
                        UserGroupInfo groupInfo = groupManager.getGroup( key );
                        GUID groupId;
                        if( groupInfo == null )
                        {
                            groupId = groupManager.createGroup( key.getName(), key.getType(), new MutableUserGroupData() );
                        }
                        else
                        {
                            groupId = groupInfo.getID();
                        }
                        permission.addRolePermission( groupId, permission.getRolePermission( groupId ) | rolePermission );
                    }
                    catch( IllegalArgumentException e )
                    {
                        if( LogManager.getApplicationLogger().isWarning() )
                            LogManager.getApplicationLogger().warn( e  );
                    }
                };
                switch( group )
                {
                    case "":
                        // Without a prefix, "*" (in any case) maps to the all-users group and any
                        // other name to an auth-type group.
                        if( roleName.equalsIgnoreCase( "*" ) )
                        {
                            addPermissionConsumer.accept( UsersAndGroups.GROUP_ALLUSERS );
                        }
                        else
                        {
                            addPermissionConsumer.accept( UserGroupKey.of( roleName, UsersAndGroups.GROUPTYPE_AUTH ) );
                        }
                        break;
                    // The "helpdesk" prefix maps to a standard-type group.
                    case "helpdesk":
                        addPermissionConsumer.accept( UserGroupKey.of( roleName, UsersAndGroups.GROUPTYPE_STANDARD ) );
                        break;
                    // Resource groups are never created here. The mask goes to each existing
                    // resource group with a matching key and no parent, and if none matches the
                    // role is dropped.
                    case "resource":
                        GroupType groupType = GroupType.of( group );
                        UserGroupKey key = UserGroupKey.of( roleName, groupType );
                        for( UserGroupInfo res : groupManager.getGroups( groupType ) )
                        {
                            if( key.equals( res.getGroupKey() ) && !res.hasParent() )
                            {
                                try
                                {
                                    int rPer = permission.getRolePermission( res.getID() );
                                    permission.addRolePermission( res.getID(), rPer | rolePermission );
                                }
                                catch( IllegalArgumentException e )
                                {
                                    if( LogManager.getApplicationLogger().isWarning() )
                                        LogManager.getApplicationLogger().warn( e );
                                }
                            }
                        }
                        break;
                    default:
                        // Any other prefix is used as a group type name through GroupType.of, and
                        // the group is created if it is missing.
                        addPermissionConsumer.accept( UserGroupKey.of( roleName, GroupType.of( group ) ) );
                        break;
                }
            }
        }
        return permission;
    }

}
