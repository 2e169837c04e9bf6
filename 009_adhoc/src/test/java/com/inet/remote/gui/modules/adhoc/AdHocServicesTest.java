package com.inet.remote.gui.modules.adhoc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The preview, preview snapshot and prompt services of the ad-hoc module in a servlet container.
 */
public class AdHocServicesTest
{
    private static final byte[]      CSV = "Region;Amount\nNorth;12\n".getBytes( StandardCharsets.UTF_8 );

    private static EchoTestContainer container;

    @BeforeAll
    public static void start() throws Exception
    {
        container = new EchoTestContainer();
    }

    @AfterAll
    public static void stop() throws Exception
    {
        container.close();
    }

    private static String pdfText( byte[] pdf ) throws Exception
    {
        try( PDDocument doc = Loader.loadPDF( pdf ) )
        {
            return new PDFTextStripper().getText( doc );
        }
    }

    @Test
    public void previewPdf() throws Exception
    {
        EchoTestContainer.Session session = container.open();
        session.uploadData( "sales.csv", CSV );
        session.module.showPreview( "pdf" );
        HttpResponse<byte[]> response = session.get( "/adhoc?serviceId=adhoc.preview&type=pdf" );
        assertEquals( "application/pdf", response.headers().firstValue( "Content-Type" ).get() );
        assertTrue( response.headers().firstValue( "Content-Disposition" ).get().contains( "sales.pdf" ) );
        assertTrue( pdfText( response.body() ).contains( "Report: sales" ) );
    }

    @Test
    public void previewPngPage() throws Exception
    {
        EchoTestContainer.Session session = container.open();
        session.uploadData( "sales.csv", CSV );
        session.module.showPreview( "png" );
        HttpResponse<byte[]> response = session.get( "/adhoc?serviceId=adhoc.preview&type=png&page=1" );
        assertEquals( "image/png", response.headers().firstValue( "Content-Type" ).get() );
        assertEquals( 595, ImageIO.read( new ByteArrayInputStream( response.body() ) ).getWidth() );
    }

    @Test
    public void snapshotEmbedsPreview() throws Exception
    {
        EchoTestContainer.Session session = container.open();
        session.uploadData( "sales.csv", CSV );
        session.module.showPreview( "pdf" );
        String html = new String( session.get( "/adhoc?serviceId=adhoc.previewsnapshot&format=pdf" ).body(), StandardCharsets.UTF_8 );
        Matcher object = Pattern.compile( "<object data=\"([^\"]+)\" type=\"application/pdf\"" ).matcher( html );
        assertTrue( object.find(), html );
        assertTrue( pdfText( session.get( object.group( 1 ) ).body() ).contains( "Report: sales" ) );
    }

    @Test
    public void promptDialogStoresValuesAndAnswersPromptPage() throws Exception
    {
        EchoTestContainer.Session session = container.open( "Region" );
        session.uploadData( "sales.csv", CSV );
        session.module.showPreview( "pdf" );
        assertEquals( 0, session.get( "/adhoc?serviceId=adhoc.preview&type=pdf" ).body().length );
        String page = new String( session.get( "/adhoc?serviceId=adhoc.promptdialog" ).body(), StandardCharsets.UTF_8 );
        assertTrue( page.contains( "Region" ) && page.contains( "name=\"prompt0\" value=\"\"" ), page );

        // the page's form posts to the prompt service; the preview fetched again without a click ends with the PDF
        Matcher action = Pattern.compile( "<form method=\"post\" action=\"http://[^/]+(/adhoc\\?serviceId=adhoc.promptdialog)\">" ).matcher( page );
        assertTrue( action.find(), page );
        session.post( action.group( 1 ), "prompt0=North" );
        assertTrue( pdfText( session.get( "/adhoc?serviceId=adhoc.preview&type=pdf" ).body() ).contains( "Report: sales" ) );

        // the values are used up: the next preview prompts again, with the last values
        session.module.showPreview( "pdf" );
        assertEquals( 0, session.get( "/adhoc?serviceId=adhoc.preview&type=pdf" ).body().length );
        page = new String( session.get( "/adhoc?serviceId=adhoc.promptdialog" ).body(), StandardCharsets.UTF_8 );
        assertTrue( page.contains( "name=\"prompt0\" value=\"North\"" ), page );
    }
}
