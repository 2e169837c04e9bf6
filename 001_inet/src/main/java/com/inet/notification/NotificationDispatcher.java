package com.inet.notification;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;

/**
 * A NotificationDispatcher is responsible to notify the user about a {@link Notification}.
 * <p>
 * This extension can be used from external plugins.
 */
public interface NotificationDispatcher extends NamedExtension {

    /**
     * @return the human-readable name of the dispatcher.
     */
    String getDisplayName();

    /**
     * Dispatches a Notification to the given user.
     * 
     * @param userId target user of the notification
     * @param notification the notification to dispatch
     * @param isGenerated true if the notification is produced by a {@link NotificationGenerator}.
     */
    void dispatchNotification(GUID userId, Notification notification, boolean isGenerated);

    /**
     * Called when a generator was deactivated.
     * 
     * @param generator the deactivated generator
     */
    default void generatorDeactivated(NotificationGenerator generator) {
    }

    /**
     * @return true if this dispatcher should be used for web notifications.
     */
    default boolean isForWebNotifications() {
        // When false, NotificationManager treats this dispatcher as inactive unless the user
        // enabled it for the notification's group.
        return false;
    }

    /**
     * @return could the dispatcher be used at current moment.
     */
    default boolean isAvailable() {
        // Defaults to false, so implementations must override it to report themselves available.
        return false;
    }

}
