/*
 * Carries a user's stay-logged-in sessions to the client and brings back the ones deleted there.
 * The server builds it from the session list; after deserialization, getDeleted returns what the
 * client removed.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

import java.util.ArrayList;
import java.util.List;

/**
 * The sessions of a user for the client, and the sessions the client has deleted.
 */
@JsonData
public class StayLoggedInSessionDefinition
{

    private ArrayList<StayLoggedInSessionDescription> sessions;

    private ArrayList<StayLoggedInSessionDescription> deleted;

    /**
     * Used for JSON deserialization.
     */
    private StayLoggedInSessionDefinition()
    {
    }

    /**
     * @param sessions the sessions of the user
     */
    public StayLoggedInSessionDefinition( List<StayLoggedInSessionDescription> sessions )
    {
        this.sessions = new ArrayList<>( sessions );
        this.deleted = new ArrayList<>();
    }

    /**
     * @return the sessions the client has deleted
     */
    public ArrayList<StayLoggedInSessionDescription> getDeleted()
    {
        // After deserialization without a deleted list the field is null. The empty list returned
        // then is not stored, so adding to it changes nothing here.
        return deleted == null ? new ArrayList<>() : deleted;
    }
}
