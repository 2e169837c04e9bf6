package com.inet.notification;

import com.inet.annotations.JsonData;
import com.inet.http.websocket.WebSocketEventHandler;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The implementation of this clas allow the cyclical or timed creation of {@link Notification Notifications}.
 * <p>
 * The generated {@link Notification Notifications} are send to the {@link #getTargetUserIds(Set) target users}
 * calculated by the generator and can then be forwarded to receivers calculated for each user by
 * {@link NotificationDispatcher#dispatchNotification(GUID, Notification, boolean)}.
 * <p>
 * This class is used to serialization and must therefore offer at least one constructor that is sufficient for the
 * Json serialization.
 * 
 * @see NotificationGeneratorPeriod
 */
@JsonData
public abstract class NotificationGenerator implements NotificationGeneratorPeriod {

    /**
     * Id for this Generator
     * 
     * @return an id that identifies this Generator
     */
    public abstract @Nonnull GUID getId();

    /**
     * Name of the GUI Filter.
     * 
     * @return The name for filtering.
     */
    public abstract String getGroupingKey();

    /**
     * Indicates that the {@link #createNotification()} has data only for the current user.
     * 
     * @return true if the notification are created for the current user only
     */
    public abstract boolean isForCurrentUser();

    /**
     * Create a new notification.
     * 
     * @return The created notification.
     */
    public abstract @Nonnull Notification createNotification();

    /**
     * Filters the users by the grouping key of this generator.
     * 
     * @return the users whose notification settings match the grouping key, plus all connected users
     */
    @Nonnull
    Set<GUID> filterUserIdsByGroupingKey() {

        // A generator without a grouping key is matched against the "system" notification setting.
        String key = getGroupingKey();
        if (key == null) {
            key = "system";
        }

        SearchCommand command = new SearchCommand(UsersAndGroups.FIELD_NOTIFICATIONSETTINGS.getKey(),
                SearchCondition.SearchTermOperator.Equals, key);

        ServerPluginManager                     serverPluginManager     = ServerPluginManager.getInstance();
        // Waits on the plugin manager's init state before the user search runs.
        serverPluginManager.waitOnInitState(60);

        // The returned set is added to below, so connected users are included whatever their
        // settings.
        Set<GUID>       filteredUserIdentifier = UserManager.getInstance().getSearchEngine().simpleSearch(command);

        // Every user with an open web socket is a candidate, even without a matching setting.
        filteredUserIdentifier.addAll(WebSocketEventHandler.getInstance().getAllConnectedUserIDs());
        return filteredUserIdentifier;

    }

    /**
     * Calculates the users that should receive the notification of this generator. They will get the notification
     * passed to them with {@link NotificationDispatcher#dispatchNotification(GUID, Notification, boolean)}
     * 
     * @param receiverToNotify the users filtered by the grouping key
     * @return receivers
     */
    public abstract @Nullable Set<GUID> getTargetUserIds(@Nonnull Set<GUID> receiverToNotify);

}
