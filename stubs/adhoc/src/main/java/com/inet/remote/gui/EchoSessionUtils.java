/*
 * Stand-in for the Echo2 helpers of the web GUI host (plugin "remotegui"), which is not part of this tree.
 */
package com.inet.remote.gui;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.webcontainer.ContainerContext;

/**
 * Helpers for the session of an Echo2 application.
 */
public class EchoSessionUtils
{
    /**
     * Returns the HTTP session in which an Echo2 application runs.
     *
     * @param app the application
     * @return the session, null if the application runs in no web container
     */
    public static HttpSession getEchoSession( ApplicationInstance app )
    {
        ContainerContext context = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        return context == null ? null : context.getSession();
    }
}
