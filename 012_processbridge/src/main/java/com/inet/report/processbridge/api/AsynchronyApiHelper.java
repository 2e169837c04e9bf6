/*
 * Runs report exports in the background for the process bridge. start puts a future under a new
 * random id in a static map shared by all callers; isDone and fetch look the id up again. fetch
 * waits for the result and removes the id, so the order of calls is start, then any number of
 * isDone, then one fetch. An id that was never started, or that has already been fetched, throws a
 * ReportException.
 */
package com.inet.report.processbridge.api;

import com.inet.report.ReportException;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;

/**
 * Helper methods of the asynchronous reporting api for the other process of the process bridge: an
 * export is started, polled and fetched. The bridge runs each call of this api on its own thread, so
 * waiting in {@link #fetch(String)} does not hold up other calls.
 */
public class AsynchronyApiHelper {

    /**
     * The running and finished exports by their id.
     */
    private static final Map<String, CompletableFuture<String>> EXPORTS = new ConcurrentHashMap<>();

    /**
     * Starts rendering a report.
     *
     * @param report the location of the report
     * @param properties further report properties, e.g. prompt values
     * @param format the export format, e.g. "pdf"
     * @return the id of the export
     */
    @Nonnull
    public static String start(@Nonnull String report, @Nonnull Map<String, String> properties, @Nonnull String format) {
        // A random UUID is used as the id; the id is returned at once while the export goes on.
        String id = UUID.randomUUID().toString();
        // supplyAsync with no executor runs the export on the common ForkJoinPool, so the number
        // of exports that run at the same time depends on that pool's size.
        EXPORTS.put(id, CompletableFuture.supplyAsync(() -> {
            try {
                return ApiHelper.export(report, properties, format);
            } catch (ReportException e) {
                // The lambda of supplyAsync may not throw the checked ReportException, so it is
                // wrapped in a CompletionException; the future's get hands the ReportException
                // back as the cause of its ExecutionException.
                throw new CompletionException(e);
            }
        }));
        return id;
    }

    /**
     * Checks whether an export is done.
     *
     * @param id the id of the export
     * @return true if it is done, also if it failed
     * @throws ReportException if there is no export with the id
     */
    public static boolean isDone(@Nonnull String id) throws ReportException {
        // isDone is true after success, after failure and after cancellation alike; only fetch
        // tells them apart.
        return get(id).isDone();
    }

    /**
     * Waits for an export and returns its document. The export is forgotten then.
     *
     * @param id the id of the export
     * @return the document, Base64 encoded
     * @throws ReportException if there is no export with the id or the report can not be rendered
     * @throws InterruptedException if the waiting is interrupted
     */
    @Nonnull
    public static String fetch(@Nonnull String id) throws ReportException, InterruptedException {
        CompletableFuture<String> export = get(id);
        try {
            // get blocks the calling thread until the export has ended.
            return export.get();
        } catch (ExecutionException e) {
            // A failure of the report is passed on as the same ReportException; any other failure
            // is turned into a ReportException with the cause's text.
            throw e.getCause() instanceof ReportException ? (ReportException) e.getCause() : new ReportException(e.getCause().toString());
        } finally {
            // The id is removed in every case, after success, failure or an interrupted wait, so a
            // second fetch or isDone with the same id throws "No export with the id".
            EXPORTS.remove(id);
        }
    }

    /**
     * Returns an export.
     *
     * @param id the id of the export
     * @return the export
     * @throws ReportException if there is no export with the id
     */
    @Nonnull
    private static CompletableFuture<String> get(@Nonnull String id) throws ReportException {
        CompletableFuture<String> export = EXPORTS.get(id);
        // Unknown and already fetched ids both end up here.
        if (export == null) {
            throw new ReportException("No export with the id " + id);
        }
        return export;
    }
}
