/*
 * Serializes answers with the Json library and writes them as UTF-8 with a JSON content type; the
 * pretty form reformats the compact text character by character rather than serializing again.
 */
package com.inet.plugin.webapi.api;

import com.inet.lib.json.Json;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Writes the answers of the Web API.
 */
public class ResponseWriter
{
    /**
     * Not instantiable.
     */
    private ResponseWriter()
    {
    }

    /**
     * Writes an object as JSON to the response.
     *
     * @param response the response
     * @param object the object to write
     * @throws IOException if writing fails
     */
    public static void json( @Nonnull HttpServletResponse response, @Nonnull Object object ) throws IOException
    {
        json( response, object, false );
    }

    /**
     * Writes an object as JSON to the response.
     *
     * @param response the response
     * @param object the object to write
     * @param pretty true to write one member or element a line, indented by its depth
     * @throws IOException if writing fails
     */
    public static void json( @Nonnull HttpServletResponse response, @Nonnull Object object, boolean pretty ) throws IOException
    {
        String json = new Json().toJson( object );
        // Set before the stream is taken, so the header is in place before any body bytes go out.
        response.setContentType( "application/json; charset=utf-8" );
        OutputStream out = response.getOutputStream();
        out.write( (pretty ? indent( json ) : json).getBytes( StandardCharsets.UTF_8 ) );
        // Flushed but not closed; closing the stream is left to the servlet container.
        out.flush();
    }

    /**
     * Puts each member and element of compact JSON on a line of its own, indented by its depth.
     *
     * @param json compact JSON
     * @return the indented JSON
     */
    private static String indent( String json )
    {
        StringBuilder result = new StringBuilder();
        int depth = 0;
        // Inside strings the structural characters are copied unchanged.
        boolean inString = false;
        for( int i = 0; i < json.length(); i++ )
        {
            char c = json.charAt( i );
            if( inString )
            {
                result.append( c );
                if( c == '\\' )
                {
                    // Copies the escaped character as well, so \" does not end the string and \\
                    // does not escape the following quote.
                    result.append( json.charAt( ++i ) );
                }
                else if( c == '"' )
                {
                    inString = false;
                }
                continue;
            }
            switch( c )
            {
                case '"':
                    inString = true;
                    result.append( c );
                    break;
                case '{':
                case '[':
                    // Example: {"a":[1,2]} becomes six lines: { at depth 0, then "a": [ at two
                    // spaces, 1, and 2 at four, then ] at two and } at none.
                    result.append( c ).append( '\n' ).append( "  ".repeat( ++depth ) );
                    break;
                case '}':
                case ']':
                    // Depth drops before the indent is written, so the closing bracket lines up
                    // with the line that opened it.
                    result.append( '\n' ).append( "  ".repeat( --depth ) ).append( c );
                    break;
                case ',':
                    result.append( c ).append( '\n' ).append( "  ".repeat( depth ) );
                    break;
                case ':':
                    // Adds one space after each colon outside strings.
                    result.append( ": " );
                    break;
                default:
                    result.append( c );
            }
        }
        return result.toString();
    }
}
