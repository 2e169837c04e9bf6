/*
 * Stand-in for the page service of the applications of the web GUI host (plugin "remotegui"), which is not part of
 * this tree.
 */
package com.inet.remote.gui.angular;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Makes the page of an application from its template.
 */
public class AngularContentService
{
    /**
     * Answers with the page of an application: its template with each placeholder "${NAME}" replaced by its value, and
     * at the start of its head the base of the relative URLs in HTML5 mode, the library of the web GUI and the scripts
     * of the application.
     *
     * @param req the request
     * @param resp the response
     * @param replacements the values of the placeholders
     * @param mmd the description of the page
     * @throws IOException if the template can not be read or the answer fails
     */
    public static void serveTemplate( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull Map<String, String> replacements,
                                      @Nonnull ModuleMetaData mmd ) throws IOException
    {
        String page;
        try( InputStream in = mmd.template.openStream() )
        {
            page = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
        for( Map.Entry<String, String> entry : replacements.entrySet() )
        {
            page = page.replace( "${" + entry.getKey() + "}", entry.getValue() );
        }
        String root = req.getContextPath() == null ? "" : req.getContextPath();
        StringBuilder head = new StringBuilder();
        if( mmd.html5ModeURLS )
        {
            head.append( "<base href=\"" ).append( root ).append( "/\">\n" );
        }
        head.append( "<script src=\"" ).append( root ).append( "/remotegui/remotegui.lib.js\"></script>\n" );
        for( String name : mmd.jsPaths )
        {
            head.append( "<script" ).append( name.endsWith( ".mjs" ) ? " type=\"module\"" : "" ).append( " src=\"" ).append( root ).append( "/remotegui/" )
                .append( name ).append( "\"></script>\n" );
        }
        page = page.replace( "<head>", "<head>\n" + head );
        resp.setContentType( "text/html; charset=utf-8" );
        resp.getOutputStream().write( page.getBytes( StandardCharsets.UTF_8 ) );
    }
}
