package com.inet.notification;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Stores settings how to handle notifications.
 * <p>
 * <ul>
 * <li>grouping: if webnotification from the same origin should be grouped together</li>
 * <li>activeStatesMap: a map of the active states of the notification groups where every group can have specific
 * active/inactive flags for every dispatcher
 * <li>subscriptions: the list of subscriptions to webpush services for sending webnotifications
 * </ul>
 */
@JsonData
public class NotificationSettings {

    /**
     * Used by JSON deserialization; grouping then stays true unless the data sets it.
     */
    private NotificationSettings() {

    }

    public NotificationSettings(Map<String, Map<String, Boolean>> activeStatesMap, boolean grouping) {
        // A null map is allowed; getActiveStatesMap replaces it with an empty one on first read.
        this.activeStatesMap = activeStatesMap;
        this.grouping = grouping;
    }

    private Map<String, Map<String, Boolean>> activeStatesMap;

    private boolean grouping = true;

    private List<WebPushSubscription> subscriptions;

    /**
     * returns a map of the active states of the notification groups where every group can have specific active/inactive
     * flags for every dispatcher<br>
     * <br>
     *
     * @return Map with Inactive State of the notification
     */
    public Map<String, Map<String, Boolean>> getActiveStatesMap() {
        // Never returns null, so callers may add to the returned map; changes go into these
        // settings.
        if (activeStatesMap == null) {
            activeStatesMap = new HashMap<>();
        }
        return activeStatesMap;
    }

    /**
     * @return true if webnotification from the same origin should be grouped together
     */
    public boolean isGrouping() {
        return grouping;
    }

    /**
     *
     * @param grouping
     */
    public void setGrouping(boolean grouping) {
        this.grouping = grouping;
    }

    /**
     * Returns the list of subscriptions to webpush services for sending web notifications
     *
     * @return the list of subscriptions.
     */
    public @Nonnull List<WebPushSubscription> getSubscriptions() {
        // Never returns null; the list is created on first access and changes to it go into these
        // settings.
        if (subscriptions == null) {
            subscriptions = new ArrayList<>();
        }
        return subscriptions;
    }




}
