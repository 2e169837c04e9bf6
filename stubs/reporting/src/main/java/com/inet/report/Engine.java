/*
 * Stand-in for the report engine of the reporting host (plugin "reporting"), which is not part of this tree. It reads
 * no report file: the document it renders has one page that names the report.
 */
package com.inet.report;

import com.inet.report.renderer.doc.DocumentWriter;
import com.inet.report.renderer.pdf.PDFConfig;
import com.inet.report.renderer.pdf.PDFDocumentWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Renders a report, given by its properties, into a document.
 */
public class Engine
{
    @Nonnull
    private final Properties props;

    /**
     * Creates an engine.
     *
     * @param props the report properties: "report" the location of the report, "export_fmt" the format of the
     *            document ("pdf" if missing)
     */
    public Engine( @Nonnull Properties props )
    {
        this.props = props;
    }

    /**
     * Renders the report into a document of its export format.
     *
     * @return the document
     * @throws ReportException if the report is missing or the format is not supported
     */
    @Nonnull
    public byte[] export() throws ReportException
    {
        String report = props.getProperty( "report" );
        if( report == null || report.isEmpty() )
        {
            throw new ReportException( "No report given." );
        }
        String format = props.getProperty( "export_fmt", "pdf" );
        if( !"pdf".equals( format ) )
        {
            throw new ReportException( "Unsupported export format: " + format );
        }
        DocumentWriter writer = new PDFDocumentWriter( new PDFConfig() );
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            writer.write( List.of( "Report: " + report ), out );
        }
        catch( IOException e )
        {
            throw new ReportException( e.toString() );
        }
        return out.toByteArray();
    }
}
