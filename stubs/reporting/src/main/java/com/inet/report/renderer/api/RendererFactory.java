/*
 * Stand-in for the renderer extension of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.renderer.api;

import com.inet.plugin.NamedExtension;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.DocumentWriter;

import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An output of reports, registered by its name, which a report request selects with its "init" property.
 */
public interface RendererFactory extends NamedExtension
{
    /**
     * Returns the name that is shown for this output.
     *
     * @return the display name
     */
    @Nonnull
    String getDisplayName();

    /**
     * Returns the content type of the answer to the client.
     *
     * @return the mime type
     */
    @Nonnull
    String getMimeType();

    /**
     * Sets the content type and the export format of a request into its report properties.
     *
     * @param fmt the requested format
     * @param props the report properties, changed here
     * @throws ReportException if the format is not supported
     */
    void decodeContentTypeAndFormat( @Nonnull String fmt, @Nonnull Properties props ) throws ReportException;

    /**
     * Returns the command that answers the client for a format.
     *
     * @param format the format
     * @return the command or null if the rendered document is sent as it is
     */
    @Nullable
    ToClientCmd getToClientCmd( @Nonnull String format );

    /**
     * Returns the writer of the document for a format.
     *
     * @param format the format
     * @return the writer or null if there is no document
     */
    @Nullable
    DocumentWriter getDocumentWriter( @Nonnull String format );

    /**
     * Returns the answer to the client if rendering fails.
     *
     * @param th the failure
     * @param props the report properties
     * @return the data to send, the message of the failure
     */
    @Nullable
    default byte[] getErrorData( Throwable th, Properties props )
    {
        return String.valueOf( th.getMessage() ).getBytes( StandardCharsets.UTF_8 );
    }
}
