/*
 * Stand-in for the PDF writer of the reporting host (plugin "reporting"), which is not part of this tree.
 */
package com.inet.report.renderer.pdf;

import com.inet.report.renderer.doc.DocumentWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Writes the pages as PDF, one A4 page per page of the report.
 */
public class PDFDocumentWriter implements DocumentWriter
{
    /**
     * Creates the writer.
     *
     * @param config the settings of the export
     */
    public PDFDocumentWriter( @Nonnull PDFConfig config )
    {
    }

    @Override
    public void write( @Nonnull List<String> pages, @Nonnull OutputStream out ) throws IOException
    {
        try( PDDocument doc = new PDDocument() )
        {
            PDType1Font font = new PDType1Font( Standard14Fonts.FontName.HELVETICA );
            for( String text : pages )
            {
                PDPage page = new PDPage( PDRectangle.A4 );
                doc.addPage( page );
                try( PDPageContentStream content = new PDPageContentStream( doc, page ) )
                {
                    content.beginText();
                    content.setFont( font, 12 );
                    content.newLineAtOffset( 50, PDRectangle.A4.getHeight() - 60 );
                    content.showText( text );
                    content.endText();
                }
            }
            doc.save( out );
        }
    }
}
