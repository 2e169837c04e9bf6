/*
 * Loads a PDF from bytes with PDFBox and renders single pages to images. open must run first,
 * because getPageCount and getPage use the document and renderer that it sets, and close releases
 * the loaded document. Each call to open replaces both fields.
 */
package com.inet.report.encode.pdf;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Decodes the pages of a PDF document into images, so that a report can show an embedded PDF document page by page.
 * Images inside the PDF in JBIG2 are read by the JBIG2 plugin of ImageIO.
 */
public class PDFDecoder implements Closeable
{

    private PDDocument document;

    private PDFRenderer renderer;

    /**
     * Reads a PDF document.
     *
     * @param data the PDF document
     * @throws IOException if it is no readable PDF document
     */
    public void open(byte[] data) throws IOException
    {
        // If loading throws, both fields keep their former values.
        document = Loader.loadPDF(data);
        // The renderer is bound to this document, so it must be created anew each time the
        // document changes.
        renderer = new PDFRenderer(document);
    }

    /**
     * Returns the count of pages of the document.
     *
     * @return the page count
     */
    public int getPageCount()
    {
        return document.getNumberOfPages();
    }

    /**
     * Renders a page into an image.
     *
     * @param pageIndex the index of the page, starting at 0
     * @param dpi the resolution, 72 gives one pixel per point
     * @return the image of the page
     * @throws IOException if the page can not be rendered
     */
    public BufferedImage getPage(int pageIndex, float dpi) throws IOException
    {
        // The pixel size is the page size in points times dpi / 72: a 200 by 300 point page at 72
        // dpi gives 200 by 300 pixels, and at 144 dpi 400 by 600.
        return renderer.renderImageWithDPI(pageIndex, dpi);
    }

    @Override
    public void close() throws IOException
    {
        // The guard lets close run when open was never called or failed on its first call.
        if (document != null)
        {
            document.close();
        }
    }
}
