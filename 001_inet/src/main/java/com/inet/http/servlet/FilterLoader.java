package com.inet.http.servlet;

import com.inet.classloader.LoaderUtils;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.logging.LogManager;
import com.inet.plugin.DynamicExtensionManager;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Use to load and apply the {@link Filter}s. The {@link UploadLimitFilter} is always applied first; other filters come
 * from plugins or may be configured in the {@link ConfigKey#SERVLET_FILTER} setting.
 *
 */
public class FilterLoader {

    /**
     * Final target of every rebuilt chain; each rebuild starts linking from here again.
     */
    private final FilterChain servletChain;

    private volatile boolean initialized;

    /**
     * Every filter that was built, including the upload filter, kept so destroy() can reach them.
     * Null after destroy().
     */
    private List<Filter> filters;

    private Filter rootFilter;

    private FilterChain chain;

    /**
     * One shared instance for all filters, so they get no servlet context and no init parameters.
     */
    private final static EmptyFilterConfig filterConfig = new EmptyFilterConfig();

    private final ConfigValue<String> filterConfigValue = new ConfigValue<String>(ConfigKey.SERVLET_FILTER)
    {
        @Override
        protected void setValue( @Nullable String strValue ) throws IllegalArgumentException
        {
            super.setValue( strValue );
            // A changed filter setting only marks the chain stale; the next request rebuilds it.
            initialized = false;
        }
    };

    /**
     * Create an instance with the servlet chain that will be wrapped by the {@link Filter}s.<br>
     *
     * @param chain the end point of all {@link Filter}
     */
    public FilterLoader( FilterChain chain )
    {
        this.servletChain = chain;
        DynamicExtensionManager.getInstance().registerListener( Filter.class, strings -> {
            // Rebuild now only if a chain already exists; otherwise the first request builds it.
            if( initialized )
            {
                initialized = false;
                initFilters();
            }
        } );
    }

    /**
     * Use this method in the {@link jakarta.servlet.Servlet} to apply the {@link Filter}s.<br>
     * See {@link FilterChain#doFilter(ServletRequest, ServletResponse)}.
     *
     * @param request servlet request
     * @param response servlet response
     */
    public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
    {
        // The chain is read under the lock, so a request never sees a chain that is still being built.
        // initFilters() checks the flag again under the lock, so concurrent first requests build only once.
        Filter root;
        FilterChain next;
        synchronized( this )
        {
            if( !initialized )
            {
                initFilters();
            }
            root = rootFilter;
            next = chain;
        }
        root.doFilter( request, response, next );
    }

    /**
     * Remove all {@link Filter}s
     */
    public synchronized void destroy()
    {
        if( filters != null )
        {
            for( int i = 0; i < filters.size(); i++ )
            {
                filters.get( i ).destroy();
            }
        }
        filters = null;
        initialized = false;
    }

    private synchronized void initFilters()
    {
        if( initialized )
        {
            return;
        }
        // Filters from the previous build are destroyed before new instances are created.
        destroy();
        List<Filter> list = DynamicExtensionManager.getInstance().get( Filter.class );
        try
        {
            this.rootFilter = new UploadLimitFilter();
            chain = servletChain;
            // This list is changed in place, so the extension manager must return a mutable list.
            list.add( 0, this.rootFilter );
            String filter = filterConfigValue.get();
            if( filter != null && !filter.isEmpty() )
            {
                list.addAll( LoaderUtils.objectsForNames( filter, Filter.class ) );
            }
            // All filters are initialized before any of them is linked into a chain.
            for( int i = 0; i < list.size(); i++ )
            {
                list.get( i ).init( filterConfig );
            }
            // the root filter at index 0 is called directly, all others are linked into the chain
            for( int i = list.size() - 1; i > 0; i-- )
            {
                Filter filter2 = list.get( i );
                chain = new FilterChainLink( filter2, chain );
            }
        }
        catch( Throwable t )
        {
            LogManager.getConfigLogger().error( t );
        }
        finally
        {
            // Stored even after a failure, so filters created before the error are still destroyed
            // later.
            this.filters = list;
        }
        // Set after a failure as well. A broken setting is logged once, not on every request,
        // until the setting or the plugins change.
        initialized = true;
    }

    /**
     * A chain that wrap a next {@link FilterChain}.
     */
    static class FilterChainLink implements FilterChain
    {

        private final Filter filter;

        private final FilterChain next;

        FilterChainLink( Filter filter, FilterChain next )
        {
            this.filter = filter;
            this.next = next;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void doFilter( ServletRequest request, ServletResponse response ) throws IOException, ServletException
        {
            // Each link passes its successor, so a filter that does not call the chain stops the
            // request there.
            filter.doFilter( request, response, next );
        }
    }

    /**
     * An empty {@link FilterConfig}.
     *
     */
    static class EmptyFilterConfig implements FilterConfig
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public ServletContext getServletContext()
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Enumeration<String> getInitParameterNames()
        {
            return Collections.emptyEnumeration();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getInitParameter( String arg0 )
        {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFilterName()
        {
            return "";
        }

    }
}
