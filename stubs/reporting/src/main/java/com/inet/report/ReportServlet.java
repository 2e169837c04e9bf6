/*
 * Stand-in for the report servlet of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report;

import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.cache.Cache;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.report.renderer.api.ToClientCmd;
import com.inet.report.util.EngineUtils;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;

/**
 * Serves "/report": the parameters of the request are the report properties. The {@link RendererFactory} named by
 * "init" answers the request; without "init" and "export_fmt" the default one (the first registered) does. Without a
 * renderer or its {@link ToClientCmd}, the report is rendered by the {@link Engine} in its "export_fmt" and sent.
 */
public class ReportServlet implements PluginServlet
{
    private final Cache cache = new Cache();

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
    }

    @Override
    public void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
    {
        Properties props = new Properties();
        for( Map.Entry<String, String[]> param : request.getParameterMap().entrySet() )
        {
            props.setProperty( param.getKey(), param.getValue()[0] );
        }
        String init = props.getProperty( "init" );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        RendererFactory factory = null;
        OutputStream out = response.getOutputStream();
        try
        {
            if( init != null || (props.getProperty( "export_fmt" ) == null && !spm.get( RendererFactory.class ).isEmpty()) )
            {
                factory = spm.getSingleInstanceByName( RendererFactory.class, init, init == null );
                String format = factory.getExtensionName();
                factory.decodeContentTypeAndFormat( format, props );
                ToClientCmd cmd = factory.getToClientCmd( format );
                if( cmd != null )
                {
                    cmd.handle( cache, request, response, out, () -> cache.createKey( props, null, request ), props, null, null );
                    return;
                }
            }
            byte[] document = EngineUtils.createReportGenerator( props, null, Cache.getEngineFactory(), request ).export();
            response.setContentType( props.getProperty( "content", "application/pdf" ) );
            out.write( document );
        }
        catch( Exception e )
        {
            response.setStatus( HttpServletResponse.SC_INTERNAL_SERVER_ERROR );
            response.setContentType( "text/plain; charset=utf-8" );
            out.write( factory != null ? factory.getErrorData( e, props ) : String.valueOf( e.getMessage() ).getBytes( StandardCharsets.UTF_8 ) );
        }
    }

    @Override
    public void destroy()
    {
    }

    @Override
    public String getPathSpec()
    {
        return "/report";
    }
}
