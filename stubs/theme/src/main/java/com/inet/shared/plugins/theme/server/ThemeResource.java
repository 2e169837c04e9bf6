/*
 * Stand-in for the theme resource of the theme host (plugin "theme"), which is not part of this tree.
 */
package com.inet.shared.plugins.theme.server;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A LESS resource that a plugin adds to the theme of an application.
 */
public class ThemeResource
{
    @Nonnull
    private final String appKey;

    @Nullable
    private final URL    url;

    /**
     * Creates a theme resource.
     *
     * @param priority the order of the resources of one application, lower values come first; no theme is built here,
     *            so it is not kept
     * @param appKey the application key, e.g. "remotegui"
     * @param url the LESS resource
     */
    public ThemeResource( int priority, @Nonnull String appKey, @Nullable URL url )
    {
        this.appKey = appKey;
        this.url = url;
    }

    /**
     * Returns the key of the application whose theme this resource extends.
     *
     * @return the application key
     */
    @Nonnull
    public String getAppKey()
    {
        return appKey;
    }

    /**
     * Returns the LESS resource.
     *
     * @return the URL of the resource
     */
    @Nullable
    public URL getURL()
    {
        return url;
    }
}
