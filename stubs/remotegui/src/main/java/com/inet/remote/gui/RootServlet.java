/*
 * Stand-in for the start page of the web GUI host (plugin "remotegui"), which is not part of this tree.
 */
package com.inet.remote.gui;

import com.inet.http.PluginServlet;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

/**
 * Answers the root of the server, e.g. the address that the Recovery Manager prints, with the page of the remote GUI.
 */
public class RootServlet implements PluginServlet
{

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        response.sendRedirect( request.getContextPath() + "/remotegui/" );
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/";
    }
}
