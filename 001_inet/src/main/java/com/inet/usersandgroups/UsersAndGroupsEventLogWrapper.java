package com.inet.usersandgroups;

import com.inet.id.GUID;

/**
 * Writes an entry to the users and groups event log. The managers hold one of these so that logging can be switched
 * off, e.g. in recovery mode.
 */
@FunctionalInterface
public interface UsersAndGroupsEventLogWrapper
{

    /**
     * Logs an event.
     *
     * @param event the kind of event
     * @param id the ID of the user or group the event is about
     * @param displayName the display name of the user or group
     * @param extraParams additional parameters of the message
     */
    void log( UsersAndGroupsEventLog event, GUID id, String displayName, Object... extraParams );
}
