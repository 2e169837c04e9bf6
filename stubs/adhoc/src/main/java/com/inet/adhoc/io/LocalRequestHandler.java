/*
 * Stand-in for the ad-hoc report engine, which is not part of this tree. It parses uploaded CSV data, keeps the data
 * that the wizard takes as the data of its report, and renders that report with the Engine of the reporting host.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.model.AHCommand;
import com.inet.adhoc.base.model.CSVPropsVO;
import com.inet.adhoc.base.model.ColumnDescription;
import com.inet.adhoc.base.page.AHConstants;
import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.base.xml.XMLSerializableString;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Engine;
import com.inet.report.ReportException;
import com.inet.report.database.csvdata.CsvDelimiters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Answers the requests of one wizard and creates its render requests.
 */
public class LocalRequestHandler implements IRequestHandler, IRequestFactory
{
    /**
     * The date patterns that are tried on the values of a column.
     */
    private static final String[] DATE_PATTERNS     = { "yyyy-MM-dd", "dd.MM.yyyy", "MM/dd/yyyy", "dd/MM/yyyy" };

    private static final String   PROMPT_ON_REFRESH = "promptOnRefresh";

    private final List<String>    prompts;

    private CSVPropsVO            data;

    /**
     * Creates the engine of one wizard.
     *
     * @param prompts the names of the values that the report asks for, sent as "prompt0", "prompt1"...
     */
    public LocalRequestHandler( String... prompts )
    {
        this.prompts = Arrays.asList( prompts );
    }

    @Override
    public Request createRenderRequest( Properties properties, boolean promptOnRefresh )
    {
        Properties props = new Properties();
        props.putAll( properties );
        props.setProperty( PROMPT_ON_REFRESH, Boolean.toString( promptOnRefresh ) );
        return new Request( AHCommand.Render, new Page( PageType.Preview, props, null ), null );
    }

    @Override
    public synchronized String getReportTitle()
    {
        if( data == null || data.getName() == null )
        {
            return null;
        }
        String name = data.getName();
        int dot = name.lastIndexOf( '.' );
        return dot > 0 ? name.substring( 0, dot ) : name;
    }

    @Override
    public IResponse handleRequest( Request request ) throws ReportException
    {
        Page page = request.getPage();
        Page answer;
        if( request.getCommand() == AHCommand.DataUpload )
        {
            answer = dataUpload( (CSVPropsVO)page.getUserChoices(), request.getPreferences() );
        }
        else
        {
            answer = render( (Properties)page.getUserChoices() );
        }
        return () -> answer;
    }

    /**
     * Parses the uploaded data, parses it anew on REQUEST_REFRESH, or else takes it as the data of the report.
     *
     * @param csv the data, null if the upload was cancelled
     * @param preferences the preferences of the request
     * @return the page with the parsed data
     * @throws ReportException if the encoding is unknown
     */
    private Page dataUpload( CSVPropsVO csv, Map<String, Object> preferences ) throws ReportException
    {
        Object status = preferences == null ? null : preferences.get( AHConstants.KEY_UPLOAD_STATUS );
        boolean refresh = status instanceof XMLSerializableString
                        && AHConstants.UploadStatus.REQUEST_REFRESH.name().equals( ((XMLSerializableString)status).getValue() );
        if( csv != null && (refresh || csv.getColumns() == null) )
        {
            parse( csv, !refresh );
        }
        else if( csv != null )
        {
            synchronized( this )
            {
                data = csv;
            }
        }
        return new Page( PageType.CSVData, csv, null );
    }

    /**
     * Reads encoding, separator and columns of CSV data. The first line holds the names of the columns.
     *
     * @param csv the data
     * @param detect true to find the separator, and to read data that is no UTF-8 as cp1252; false to use both as
     *            given
     * @throws ReportException if the encoding is unknown
     */
    private static void parse( CSVPropsVO csv, boolean detect ) throws ReportException
    {
        byte[] bytes = csv.getCsvData() == null ? new byte[0] : csv.getCsvData();
        String encoding = csv.getEncoding() == null ? "UTF-8" : csv.getEncoding();
        if( detect && "UTF-8".equalsIgnoreCase( encoding ) )
        {
            try
            {
                StandardCharsets.UTF_8.newDecoder().decode( ByteBuffer.wrap( bytes ) );
            }
            catch( CharacterCodingException e )
            {
                encoding = "cp1252";
            }
        }
        String text;
        try
        {
            text = new String( bytes, Charset.forName( encoding ) );
        }
        catch( IllegalArgumentException e )
        {
            throw new ReportException( "Unknown encoding: " + encoding );
        }
        if( text.startsWith( "\uFEFF" ) )
        {
            text = text.substring( 1 );
        }
        List<String> lines = text.lines().filter( line -> !line.isBlank() ).toList();
        char separator = detect ? detectSeparator( lines.isEmpty() ? "" : lines.get( 0 ) ) : csv.getSeparator();
        List<List<String>> rows = lines.stream().map( line -> split( line, separator ) ).toList();

        List<ColumnDescription> columns = new ArrayList<>();
        List<String> header = rows.isEmpty() ? List.of() : rows.get( 0 );
        for( int i = 0; i < header.size(); i++ )
        {
            List<String> values = new ArrayList<>();
            for( List<String> row : rows.subList( 1, rows.size() ) )
            {
                if( i < row.size() && !row.get( i ).isBlank() )
                {
                    values.add( row.get( i ).trim() );
                }
            }
            String name = header.get( i ).isBlank() ? "Column" + (i + 1) : header.get( i ).trim();
            columns.add( describe( name, values ) );
        }
        csv.setEncoding( encoding );
        csv.setSeparator( separator );
        csv.setColumns( columns );
    }

    /**
     * Returns the separator that occurs most often in the line, the first one if none occurs.
     *
     * @param line the first line
     * @return the separator
     */
    private static char detectSeparator( String line )
    {
        CsvDelimiters best = CsvDelimiters.values()[0];
        long bestCount = 0;
        for( CsvDelimiters delimiter : CsvDelimiters.values() )
        {
            long count = line.chars().filter( ch -> ch == delimiter.getDelimiter() ).count();
            if( count > bestCount )
            {
                best = delimiter;
                bestCount = count;
            }
        }
        return best.getDelimiter();
    }

    /**
     * Splits a line into its values. A value in double quotes may hold the separator; two double quotes in it stand
     * for one.
     *
     * @param line the line
     * @param separator the separator
     * @return the values
     */
    private static List<String> split( String line, char separator )
    {
        List<String> values = new ArrayList<>();
        StringBuilder value = new StringBuilder();
        boolean quoted = false;
        for( int i = 0; i < line.length(); i++ )
        {
            char ch = line.charAt( i );
            if( ch == '"' )
            {
                if( quoted && i + 1 < line.length() && line.charAt( i + 1 ) == '"' )
                {
                    value.append( ch );
                    i++;
                }
                else
                {
                    quoted = !quoted;
                }
            }
            else if( ch == separator && !quoted )
            {
                values.add( value.toString() );
                value.setLength( 0 );
            }
            else
            {
                value.append( ch );
            }
        }
        values.add( value.toString() );
        return values;
    }

    /**
     * Finds the type of a column from its values: numbers, dates of one or more patterns, or else strings.
     *
     * @param name the name of the column
     * @param values the values that are not blank
     * @return the column
     */
    private static ColumnDescription describe( String name, List<String> values )
    {
        if( values.isEmpty() )
        {
            return new ColumnDescription( name, ColumnDescription.STRING, null );
        }
        if( values.stream().allMatch( LocalRequestHandler::isNumber ) )
        {
            return new ColumnDescription( name, ColumnDescription.NUMBER, null );
        }
        List<String> patterns = new ArrayList<>();
        for( String pattern : DATE_PATTERNS )
        {
            if( values.stream().allMatch( value -> isDate( value, pattern ) ) )
            {
                patterns.add( pattern );
            }
        }
        if( patterns.isEmpty() )
        {
            return new ColumnDescription( name, ColumnDescription.STRING, null );
        }
        return new ColumnDescription( name, ColumnDescription.DATE, patterns.toArray( new String[0] ) );
    }

    private static boolean isNumber( String value )
    {
        try
        {
            new BigDecimal( value );
            return true;
        }
        catch( NumberFormatException e )
        {
            return false;
        }
    }

    private static boolean isDate( String value, String pattern )
    {
        SimpleDateFormat format = new SimpleDateFormat( pattern );
        format.setLenient( false );
        ParsePosition pos = new ParsePosition( 0 );
        return format.parse( value, pos ) != null && pos.getIndex() == value.length();
    }

    /**
     * Renders the report. If it has prompts and the values are missing or asked for again, the page of the prompts
     * comes instead.
     *
     * @param properties the render properties
     * @return the page with the chunks of the document: the whole PDF, or one image per page
     * @throws ReportException if the report has no data or can not be rendered
     */
    private Page render( Properties properties ) throws ReportException
    {
        boolean promptOnRefresh = Boolean.parseBoolean( properties.getProperty( PROMPT_ON_REFRESH ) );
        // the form posts to the prompt service of the application whose address the preview hands on
        String action = properties.getProperty( "http_server_port", "" ) + '/' + properties.getProperty( "ajaxpeer", "" ) + "?serviceId=adhoc.promptdialog";
        StringBuilder form = new StringBuilder( "<form method=\"post\" action=\"" ).append( StringFunctions.encodeHTML( action, false ) ).append( "\">" );
        boolean missing = false;
        for( int i = 0; i < prompts.size(); i++ )
        {
            String value = properties.getProperty( "prompt" + i );
            missing |= value == null;
            form.append( "<label for=\"prompt" ).append( i ).append( "\">" ).append( StringFunctions.encodeHTML( prompts.get( i ), false ) )
                .append( "</label><input type=\"text\" id=\"prompt" ).append( i ).append( "\" name=\"prompt" ).append( i )
                .append( "\" value=\"" ).append( value == null ? "" : StringFunctions.encodeHTML( value, false ) ).append( "\">" );
        }
        if( !prompts.isEmpty() && (promptOnRefresh || missing) )
        {
            return new Page( PageType.Prompts, null, form.append( "<button type=\"submit\">OK</button></form>" ).toString() );
        }

        String format = properties.getProperty( "export_fmt", "pdf" );
        Properties engineProps = new Properties();
        String title = getReportTitle();
        if( title != null )
        {
            engineProps.setProperty( "report", title );
        }
        engineProps.setProperty( "export_fmt", "pdf" );
        byte[] pdf = new Engine( engineProps ).export();
        if( "pdf".equals( format ) )
        {
            return new Page( PageType.Preview, properties, List.of( pdf ) );
        }
        List<byte[]> images = new ArrayList<>();
        try( PDDocument doc = Loader.loadPDF( pdf ) )
        {
            PDFRenderer renderer = new PDFRenderer( doc );
            for( int i = 0; i < doc.getNumberOfPages(); i++ )
            {
                BufferedImage image = renderer.renderImage( i, 1, ImageType.RGB );
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if( !ImageIO.write( image, format, out ) )
                {
                    throw new ReportException( "Unsupported export format: " + format );
                }
                images.add( out.toByteArray() );
            }
        }
        catch( IOException e )
        {
            throw new ReportException( e.toString() );
        }
        return new Page( PageType.Preview, properties, images );
    }
}
