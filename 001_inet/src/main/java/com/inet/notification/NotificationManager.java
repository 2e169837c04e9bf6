package com.inet.notification;

import com.inet.classloader.I18nMessages;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.ApiSearchCommandBuilder;
import com.inet.search.command.SearchCommand;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Public API to manage notifications.
 */
public class NotificationManager {

    private static NotificationManager instance;

    private ConcurrentHashMap<GUID, NotificationGenerator> generators = new ConcurrentHashMap<>();

    private TimedGeneratorScheduler timedGenerators = new TimedGeneratorScheduler();

    private NotificationGeneratorCache generatorCache = new NotificationGeneratorCache();

    /**
     * The messages for Notifications
     */
    public static final I18nMessages I18N = new I18nMessages("com.inet.notification.i18n.Notification", NotificationManager.class);

    /**
     * Singleton constructor.
     */
    private NotificationManager() {
    }

    /**
     * @return the singleton instance.
     */
    public static NotificationManager getInstance() {
        if (instance == null) {
            synchronized (NotificationManager.class) {
                if (instance == null) {
                    instance = new NotificationManager();
                }
            }
        }
        return instance;
    }

    /**
     * Send a notification to given user.
     * 
     * @param userId user to send the notification to
     * @param notification the notification to send
     */
    public void sendNotification(GUID userId, Notification notification) {

        // Direct sends are flagged as not coming from a generator.
        dispatch(userId, notification, false);
    }

    private void dispatch(GUID userId, Notification notification, boolean fromGenerator) {


        List<NotificationDispatcher> dispatchers = DynamicExtensionManager.getInstance().get(NotificationDispatcher.class);
        // Without dispatchers the user account is never looked up.
        if (dispatchers.isEmpty()) {
            return;
        }

        UserAccount userAccount = UserManager.getInstance().getUserAccount(userId);
        // Unknown or inactive users get nothing.
        if (userAccount == null || !userAccount.isActive()) {
            return;
        }

        String settingsJson = userAccount.getValue(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS);
        // Defaults when the user has no settings or they fail to parse: no per-group states,
        // grouping on.
        NotificationSettings notifySettings = new NotificationSettings(null, true);
        if (!StringFunctions.isEmpty(settingsJson)) {
            try {
                // Unparsable settings fall back silently to the defaults above.
                notifySettings = new Json().fromJson(settingsJson, NotificationSettings.class);
            } catch (JsonException e) {
                // ignore
            }
        }
        Map<String, Map<String, Boolean>> activeStatesMap = notifySettings.getActiveStatesMap();

        for (NotificationDispatcher dispatcher : dispatchers) {
            // An explicit per-user, per-group, per-dispatcher flag wins over every default below.
            Boolean notificationDispatcherActive = null;
            if (notification.getGroupingKey() != null && activeStatesMap != null) {
                Map<String, Boolean> activeStates = activeStatesMap.get(notification.getGroupingKey());
                if (activeStates != null) {
                    notificationDispatcherActive = activeStates.get(dispatcher.getExtensionName());
                }
            }
            // With no explicit flag, only web dispatchers can be active; all others default to
            // off.
            if (notificationDispatcherActive == null) {
                if (dispatcher.isForWebNotifications()) {
                    if (notification.getGroupingKey() != null) {
                        NotificationGroup group = null;
                        try {
                            // try to get the notification group; if this fails the default applies
                            group = ServerPluginManager.getInstance().getSingleInstanceByName(NotificationGroup.class, notification.getGroupingKey(), false);
                        } catch (IllegalStateException e) {

                        }
                        if (group != null) {
                            notificationDispatcherActive = group.isDefaultActiveForWebnotifications();
                        } else {
                            // An unknown group, or one whose lookup throws IllegalStateException,
                            // counts as active for web notifications.
                            notificationDispatcherActive = true;
                        }
                    } else {
                        // notifications without a grouping key are always displayed to the user
                        notificationDispatcherActive = true;
                    }
                } else {
                    notificationDispatcherActive = false;
                }
            }
            if (!notificationDispatcherActive) {
                continue;
            }
            // A failing dispatcher is logged so the remaining dispatchers still run.
            try {
                dispatcher.dispatchNotification(userId, notification, fromGenerator);
            } catch (Throwable e) {
                LogManager.getApplicationLogger().error(e);
            }
        }
    }

    /**
     * @return the set of {@link NotificationGenerator} identifiers that are currently active.
     */
    public Set<GUID> getActiveGeneratorIds() {
        // A copy, so callers cannot change the registry and do not see later changes.
        return new HashSet<>(generators.keySet());
    }

    /**
     * Get the {@link NotificationGenerator} for the given id or null if the id is unknown.
     * 
     * @param generatorId to get {@link NotificationGenerator} for
     * @return the {@link NotificationGenerator}
     */
    public NotificationGenerator getGenerator(GUID generatorId) {
        return generators.get(generatorId);
    }

    /**
     * @return the cache of the evaluated {@link NotificationGenerator generators}
     */
    public NotificationGeneratorCache getNotificationGeneratorCache() {
        return generatorCache;
    }


    /**
     * Register the given {@link NotificationGenerator}.
     * 
     * @param generator the {@link NotificationGenerator} to register
     */
    public void registerGenerator(@Nonnull NotificationGenerator generator) {
        NotificationGenerator existingGenerator = generators.get(generator.getId());
        if (existingGenerator != null) {
            // Re-registering with the same period key leaves the running generator as is.
            if (Objects.equals(existingGenerator.getPeriodKey(), generator.getPeriodKey())) { // if the period key has changed, the generator will be stopped and started
                return;
            }
            // A changed period key replaces the old generator; unregistering also clears its
            // cached state.
            unregisterGenerator(generator.getId());
        }
        // Timed generators are handed to the scheduler instead of running now.
        if (generator instanceof TimedGenerator) {
            timedGenerators.scheduleGenerator((NotificationGenerator & TimedGenerator)generator);
        } else {
            startGenerator(generator);
        }
    }

    /**
     * Unregister the generator with the given id.
     * 
     * @param generatorId to unregister
     */
    public void unregisterGenerator(@Nonnull GUID generatorId) {
        timedGenerators.removeGenerator(generatorId);
        stopGenerator(generatorId);

    }

    /**
     * Clear the cache state of the {@link NotificationGenerator} with the given id.
     * 
     * @param generatorId of the generator to clear the cache for
     */
    public void clearGeneratorState(@Nonnull GUID generatorId) {
        generatorCache.clearGeneratorCache(generatorId);
    }

    void startGenerator(@Nonnull NotificationGenerator generator) {
        // Put into the map before the thread starts, so the removal check inside the thread sees
        // it.
        generators.put(generator.getId(), generator);
        Thread.startVirtualThread(() -> {
            // check if meanwhile the generator was removed
            if (!generators.containsKey(generator.getId())) {
                return;
            }
            Set<GUID> filteredUser = generator.filterUserIdsByGroupingKey();
            // A null result means no receivers; nothing is created or stored.
            Set<GUID> users = generator.getTargetUserIds(filteredUser);
            Set<GUID> toStore = new HashSet<>();
            if (users != null) {
                for (GUID user : users) {
                    // check if the notification was evaluated in the last period for the generator and user
                    if (generatorCache.isEvaluated(generator, user, NotificationGeneratorCache.DispatcherType.external)) {
                        continue;
                    }
                    // store the user data for later
                    toStore.add(user);
                    // create the notification in the scope of the user who is also the receiver of the notification
                    try (UserAccountScope userAccountScope = UserAccountScope.create(user)) {
                        Notification notification = generator.createNotification();
                        notification.setFromGenerator(true);
                        notification.setId(generator.getId());
                        notification.setGroupingKey(generator.getGroupingKey());
                        dispatch(user, notification, true);
                    }
                }
            }
            // store the evaluated data of the checked period
            if (!toStore.isEmpty()) {
                // Evaluated users are saved only after the loop, as external; a failure mid-loop
                // stores none of them.
                generatorCache.setGeneratorEvaluated(generator.getId(), toStore, NotificationGeneratorCache.DispatcherType.external);
            }
        });
    }

    void stopGenerator(@Nonnull GUID id) {
        // Unknown ids return at once, so stopping twice is harmless.
        NotificationGenerator generator = generators.remove(id);
        if (generator == null) {
            return;
        }
        // Stopping drops the evaluated users and period key, so a restarted generator notifies
        // everyone again.
        clearGeneratorState(id);
        List<NotificationDispatcher> dispatchers = DynamicExtensionManager.getInstance().get(NotificationDispatcher.class);
        if (dispatchers.isEmpty()) {
            return;
        }
        for (NotificationDispatcher dispatcher : dispatchers) {
            // Dispatchers are told after the generator left the registry and its state was
            // cleared.
            dispatcher.generatorDeactivated(generator);
        }

    }

    /**
     * Send the notification to the administrators.
     * 
     * @param notification the notification that is broadcasted to all administrators.
     */
    public void sendNotificationToAllAdministrators(@Nonnull Notification notification) {
        UserGroupManager userGroupManager = UserGroupManager.getInstance();
        // check if all user have the permission to edit the system
        UserGroupInfo allUserGroup = userGroupManager.getGroup(UsersAndGroups.GROUP_ALLUSERS);
        // True when system permissions are off or the all-users group holds CONFIGURATION, so
        // every user counts as admin.
        boolean allReceiversAdmin = !(SystemPermissionChecker.SYSTEMPERMISSION_ENABLED.get() && !allUserGroup.getPermissions().contains(Permission.CONFIGURATION));

        // When every user counts as admin, nothing is sent.
        if (allReceiversAdmin) {
            return;
        }
        Set<GUID> receivers = new HashSet<>();
        Set<GUID> adminGroups = userGroupManager.getSearchEngine().simpleSearch(buildAdminSearchCommand(true));
        for (GUID groupId : adminGroups) {
            UserGroupInfo group = userGroupManager.getGroup(groupId);
            // Members of inactive or missing groups are not added through that group.
            if (group != null && group.isActive()) {
                receivers.addAll(group.getMemberIDs());
            }
        }
        UserManager userManager = UserManager.getInstance();
        SearchCommand adminUserSearch = buildAdminSearchCommand(false);
        Set<GUID> adminUser = userManager.getSearchEngine().simpleSearch(adminUserSearch);
        // The set removes duplicates, so a user found both by group and by account gets one
        // notification.
        receivers.addAll(adminUser);

        for (GUID userId : receivers) {
            // Inactive users are filtered out later by dispatch.
            sendNotification(userId, notification);
        }
    }

    private SearchCommand buildAdminSearchCommand(boolean forGroup) {
        // Matches entries holding the CONFIGURATION permission, or of the admin group type or
        // Administrator account type below.
        ApiSearchCommandBuilder search = new ApiSearchCommandBuilder().equals("permissions", Permission.CONFIGURATION.getKey()).or();
        if (forGroup) {
            search.equals("grouptype", UsersAndGroups.GROUPTYPE_ADMIN.getName());
        } else {
            search.equals("useraccounttype", UserAccountType.Administrator.name());
        }
        return search.build();
    }


}
