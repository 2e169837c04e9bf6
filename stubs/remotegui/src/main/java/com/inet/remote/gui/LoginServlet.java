/*
 * Stand-in for the login page of the web GUI host (plugin "remotegui"), which is not part of this tree.
 */
package com.inet.remote.gui;

import com.inet.authentication.AuthenticationDescription;
import com.inet.authentication.base.LoginManager;
import com.inet.http.PluginServlet;
import com.inet.lib.util.StringFunctions;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Serves the login page at "/login/", to which the login manager forwards a browser request that needs a login. The
 * page lists the login options of the request by their display names; choosing one sets the cookie of the chosen
 * option that the login manager reads and loads the requested page again, so that the login of that option follows.
 */
public class LoginServlet implements PluginServlet
{

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        String path = request.getContextPath();
        StringBuilder page = new StringBuilder( "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Login</title>\n<script>\n" );
        page.append( "function login( name ) {\n  document.cookie = 'AUTHENTICATION_DESCRIPTION_COOKIE" ).append( request.getLocalPort() );
        page.append( "=' + name + '; path=" ).append( path.isEmpty() ? "/" : path ).append( "';\n  location.reload();\n}\n</script></head>\n<body><ul>\n" );
        for( AuthenticationDescription description : LoginManager.getAuthenticationDescriptions( request ) )
        {
            page.append( "<li><button onclick=\"login( this.value )\" value=\"" ).append( StringFunctions.encodeHTML( description.getName(), false ) );
            page.append( "\">" ).append( StringFunctions.encodeHTML( description.getDisplayName(), false ) ).append( "</button></li>\n" );
        }
        page.append( "</ul></body></html>\n" );
        response.setContentType( "text/html; charset=utf-8" );
        response.getOutputStream().write( page.toString().getBytes( StandardCharsets.UTF_8 ) );
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/login";
    }
}
