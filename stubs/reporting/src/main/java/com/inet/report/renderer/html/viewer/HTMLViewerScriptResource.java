/*
 * Stand-in for the script resource of the HTML viewer of the reporting host (plugin "reporting"), which is not part
 * of this tree.
 */
package com.inet.report.renderer.html.viewer;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.logging.LogManager;

import java.net.URL;

import javax.annotation.Nullable;

/**
 * A JavaScript resource that is combined into the script of the HTML viewer.
 */
public class HTMLViewerScriptResource extends CombinedFileDescription
{
    /**
     * The application key and the name of the combined script of the HTML viewer.
     */
    static final String SCRIPT_NAME = "htmlviewer.extensions.js";

    private HTMLViewerScriptResource( CombinedFile resource )
    {
        super( SCRIPT_NAME, SCRIPT_NAME, resource );
    }

    /**
     * Creates a script resource with which other plugins extend the HTML viewer.
     *
     * @param resource the script, a missing one (null) is logged and the resource stays empty
     * @return the description to register as HTMLViewerScriptResource
     */
    public static HTMLViewerScriptResource fileDescription( @Nullable URL resource )
    {
        CombinedFile file = new CombinedFile( "application/x-javascript; charset=utf-8" );
        if( resource == null )
        {
            LogManager.getApplicationLogger().error( "Can not load HTML viewer JavaScript resource: " + resource );
        }
        else
        {
            file.add( resource );
        }
        return new HTMLViewerScriptResource( file );
    }
}
