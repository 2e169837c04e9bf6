/*
 * Stand-in for the client answer of a renderer of the reporting host (plugin "reporting"), which is not part of this
 * tree.
 */
package com.inet.report.renderer.api;

import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.cache.ReportCacheKey;
import com.inet.report.util.SupplierWithException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.OutputStream;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Answers a report request of a client in place of the plain document.
 */
public interface ToClientCmd
{
    /**
     * Answers the request.
     *
     * @param cache the cache of the rendered reports
     * @param req the request
     * @param resp the response
     * @param out the output of the response
     * @param reportCacheKeySupplier gives the key of the report in the cache
     * @param props the report properties
     * @param jsonPrompts the prompt values as JSON or null
     * @param checker the check of the report properties or null
     * @throws Exception if the answer fails
     */
    void handle( @Nonnull Cache cache, @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp, @Nonnull OutputStream out,
                 @Nonnull SupplierWithException<ReportCacheKey> reportCacheKeySupplier, @Nonnull Properties props, @Nullable String jsonPrompts,
                 @Nullable PropertiesChecker checker ) throws Exception;
}
