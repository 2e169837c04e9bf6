package com.inet.notification;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.PrefilteredSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link NotificationGenerator} that only sends a {@link Notification} to users with one of the given
 * {@link Permission}s or to administrators.<br>
 * The target users are additionally restricted to the given prefiltered users.
 */
@JsonData
public abstract class PermissionNotificationGenerator extends NotificationGenerator {

    /**
     * The accepted permissions. Holding any one of them is enough, and administrators qualify
     * without any of them.
     */
    private final Permission[] permissions;

    /**
     * The system permission {@link Permission#CONFIGURATION} which is the default permission, will be calculated per
     * user.
     */
    public PermissionNotificationGenerator() {
        this(Permission.CONFIGURATION);
    }

    /**
     * @param permissions The permissions of which the user needs one to get this notification. Administrators also
     *                    get this notification.
     */
    public PermissionNotificationGenerator(Permission... permissions) {
        // The array is kept as given. With no permissions, only administrators are found by the
        // searches in getTargetUserIds.
        this.permissions = permissions;
    }

    /**
     * @return "system", permissions are a system wide object
     */
    @Override
    public String getGroupingKey() {
        return "system";
    }

    /**
     * @return true if the current user has one of the permissions
     */
    @Override
    public boolean isForCurrentUser() {
        return SystemPermissionChecker.checkAccess(permissions);
    }

    /**
     * Filters preFilteredUserIds to the users that have one of the permissions, directly or via an active group, or
     * that are administrators. If the system permissions are disabled or all users have one of the permissions, the
     * given ids are returned unchanged.
     */
    @Override
    public Set<GUID> getTargetUserIds(Set<GUID> preFilteredUserIds) {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserGroupInfo allusers = groupManager.getGroup(UsersAndGroups.GROUP_ALLUSERS);
        // If system permissions are switched off, or the all-users group already grants one of the
        // permissions, every prefiltered user qualifies and no search is run.
        boolean allusersHavePermission =
            !SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() || allusers.getPermissions().stream().anyMatch(p -> Arrays.asList(permissions).contains(p));
        if (allusersHavePermission) {
            return preFilteredUserIds;
        }

        Set<GUID> guids = new HashSet<>();
        // Finds groups that grant one of the permissions or are admin groups. Unknown or inactive
        // groups are skipped below.
        Set<GUID> userGroupGUIDs = groupManager.getSearchEngine().simpleSearch(createSearchCommand(true));
        for (GUID guid : userGroupGUIDs) {
            UserGroupInfo group = groupManager.getGroup(guid);
            if (group != null && group.isActive()) {
                guids.addAll(group.getMemberIDs());
            }
        }
        // Drops group members outside the prefiltered ids. The direct user search below is
        // restricted by its own prefilter instead.
        guids.retainAll(preFilteredUserIds);

        UserManager userManager = UserManager.getInstance();
        SearchCommand searchCommand = createSearchCommand(false);
        // The prefiltered ids go in first in the user search expression, so direct matches come
        // from those ids only.
        searchCommand.getSearchExpression().add(0, new PrefilteredSearchExpression(preFilteredUserIds));
        Set<GUID> userGUIDs = userManager.getSearchEngine().simpleSearch(searchCommand);
        guids.addAll(userGUIDs);
        return guids;
    }

    /**
     * Builds an OR of one "permissions" equality per permission plus one administrator condition.
     * That condition is the admin group type for groups and the administrator account type for
     * users. For example, two permissions give three OR-ed conditions.
     */
    private SearchCommand createSearchCommand(boolean searchGroups) {
        OrSearchExpression expression = new OrSearchExpression();
        if (searchGroups) {
            for (Permission p : permissions) {
                expression.add(
                    new SearchCondition("permissions", SearchTermOperator.Equals, p.getKey()));
            }
            expression.add(
                new SearchCondition("grouptype", SearchTermOperator.Equals, UsersAndGroups.GROUPTYPE_ADMIN.getName()));
        } else {
            for (Permission p : permissions) {
                expression.add(
                    new SearchCondition("permissions", SearchTermOperator.Equals, p.getKey()));
            }
            expression.add(
                new SearchCondition("useraccounttype", SearchTermOperator.Equals, UserAccountType.Administrator.name()));
        }
        return new SearchCommand(expression);
    }
}
