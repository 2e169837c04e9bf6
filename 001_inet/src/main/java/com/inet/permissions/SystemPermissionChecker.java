package com.inet.permissions;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.ServiceUnavailableException;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Help to find all users that have a certain set of permission
 */
public class SystemPermissionChecker {

    /**
     * Activation key for the system permissions. If the value for this server config key is true, then all system permission checks
     * take the config keys in account. If the value is false, then access is granted except for temp users and for guest users
     * without full permissions.
     */
    public static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED = new ConfigValue<>(ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Activation key whether to grant guest users full permissions. If not they have permissions for all but the administration
     * category.
     */
    public static final ConfigValue<Boolean> GUEST_FULL_PERMISSIONS = new ConfigValue<>(ConfigKey.GUEST_FULL_PERMISSIONS);

    /**
     * Maps a feature name to the permissions that open it. Arrays are replaced, never changed in
     * place.
     */
    private static final ConcurrentHashMap<String, Permission[]> sharedPermissions = new ConcurrentHashMap<>();

    /**
     * True if the hosting Plugin is loaded.
     */
    private static final boolean hostingPluginLoaded = ServerPluginManager.getInstance().isPluginLoaded("hosting");

    /**
     * Not instantiable.
     */
    private SystemPermissionChecker() {
    }

    /**
     * Checks if the current user has administrator permissions.
     * 
     * @return true if the current user has administrator permissions.
     */
    public static boolean isAdministrator() {
        // With system permissions disabled, this is true for every session except temp users
        // without the grant and guests without full permissions, because CONFIGURATION is in the
        // administration category.
        return checkAccess(Permission.CONFIGURATION);
    }

    /**
     * Check a permission in current session.
     * 
     * @param permission the permission to check for
     * @return TRUE if the session has access to the permission.
     */
    public static boolean checkAccess(final Permission permission) {
        return hasAnyPermission(new PermissionCheckScope(), permission);
    }

    /**
     * Check to have the permissions in the current session.
     *
     * @param permissions the permissions to check for
     * @return true, if current session has one of the permissions.
     */
    public static boolean checkAccess(final Permission... permissions) {
        return hasAnyPermission(new PermissionCheckScope(), permissions);
    }

    /**
     * register new shared permission. The shared permission will enable a check with {@link #checkSharedAccess(String)}.
     * 
     * @param privateFeature private shared permission feature name.
     * @param permission new permission which will change the access to the privateFeature
     */
    public static void registerSharedPermission(String privateFeature, final Permission permission) {
        // Appends; registering the same permission twice stores it twice.
        Permission[] oldPermission = sharedPermissions.get(privateFeature);
        if (oldPermission == null) {
            oldPermission = new Permission[1];
        } else {
            oldPermission = Arrays.copyOf(oldPermission, oldPermission.length + 1);
        }
        oldPermission[oldPermission.length - 1] = permission;
        sharedPermissions.put(privateFeature, oldPermission);
    }

    /**
     * check if the current session has one of the permission that are registered to the feature
     * 
     * @param privateFeature private feature access
     * @return true, true, if the current session has one of the permission for the specified feature.
     */
    public static boolean checkSharedAccess(final String privateFeature) {
        // An unregistered feature passes null. That gives true while system permissions are
        // disabled and false while they are enabled.
        return hasAnyPermission(new PermissionCheckScope(), sharedPermissions.get(privateFeature));
    }

    /**
     * Check if UserAccount with the given id has any of the permissions.
     * 
     * @param accountID the user id
     * @param permissions any of the permissions
     * @return true if at least one of the permissions can be found in the resulting merged set of permissions
     */
    public static boolean hasAnyPermission(GUID accountID, final Permission... permissions) {
        return hasAnyPermission(UserManager.getInstance().getUserAccount(accountID), permissions);
    }

    /**
     * Check if UserAccount has any of the permissions.
     *
     * @param userAccount the user
     * @param permissions any of the permissions
     * @return true if at least one of the permissions can be found in the resulting merged set of permissions
     */
    public static boolean hasAnyPermission(final UserAccount userAccount, final Permission... permissions) {
        return hasAnyPermission(new PermissionCheckScope(userAccount), permissions);
    }

    /**
     * Check if the current user has any of the permissions. All groups are loaded in the scope object to avoid loading those more
     * than one time.
     *
     * @param scope the scope with all permissions and user information
     * @param permissions any of the permissions
     * @return true if at least one of the permissions can be found in the resulting merged set of permissions
     */
    @SuppressWarnings("deprecation")
    public static boolean hasAnyPermission(final PermissionCheckScope scope, final Permission... permissions) {
        final UserAccount userAccount = scope != null ? scope.getUserAccount() : null;

        // Disabled mode: a missing scope or an empty permission list grants access. Temp users get
        // the full check, and guests without full permissions are limited to non-administration
        // categories.
        if (!SYSTEMPERMISSION_ENABLED.get()) {
            if (scope == null || permissions == null || permissions.length <= 0) {
                return true;
            }
            // This branch is empty on purpose, so temp users fall through to the enabled-mode
            // checks below.
            if (isTempAccount(userAccount)) {
                // temp users are checked as if system permissions were enabled
            } else if (isGuestAccount(userAccount) && !GUEST_FULL_PERMISSIONS.get()) {
                for (final Permission permission : permissions) {
                    // A single permission outside the administration category is enough for a
                    // guest.
                    if (!"administration".equals(permission.getCategory().getKey())) {
                        return true;
                    }
                }
                return false;
            } else {
                return true;
            }
        } else {
            // With checks enabled, having nothing to check means no access.
            if (scope == null || permissions == null || permissions.length == 0) {
                return false;
            }
        }

        // An active Administrator account passes before any group is loaded.
        if (userAccount != null && userAccount.isActive() && userAccount.getAccountType().equals(UserAccountType.Administrator)) {
            return true; // admins always have access
        }

        final boolean isTempUser = isTempAccount(userAccount);
        if (!isTempUser) { // all user has all permission that all-user group has

            // Only the all-users group lookup is guarded. If its service is unavailable, the whole
            // check denies instead of going on to the user and group permissions.
            try {
                final UserGroupInfo allGroup = scope.getAllUsersGroup();
                if (allGroup != null && hasPermissionInSet(allGroup.getPermissions(), permissions)) {
                    return true;
                }
            } catch (ServiceUnavailableException ex) {
                // service not available, so immediately return false
                return false;
            }
        }

        if (userAccount != null && userAccount.isActive()) {
            // Checks the user's direct permissions first, then each group. Each set is judged on
            // its own by hasPermissionInSet.
            if (hasPermissionInSet(userAccount.getPermissions(), permissions)) {
                return true;
            }

            for (UserGroupInfo group : scope.getUserGroups()) {
                // immediately check all permissions in group
                if (!group.isActive()) {
                    continue; // only use active groups
                }

                // temp users do not get the permissions of the all-users group
                if (isTempUser && UsersAndGroups.GROUPID_ALLUSERS.equals(group.getID())) {
                    continue;
                }

                // Membership in an admin-type group grants every permission.
                if (hasPermissionInSet(group.getPermissions(), permissions)
                    || UsersAndGroups.GROUPTYPE_ADMIN.equals(group.getType())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the given {@link UserAccount user account} is a {@link UserAccountType#Temp}.
     *
     * @param userAccount the user to check (may be null)
     * @return true if the user is a temp user
     */
    private static boolean isTempAccount(@Nullable final UserAccount userAccount) {
        return userAccount != null && userAccount.getAccountType() == UserAccountType.Temp;
    }

    /**
     * Check if the given {@link UserAccount user account} is a {@link UserAccountType#Guest}.
     *
     * @param userAccount the user to check (may be null)
     * @return true if the user is a guest
     */
    private static boolean isGuestAccount(@Nullable final UserAccount userAccount) {
        return userAccount != null && userAccount.getAccountType() == UserAccountType.Guest;
    }

    /**
     * Check if at least one permission is in the set of permissions.
     * 
     * @param permissions the permissions from user or group
     * @param permissionsToCheck any of the permissions
     * @return true if at least one of the permissions can be found in the resulting merged set of permissions
     */
    private static boolean hasPermissionInSet(final Set<Permission> permissions, final Permission... permissionsToCheck) {
        // A permission counts only if all its ancestors are in the same set. A child granted by
        // one group and its parent granted by another is granted by neither.
        if (permissions.isEmpty()) {
            return false;
        }

        for (Permission permission : permissionsToCheck) {
            if (permissions.contains(permission)) {
                // check if parents are also in, at least the permission needs all parents in
                boolean directOK = true;
                String parentKey = permission.getParentKey();
                while (parentKey != null) {
                    // Parent keys are resolved even when unregistered, since set membership
                    // compares by key only.
                    permission = Permission.valueOfExistingOrCreate(parentKey);
                    if (!permissions.contains(permission)) {
                        directOK = false;
                        break;
                    }
                    parentKey = permission.getParentKey();
                }
                if (directOK) {
                    return true; // found one
                }
            }
        }
        return false;
    }

    /**
     * Gets the IDs of all active users that have at least one of the given {@link Permission permissions}.
     *
     * @param permissions a list of permissions from which at least one must be present in the users permissions
     * @return a set of all users
     */
    public static Set<GUID> getAllUsersWithAnyPermission(final Permission... permissions) {
        final Set<GUID> result = new HashSet<>();
        final UserManager userManager = UserManager.getInstance();
        // The current user's scope is used only to read the all-users group.
        final PermissionCheckScope scope = new PermissionCheckScope(userManager.getCurrentUserAccount());

        // all users are candidates if permissions are disabled or the all-users group grants one of them
        boolean fullScan = false;
        // Every user is a candidate when checks are disabled or when the all-users group itself
        // grants one of the permissions.
        if (!SYSTEMPERMISSION_ENABLED.get()) {
            fullScan = true;
        } else {
            final UserGroupInfo allGroup = scope.getAllUsersGroup();
            if (allGroup != null) {
                if (hasPermissionInSet(allGroup.getPermissions(), permissions)) {
                    fullScan = true;
                }
            }
        }

        final IndexSearchEngine engine = userManager.getSearchEngine();

        // iterate over all users as base
        if (fullScan) {
            // Starts from every user account id, then subtracts below.
            final Iterator<GUID> iterator = engine.createIdsIterator(engine.getTag("useraccountid"), fullScan);
            while (iterator.hasNext()) {
                result.add(iterator.next());
            }

            // remove inactive
            SearchCondition activeCondition = new SearchCondition("active", SearchCondition.SearchTermOperator.Equals,
                                                                  SearchTagActive.valueAsString(false));
            // Drops inactive accounts.
            result.removeAll(engine.simpleSearch(new SearchCommand(activeCondition)));

            // remove temp
            Set<GUID> tempUser = engine.simpleSearch(buildTempActiveUsersCommand());
            // Temp users do not inherit the all-users group. They stay only if they hold a
            // permission directly or belong to a granting or admin-type group.
            if (!tempUser.isEmpty()) {
                // find the temp users that have one of the permissions directly
                AndSearchExpression and = buildPermissionSearch(permissions);
                and.add(0, new PrefilteredSearchExpression(tempUser));
                Set<GUID> hasPermission = engine.simpleSearch(new SearchCommand(and));

                tempUser.removeAll(hasPermission); // keep only temp users without the permissions

                // remove all from group if they have permissions
                if (!tempUser.isEmpty()) {
                    final UserGroupManager groupManager = UserGroupManager.getInstance();
                    for (final UserGroupInfo group : groupManager.getAllGroups()) {
                        // Stops early once every temp user is accounted for.
                        if (tempUser.isEmpty()) {
                            break;
                        }
                        // immediately check all permissions in group
                        if (hasPermissionInSet(group.getPermissions(), permissions) || UsersAndGroups.GROUPTYPE_ADMIN.equals(group.getType())) {
                            tempUser.removeAll(group.getMemberIDs());
                        }
                    }
                }
                result.removeAll(tempUser);
            }

            return result;
        } else {
            // Collects members of groups that grant one of the permissions or are admin type.
            final Set<GUID> testUser = new HashSet<>();
            final UserGroupManager groupManager = UserGroupManager.getInstance();
            for (final UserGroupInfo group : groupManager.getAllGroups()) {
                // immediately check all permissions in group
                if (hasPermissionInSet(group.getPermissions(), permissions) || UsersAndGroups.GROUPTYPE_ADMIN.equals(group.getType())) {
                    testUser.addAll(group.getMemberIDs());
                }
            }

            // remove inactive
            AndSearchExpression and = new AndSearchExpression();
            and.add(new PrefilteredSearchExpression(testUser));
            SearchCondition activeCondition = new SearchCondition("active", SearchCondition.SearchTermOperator.Equals,
                                                                  SearchTagActive.valueAsString(false));
            and.add(activeCondition);
            // Removes members whose account is inactive.
            testUser.removeAll(engine.simpleSearch(new SearchCommand(and)));
            result.addAll(testUser);

            // search for user
            and = buildPermissionSearch(permissions);
            // Adds active users who hold a permission directly or are Administrator type.
            // Ancestors are not checked in this search.
            result.addAll(engine.simpleSearch(new SearchCommand(and)));

            return result;
        }
    }

    /**
     * The search command to find all active temporary users
     * @return a simple search command
     */
    private static SearchCommand buildTempActiveUsersCommand() {
        // Matches temp accounts that are active.
        return new ApiSearchCommandBuilder()
                .equals("useraccounttype", UserAccountType.Temp.name())
                .equals("active", String.valueOf(SearchTagActive.valueAsInt(true)))
                .build();
    }

    /**
     * Build a search for all candidates with the permissions. The result may be too much if the permission is granted via group.
     *
     * @param permissions the permissions
     * @return a search for the permissions
     */
    private static AndSearchExpression buildPermissionSearch(final Permission... permissions) {
        // get all user with that permission granted
        OrSearchExpression or = new OrSearchExpression();
        // Matches permission keys directly, without ancestors. Active Administrator accounts are
        // always included.
        for (Permission permission : permissions) {
            or.add(new SearchCondition("permissions", SearchCondition.SearchTermOperator.Equals, permission.getKey()));
        }
        or.add(new SearchCondition("useraccounttype", SearchCondition.SearchTermOperator.Equals,
                                   UserAccountType.Administrator.name()));
        AndSearchExpression and = new AndSearchExpression();
        and.add(or);
        SearchCondition activeCondition = new SearchCondition("active", SearchCondition.SearchTermOperator.Equals,
                                                              String.valueOf(SearchTagActive.valueAsInt(true)));
        and.add(activeCondition);
        return and;
    }

    /**
     * Shortcut to check, if SystemPermissions are enabled.
     * 
     * @return true if system permissions are enabled, false otherwise
     * @see #SYSTEMPERMISSION_ENABLED
     */
    public static boolean isSystemPermissionsEnabled() {
        return SYSTEMPERMISSION_ENABLED.get();
    }

    /**
     * Checks if a user has the given {@link Permission} if at least the hosting plugin is loaded, otherwise falls back to
     * {@link SystemPermissionChecker#checkAccess(Permission...)}.
     * If the hosting plugin is loaded, users with the Role {@link UserAccountType#Administrator} has access in any case.
     *
     * @param permission the to be checked if the current user has the permission or not
     * @return true if the user has the given permission, otherwise false
     */
    public static boolean checkHostingAccess(final Permission permission) {
        // The plugin state is read once, at class load. When the plugin is loaded, an Administrator
        // account type passes, other users are checked for the permission, and no signed-in user
        // means no access.
        if (hostingPluginLoaded) {
            final UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
            if (userAccount == null) {
                return false;
            }
            final UserAccountType type = userAccount.getAccountType();
            if (UserAccountType.Administrator.equals(type)) {
                return true;
            }
            return hasAnyPermission(userAccount, permission);
        }

        return SystemPermissionChecker.checkAccess(permission);
    }
}
