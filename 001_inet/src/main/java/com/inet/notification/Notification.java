/*
 * Holds one notification as a JSON data object. The title and message are fixed by the
 * constructor. The critical flag, target URL, generator flag, id and grouping key are set
 * afterwards through setters and keep their Java defaults, false or null, until then.
 */
package com.inet.notification;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A message to a user, delivered by the {@link NotificationDispatcher}s.
 */
@JsonData
public class Notification
{

    /**
     * Set only by the constructor and has no setter, so the title and the message stay fixed once
     * the object exists.
     */
    private String  title;

    private String  message;

    /**
     * false until setCritical is called, so a new notification is not critical.
     */
    private boolean critical;

    private String  targetUrl;

    private boolean fromGenerator;

    /**
     * null until setId is called.
     */
    private GUID    id;

    /**
     * null means the notification belongs to no NotificationGroup.
     */
    private String  groupingKey;

    /**
     * Create a notification.
     *
     * @param title the title
     * @param message the message
     */
    public Notification( String title, String message )
    {
        this.title = title;
        this.message = message;
    }

    /**
     * @return the title
     */
    public String getTitle()
    {
        return title;
    }

    /**
     * @return the message
     */
    public String getMessage()
    {
        return message;
    }

    /**
     * Mark the notification as critical, e.g. an error that needs the attention of an administrator.
     *
     * @param critical true if critical
     */
    public void setCritical( boolean critical )
    {
        this.critical = critical;
    }

    /**
     * @return true if the notification is critical
     */
    public boolean isCritical()
    {
        return critical;
    }

    /**
     * Set the page that the notification leads to.
     *
     * @param targetUrl the URL, relative to the server
     */
    public void setTargetUrl( String targetUrl )
    {
        this.targetUrl = targetUrl;
    }

    /**
     * Mark the notification as created by a {@link NotificationGenerator}.
     *
     * @param fromGenerator true if created by a generator
     */
    public void setFromGenerator( boolean fromGenerator )
    {
        this.fromGenerator = fromGenerator;
    }

    /**
     * Set the id, the id of the generator that created the notification.
     *
     * @param id the id
     */
    public void setId( GUID id )
    {
        this.id = id;
    }

    /**
     * Set the key of the {@link NotificationGroup} of the notification.
     *
     * @param groupingKey the key or null
     */
    public void setGroupingKey( String groupingKey )
    {
        this.groupingKey = groupingKey;
    }

    /**
     * @return the key of the {@link NotificationGroup} of the notification or null
     */
    public String getGroupingKey()
    {
        return groupingKey;
    }
}
