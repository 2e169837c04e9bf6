/*
 * Runs requests through a filter chain that is built on demand. UploadLimitFilter comes first,
 * followed by the filters from DynamicExtensionManager and then the classes named under
 * ConfigKey.SERVLET_FILTER, and the chain ends in the wrapped base chain. The chain is built on
 * the first doFilter. It is rebuilt after the configured class names change or plugin filters are
 * registered, because both events clear the initialized flag. The instance lock guards building,
 * destroying and reading the head and chain.
 */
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
 * This filter chain loads filters dynamically from plugins and from configuration.
 */
public class DynamicFilterChain {
    /**
     * The base chain every request reaches after the last dynamic filter.
     */
    private final FilterChain chain;

    /**
     * When false, the next doFilter rebuilds the chain. It is cleared by destroy, by a change to
     * the configured class names and by the plugin listener.
     */
    private boolean initialized;

    /**
     * The filters set up by the last build, in chain order, kept so the next build or destroy can
     * call destroy on them.
     */
    private List<Filter> filters;

    /**
     * After a build this is always an UploadLimitFilter. doFilter calls it directly, passing
     * currentChain.
     */
    private Filter headFilter;

    private FilterChain currentChain;

    /**
     * Shared by all instances: no init parameters, an empty filter name and a null servlet
     * context.
     */
    private final static EmptyFilterConfig filterConfig = new EmptyFilterConfig();

    private final ConfigValue<String> filterClassNames = new ConfigValue<String>(ConfigKey.SERVLET_FILTER) {

        @Override
        protected void setValue(@Nullable String strValue) throws IllegalArgumentException {
            super.setValue(strValue);
            // Resetting the flag makes the next request rebuild the chain with the new class
            // names.
            initialized = false;
        }
    };

    /**
     * Create a new filter chain based on an existing filter chain.
     *
     * @param chain base filter chain to use.
     */
    public DynamicFilterChain(FilterChain chain) {
        this.chain = chain;
        DynamicExtensionManager.getInstance().registerListener(Filter.class, newFilters -> {
            // Rebuilds at once only if a chain already exists. Before the first request, the build
            // waits for doFilter.
            if (initialized) {
                initialized = false;
                initFilters();
            }
        });
    }

    /**
     * Call the next filter.
     *
     * @param request the request
     * @param response the response
     * @throws IOException on io error
     * @throws ServletException on servlet errors
     */
    public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
        Filter head;
        FilterChain next;
        // Checked and read under the lock, so a request never sees a chain that is being rebuilt
        // and concurrent first requests build only once.
        synchronized (this) {
            if (!initialized) {
                initFilters();
            }
            head = headFilter;
            next = currentChain;
        }
        // Runs outside the lock so a long request does not block a rebuild. The request keeps the
        // head and chain it read, even if a rebuild replaces them meanwhile.
        head.doFilter(request, response, next);
    }

    /**
     * Destroy all filters from this chain.
     */
    public synchronized void destroy() {
        // filters is null before the first build, so destroy is then a no-op apart from clearing
        // the flag.
        if (filters != null) {
            for (int i = 0; i < filters.size(); i++) {
                filters.get(i).destroy();
            }
        }
        filters = null;
        initialized = false;
    }

    private synchronized void initFilters() {
        if (initialized) {
            return;
        }
        // Destroys the previous filters before the new ones are created. This also clears the
        // flag.
        destroy();

        List<Filter> addFilters = DynamicExtensionManager.getInstance().get(Filter.class);

        try {
            this.headFilter = new UploadLimitFilter();
            this.currentChain = chain;
            // The head sits at index 0, which the linking loop below deliberately stops before.
            addFilters.add(0, headFilter);

            String filterClassNamesValue = filterClassNames.get();
            if (filterClassNamesValue != null && !filterClassNamesValue.isEmpty()) {
                @SuppressWarnings("unchecked")
                List<Filter> cFilters = (List<Filter>)(List<?>)LoaderUtils.objectsForNames(filterClassNamesValue, Filter.class);
                addFilters.addAll(cFilters);
            }

            // Filters are initialized in chain order, before any request can reach them.
            for (int i = 0; i < addFilters.size(); i++) {
                addFilters.get(i).init(filterConfig);
            }

            // Links from the tail. For example, [head, A, B] gives currentChain = Link(A, Link(B,
            // base)). The head is not wrapped because doFilter calls it with currentChain.
            for (int i = addFilters.size() - 1; i > 0; i--) {
                Filter filter = addFilters.get(i);
                currentChain = new LinkedFilterChain(filter, currentChain);
            }
        } catch (Throwable e) {
            // A failure is logged, not thrown. If an init call throws, the linking loop never
            // runs, so the head passes requests straight to the base chain.
            LogManager.getConfigLogger().error(e);
        } finally {
            // Set even when a step fails, so a later destroy still reaches every filter that was
            // created.
            this.filters = addFilters;
        }

        // Set after a failure too, so a broken configuration is not retried on every request, only
        // after the next config or plugin change.
        initialized = true;
    }

    /**
     * Filters that read init parameters see none. Filters that call getServletContext receive
     * null.
     */
    static class EmptyFilterConfig implements FilterConfig {

        /**
         * {@inheritDoc}
         */
        @Override
        public ServletContext getServletContext() {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Enumeration<String> getInitParameterNames() {
            return Collections.emptyEnumeration();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getInitParameter(String arg0) {
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String getFilterName() {
            return "";
        }

    };

    /**
     * Filter chain implementation with next chain to call.
     */
    static class LinkedFilterChain implements FilterChain {

        private final Filter filter;

        private final FilterChain next;

        /**
         * One node of the chain. Its doFilter hands the request to its filter together with the
         * next node.
         */
        LinkedFilterChain(Filter filter, FilterChain next) {
            this.filter = filter;
            this.next = next;
        }

        @Override
        public void doFilter(ServletRequest request, ServletResponse response) throws IOException, ServletException {
            filter.doFilter(request, response, next);
        }

    }
}
