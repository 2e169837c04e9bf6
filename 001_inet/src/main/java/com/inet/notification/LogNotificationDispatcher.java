/*
 * Notification dispatcher that turns each notification into one line on the Notification logger,
 * at error level when critical and at status level otherwise. It is always available and active
 * for web notifications.
 */
package com.inet.notification;

import com.inet.id.GUID;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Writes each notification to the log "Notification". Active for all users by default, like the web notifications.
 */
public class LogNotificationDispatcher implements NotificationDispatcher
{

    private static final Logger LOGGER = LogManager.getLogger( "Notification" );

    @Override
    @Nonnull
    public String getExtensionName()
    {
        // Identifier of this dispatcher as an extension, distinct from the display name Log.
        return "notificationdispatcher.log";
    }

    @Override
    public String getDisplayName()
    {
        return "Log";
    }

    @Override
    public void dispatchNotification( GUID userId, Notification notification, boolean isGenerated )
    {
        // Example: title Backup and message done give the line to, then the user id, then :
        // Backup: done. isGenerated has no effect here.
        String line = "to " + userId + ": " + notification.getTitle() + ": " + notification.getMessage();
        if( notification.isCritical() )
        {
            LOGGER.error( line );
        }
        else
        {
            LOGGER.status( line );
        }
    }

    @Override
    public boolean isForWebNotifications()
    {
        return true;
    }

    @Override
    public boolean isAvailable()
    {
        return true;
    }
}
