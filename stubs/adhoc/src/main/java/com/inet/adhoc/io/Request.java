/*
 * Stand-in for the request of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.page.Page;

import java.util.Map;

/**
 * A request of the ad-hoc wizard to the ad-hoc engine: a command, the page it is about and preferences.
 */
public class Request
{
    private final AHCommand           command;

    private final Page                page;

    private final Map<String, Object> preferences;

    /**
     * Creates a request.
     *
     * @param command the command
     * @param page the page with the choices of the user
     * @param preferences further values by key, null for none
     */
    public Request( AHCommand command, Page page, Map<String, Object> preferences )
    {
        this.command = command;
        this.page = page;
        this.preferences = preferences;
    }

    /**
     * Returns the command.
     *
     * @return the command
     */
    public AHCommand getCommand()
    {
        return command;
    }

    /**
     * Returns the page with the choices of the user.
     *
     * @return the page
     */
    public Page getPage()
    {
        return page;
    }

    /**
     * Returns further values by key.
     *
     * @return the preferences, null for none
     */
    public Map<String, Object> getPreferences()
    {
        return preferences;
    }
}
