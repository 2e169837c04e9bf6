package com.inet.viewer.pdf.api;

import com.inet.annotations.InternalApi;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.logging.LogManager;

import java.net.URL;

/**
 * A javascript resource that is combined into the script of the PDF Viewer.
 */
@InternalApi
public class PDFViewerScriptResource extends CombinedFileDescription
{

    /** Priority for the next resource created with default priority; incremented on each use */
    private static int nextPriority = 5000;

    /**
     * The first argument is the name that FileCombiner groups by. The plugin's runtime data looks
     * up "pdfviewer.app.js", so every instance joins that script.
     */
    private PDFViewerScriptResource( CombinedFile resource, int priority )
    {
        super( "pdfviewer.app.js", priority, "pdfviewer.app.js", resource );
    }

    /**
     * This creates a new script resource with default priority and can be used by other plugins to provide custom PDF
     * Viewer functionality like bookmarks.
     *
     * @see #fileDescription(URL...)
     * @param resource The file for the PDF Viewer functionality.
     */
    public static PDFViewerScriptResource fileDescription( URL resource )
    {
        // This wraps the URL in an array. A null URL is logged and skipped by the varargs
        // overload.
        return fileDescription( new URL[] { resource } );
    }

    /**
     * This creates a new script resource with default priority and can be used by other plugins to provide custom PDF
     * Viewer functionality like bookmarks.
     *
     * @param resources The file(s) for the PDF Viewer functionality. Files are merged and loaded in the order that is defined by this
     *          parameter if more than one file is given.
     */
    public static PDFViewerScriptResource fileDescription( URL... resources )
    {
        // Each call takes the current counter and then increments it. The first default resource
        // gets 5000, the next 5001. So default resources get distinct, rising priorities in
        // creation order.
        return fileDescription( nextPriority++, resources );
    }

    /**
     * This creates a new script resource with custom priority and can be used by other plugins to provide custom PDF
     * Viewer functionality like bookmarks.
     *
     * @param priority A priority for the script.
     * @param resources The file(s) for the PDF Viewer functionality. Files are merged and loaded in the order that is defined by this
     *          parameter if more than one file is given.
     */
    public static PDFViewerScriptResource fileDescription( int priority, URL... resources )
    {
        CombinedFile cf = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        // Null entries are logged and skipped. If every entry is null, the resource still exists
        // but has no files.
        for( URL resourceLocation : resources )
        {
            if( resourceLocation == null )
            {
                LogManager.getApplicationLogger().error( "Can not load PDF Viewer Javascript resource:" + resourceLocation );
            }
            else
            {
                cf.add( resourceLocation );
            }
        }
        return new PDFViewerScriptResource( cf, priority );
    }
}
