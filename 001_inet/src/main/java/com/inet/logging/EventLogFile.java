/*
 * Appends event rows to one CSV file through an output stream that is opened on the first write
 * and kept open until close. Each write first calls archivIfNeeded and writes the header only into
 * an empty file. It then builds the row with appendCell and writes it. write and close synchronize
 * on the instance, so rows from several threads do not interleave, and the next write reopens a
 * closed stream.
 */
package com.inet.logging;

import com.inet.logging.EventLog.EventData;
import com.inet.persistence.EventLogPersistence;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

/**
 * Writes the events of an event log as CSV file, one row per event with the columns time in milliseconds, user, event,
 * message, data and the additional columns. The file is archived like the log file and read with
 * {@link EventLogFileArchiver#getEvents(java.io.InputStream)}.
 */
public class EventLogFile extends EventLogFileArchiver implements EventLogPersistence
{

    @Nonnull
    private final File   file;

    /**
     * Null before the first write and after close.
     */
    private OutputStream out;

    /**
     * Create the event log file.
     *
     * @param file the CSV file
     */
    public EventLogFile( @Nonnull File file )
    {
        this.file = file;
    }

    @Override
    protected File getFile()
    {
        return file;
    }

    @Override
    public synchronized void write( @Nonnull EventData data ) throws IOException
    {
        // Called on every row, including the first, before the stream is checked.
        archivIfNeeded();
        if( out == null )
        {
            file.getParentFile().mkdirs();
            // Append mode keeps earlier rows, and the length check below decides whether a header
            // is needed.
            out = new FileOutputStream( file, true );
            if( file.length() == 0 )
            {
                writeNewFileHeader( out );
            }
        }
        UserAccount account = data.getAccount();
        StringBuilder row = new StringBuilder();
        appendCell( row, Long.toString( data.getTimeMillis() ) );
        appendCell( row, account == null ? null : account.getDisplayName() );
        appendCell( row, data.getEvent() );
        appendCell( row, data.getMessage() );
        appendCell( row, data.getData() );
        Object[] extraColumns = data.getExtraColumns();
        if( extraColumns != null )
        {
            for( Object column : extraColumns )
            {
                appendCell( row, column == null ? null : column.toString() );
            }
        }
        // Every cell ends with a comma and at least five cells are written, so the last comma
        // becomes the line end. Example: time 1000, no user, event login, message a,b and no data
        // give 1000,,login,"a,b", followed by a line break.
        row.setCharAt( row.length() - 1, '\n' );
        out.write( row.toString().getBytes( StandardCharsets.UTF_8 ) );
        out.flush();
    }

    /**
     * Append a cell and the separator. Cells with separators, quotes or line breaks are quoted.
     *
     * @param row the row
     * @param value the value of the cell, null for an empty cell
     */
    private static void appendCell( StringBuilder row, String value )
    {
        if( value != null )
        {
            // A value with a quote is wrapped in quotes and each quote is doubled, so say "hi"
            // becomes "say ""hi""".
            if( value.indexOf( ',' ) >= 0 || value.indexOf( '"' ) >= 0 || value.indexOf( '\n' ) >= 0 || value.indexOf( '\r' ) >= 0 )
            {
                row.append( '"' ).append( value.replace( "\"", "\"\"" ) ).append( '"' );
            }
            else
            {
                row.append( value );
            }
        }
        // The separator is added for null too, so a null value leaves an empty cell in its column.
        row.append( ',' );
    }

    @Override
    public synchronized void close() throws IOException
    {
        if( out != null )
        {
            out.close();
            out = null;
        }
    }
}
