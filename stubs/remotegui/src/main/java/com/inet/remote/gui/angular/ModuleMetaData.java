/*
 * Stand-in for the page description of an application of the web GUI host (plugin "remotegui"), which is not part of
 * this tree.
 */
package com.inet.remote.gui.angular;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * What the page of an application is made of: its template and its scripts.
 */
public class ModuleMetaData
{
    @Nonnull
    final URL          template;

    @Nonnull
    final List<String> jsPaths = new ArrayList<>();

    boolean            html5ModeURLS;

    /**
     * Creates the description.
     *
     * @param path the path of the application, e.g. "/pdfviewer"; the page is served there by its servlet
     * @param template the HTML template of the page
     */
    public ModuleMetaData( @Nonnull String path, @Nonnull URL template )
    {
        this.template = template;
    }

    /**
     * Sets whether the application uses plain URLs below its path (HTML5 mode); the relative URLs of the page then
     * start at the root of the web application.
     *
     * @param html5ModeURLS true for HTML5 mode
     */
    public void setHtml5ModeURLS( boolean html5ModeURLS )
    {
        this.html5ModeURLS = html5ModeURLS;
    }

    /**
     * Adds a script to the page, a combined file of the web GUI; names ending with ".mjs" are loaded as modules.
     *
     * @param name the name of the combined file, e.g. "pdfviewer.app.js"
     */
    public void addJsPath( @Nonnull String name )
    {
        jsPaths.add( name );
    }
}
