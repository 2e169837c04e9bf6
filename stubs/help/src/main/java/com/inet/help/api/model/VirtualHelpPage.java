/*
 * Stand-in for the help host (plugin "help"), which is not part of this tree: a help page that a plugin makes at run
 * time instead of shipping it in a help set.
 */
package com.inet.help.api.model;

import com.inet.plugin.NamedExtension;
import com.inet.plugin.help.HelpPage;

import java.net.URL;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A help page made at run time. Plugins register one instance as extension; it answers for the keys of its pages and
 * creates the page for a key.
 */
public abstract class VirtualHelpPage extends HelpPage implements NamedExtension
{
    /**
     * Returns the key of the page that a URL of the help shows.
     *
     * @param key the key or path of the URL
     * @param locale the locale
     * @return the page key, or null if the URL is not one of this page
     */
    public abstract String getPageKeyForUrl( String key, Locale locale );

    /**
     * Tells whether a key belongs to the pages of this instance.
     *
     * @param key the page key
     * @param locale the locale
     * @return true if {@link #getSpecificHelpPage(String, Locale)} makes the page for this key
     */
    public abstract boolean isKeyFromPage( @Nonnull String key, Locale locale );

    /**
     * Returns the content of a page.
     *
     * @param resourceName the page key
     * @return the URL of the HTML content, or null if the page has none of its own
     */
    public abstract URL getResourceForName( String resourceName );

    /**
     * Creates the page for a key.
     *
     * @param key the page key
     * @param locale the locale of the page
     * @return the page
     */
    public abstract VirtualHelpPage getSpecificHelpPage( @Nonnull String key, Locale locale );

    /**
     * Tells whether the page is a root of the table of contents.
     *
     * @return true to list it at the top level
     */
    public abstract boolean addRootPageToRoots();
}
