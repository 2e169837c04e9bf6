package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.annotations.JsonData;

/**
 * The description of a session for the client
 */
@JsonData
public class StayLoggedInSessionDescription
{

    /**
     * Null for temporary sessions, which are based only on an HTTP session.
     */
    private String hashToken;

    /**
     * The cookie id for stay logged in sessions, or the HTTP session id for temporary ones.
     */
    private String clientID;

    private String provider;

    private String os;

    private String browser;

    /**
     * Milliseconds since the epoch.
     */
    private long lastUse;

    /**
     * Stable ids for OS and browser. The display names may change while these ids stay the same.
     */
    private String osID;

    private String browserID;

    private boolean current;

    /**
     * True if the session was pinged in the last 3 minutes.
     */
    private boolean active;
    
    private boolean temporary;

    /**
     * Used only for JSON deserialization.
     */
    private StayLoggedInSessionDescription()
    {
        // for deserialization
    }

    /**
     * Creates a new instance
     *
     * @param hashToken  the token, which is used to verify that a session is for this user (or <code>null</code> for temporary sessions)
     * @param clientID   the client id (either cookie id in case of stay logged in, or http session id)
     * @param provider   the login provider
     * @param os         the os
     * @param osID       the os id (change name, but not id during lifetime of the plugin/server)
     * @param browser    the browser
     * @param browserID  the browser id (change name, but not id during lifetime of the plugin/server)
     * @param lastUse    the time, the session was used the last time in milliseconds
     * @param current    True if the session belongs to the current http session
     * @param active     True if the session was active (pinged) in the last 3 minutes
     * @param temporary  True if the session is only temporary based on session id (which may result in different behavior in the UI)
     */
    public StayLoggedInSessionDescription( String hashToken, String clientID, String provider, String os, String osID, String browser, String browserID, long lastUse, boolean current, boolean active, boolean temporary )
    {
        super();
        this.hashToken = hashToken;
        this.clientID = clientID;
        this.provider = provider;
        this.os = os;
        this.osID = osID;
        this.browser = browser;
        this.browserID = browserID;
        this.lastUse = lastUse;
        this.current = current;
        this.active = active;
        this.temporary = temporary;
    }

    /**
     * Get the client id
     *
     * @return the client
     */
    public String getClientID()
    {
        return clientID;
    }

    /**
     * Get the token
     *
     * @return the token
     */
    public String getHashToken()
    {
        return hashToken;
    }
}
