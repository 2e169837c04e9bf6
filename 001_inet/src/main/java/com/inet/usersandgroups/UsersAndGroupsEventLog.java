package com.inet.usersandgroups;

import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.logging.LogManager;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Locale;
import java.util.Properties;

/**
 * An enumeration of the different event log messages.
 */
public enum UsersAndGroupsEventLog {
    /** A new user was created */
    UserCreated,
    /** A user was deleted */
    UserDeleted,
    /** A user was deactivated */
    UserDeactivated,
    /** A user was reactivated */
    UserReactivated,
    /** A new permission was added to a user */
    UserPermissionsAdded,
    /** A permission was removed from a user */
    UserPermissionsRemoved,
    /** A new login method was added to a user */
    UserLoginAdded,
    /** A login method was removed from a user */
    UserLoginRemoved,
    /** A personal data of a user was changed */
    UserDataChanged,
    /** Personal data of a user was taken out */
    UserDataTakeOut,
    /** A user was added to a group */
    UserGroupAdded,
    /** A membership was deleted from a user account */
    UserGroupRemoved,
    /** A user was locked */
    UserLocked,
    /** A user was unlocked */
    UserUnlocked,
    /** A blocking notice for a user was setup */
    UserBlockingNoticeSet,
    /** A blocking notice for a user was removed */
    UserBlockingNoticeRemoved,
    /** A new group was created */
    GroupCreated,
    /** A group was deactivated */
    GroupDeactivated,
    /** A group was reactivated */
    GroupReactivated,
    /** A group was deleted */
    GroupDeleted,
    /** A user was added to a group */
    GroupMemberAdded,
    /** A user was removed from a group */
    GroupMemberRemoved,
    /** A permission was added to a group */
    GroupPermissionsAdded,
    /** A permission was removed from a group */
    GroupPermissionsRemoved,
    /** An attribute of a group was changed */
    GroupDataChanged,
    /** This entry is created after a restore of {@link UsersAndGroups} information from a backup */
    DataRestoredFromBackup;

    /**
     * Registered once for the enum under the "usersandgroups" name; every constant logs through
     * this shared instance.
     */
    private static final EventLog<UsersAndGroupsEventLog> eventLog = EventLog.register( "usersandgroups" );

    /**
     * Log a new event.
     *
     * @param id the id of the account
     * @param displayname the name of the account
     * @param extraParams optional more parameters needed for the message
     */
    public void log( GUID id, String displayname, Object... extraParams ) {
        // Collected here and written as JSON into the entry's details, apart from the localized
        // message.
        Properties properties = new Properties();
        // A null id leaves the "id" property out, and the same null is passed on to the event log.
        String idString = id == null ? null : id.toString();
        if( idString != null ) {
            properties.setProperty( "id", idString );
        }
        // Some cases overwrite extraParams[0] in place. A caller that passes its own array sees
        // that change.
        switch( this ) {
            case UserPermissionsAdded:
            case UserPermissionsRemoved:
            case GroupPermissionsAdded:
            case GroupPermissionsRemoved:
                // These events need at least one extra parameter. Without it the array access
                // throws before anything is logged.
                properties.setProperty( "permissions", extraParams[0].toString() );
                break;
            case UserLoginAdded:
            case UserLoginRemoved:
                properties.setProperty( "login", extraParams[0].toString() );
                break;
            case UserDataChanged:
            case GroupDataChanged:
                properties.setProperty( "field", extraParams[0].toString() );
                if( extraParams.length > 1 ) {
                    // String.valueOf records a null old or new value as "null" instead of failing.
                    properties.setProperty( "new", String.valueOf( extraParams[1] ) );
                }
                if( extraParams.length > 2 ) {
                    properties.setProperty( "old", String.valueOf( extraParams[2] ) );
                }
                break;
            case UserGroupAdded:
            case UserGroupRemoved:
                // extra param is group id (GUID not displayname)
                properties.setProperty( "group", extraParams[0].toString() );
                // The details keep the raw group id, but the message shows the group's display
                // name. If the lookup fails, the error is logged and the message keeps the raw id.
                try {
                    GUID groupId = GUID.valueOf( extraParams[0].toString() );
                    UserGroupManager userGroupManager = UserGroupManager.getRecoveryEnabledInstance();
                    UserGroupInfo group = userGroupManager.getGroup( groupId );
                    // An unknown group falls back to its id string, so the message argument is
                    // never null.
                    extraParams[0] = group == null ? groupId.toString() : group.getDisplayName();
                } catch( Throwable t ) {
                    LogManager.getConfigLogger().error( t );
                }
                break;
            case GroupCreated:
            case GroupDeactivated:
            case GroupReactivated:
            case GroupDeleted:
                properties.setProperty( "name", extraParams[0].toString() );
                // Group lifecycle events need two extra parameters, name then type.
                properties.setProperty( "type", extraParams[1].toString() );
                break;
            case GroupMemberAdded:
            case GroupMemberRemoved:
                // extra param is account id (GUID not displayname)
                properties.setProperty( "account", extraParams[0].toString() );
                try {
                    // A value that is not a GUID throws here and is only logged below. No mirrored
                    // user entry is written then.
                    GUID accountId = GUID.valueOf( extraParams[0].toString() );
                    UserManager userManager = UserManager.getRecoveryEnabledInstance();
                    UserAccount user = userManager.getUserAccount( accountId );
                    String userName = user == null ? accountId.toString() : user.getDisplayName();
                    // The message shows the member's name. A mirrored
                    // UserGroupAdded/UserGroupRemoved entry is then written for the account, with
                    // this group's id as its extra parameter. That case never logs back, so there
                    // is no recursion.
                    extraParams[0] = userName;
                    (this == GroupMemberAdded ? UserGroupAdded : UserGroupRemoved).log( accountId, userName, idString );
                } catch( Throwable t ) {
                    LogManager.getConfigLogger().error( t );
                }
                break;
            default:
                break;
        }
        Object[] params;
        // A null array only gets this far for events whose case never reads extraParams.
        if( extraParams == null || extraParams.length == 0 ) {
            params = new Object[1];
        } else {
            // The display name takes slot 0 and the extra parameters shift by one. ("Alice",
            // "admin") becomes {"Alice", "admin"}, used as {0}, {1}.
            params = new Object[extraParams.length + 1];
            System.arraycopy( extraParams, 0, params, 1, extraParams.length );
        }
        // Falls back to the id, which may also be null, when no display name is given.
        params[0] = displayname == null ? id : displayname;
        // The message key is "eventlog." plus the constant name, so renaming a constant needs a
        // matching message key. It uses the server's default locale, not the client's.
        String msg = UsersAndGroups.MSG.getMsg( Locale.getDefault(), "eventlog." + name(), params );
        String details = new Json().toJson( properties );
        eventLog.log( this, msg, details, id, displayname );
    }
}
