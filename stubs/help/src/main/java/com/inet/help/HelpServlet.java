/*
 * Stand-in for the help host (plugin "help"), which is not part of this tree: the list of its help sets.
 */
package com.inet.help;

import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProvider;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Answers "/help" with the help sets of the help providers of the loaded plugins as JSON, in the order of their
 * priority: [{"helpset":"/com/.../help/name.hs","priority":4186}, ...].
 */
public class HelpServlet implements PluginServlet
{

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        List<HelpProvider> providers = ServerPluginManager.getInstance().get( HelpProvider.class );
        providers.sort( Comparator.comparingInt( HelpProvider::getPriority ) );
        List<Map<String, Object>> helpSets = new ArrayList<>();
        for( HelpProvider provider : providers )
        {
            Map<String, Object> helpSet = new LinkedHashMap<>();
            helpSet.put( "helpset", provider.getHelpSetPath() );
            helpSet.put( "priority", provider.getPriority() );
            helpSets.add( helpSet );
        }
        response.setContentType( "application/json; charset=utf-8" );
        new Json().toJson( helpSets, response.getOutputStream() );
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/help";
    }
}
