/*
 * Stand-in for the document writer of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.renderer.doc;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Writes the pages of a rendered report as a document of one format.
 */
public interface DocumentWriter
{
    /**
     * Writes the document.
     *
     * @param pages the text of each page
     * @param out the target of the document
     * @throws IOException if writing fails
     */
    void write( @Nonnull List<String> pages, @Nonnull OutputStream out ) throws IOException;
}
