/*
 * Starts the server plugin manager once for all tests, with the reporting plugin and the PDF
 * decoder plugin, inside a temporary folder. It then checks that the DecoderFactory instances
 * registered there include one that recognizes generated PDF bytes as a document and decodes them
 * page by page. The setup waits until the server is no longer vetoed before any test runs.
 */
package com.inet.report.encode.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.veto.VetoManager;
import com.inet.report.encode.DecoderFactory;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Path;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The PDF decoder, loaded with the stand-in "reporting" by the plugin manager from the class path.
 */
public class PDFDecoderPluginTest
{

    @BeforeAll
    static void loadPlugins(@TempDir Path dir) throws InterruptedException
    {
        // Application data and preferences go into the temporary folder, so the test writes
        // nothing into the user's own data or preferences.
        System.setProperty("AppDataPath", dir.resolve("data").toString());
        System.setProperty("java.util.prefs.userRoot", dir.resolve("prefs").toString());
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.setPluginDir(dir.toString());
        // Both plugins are added by class name before init, which is the call that loads and
        // starts them.
        spm.addExtractedPlugin("com.inet.report.ReportingServerPlugin");
        spm.addExtractedPlugin(PDFDecoderPlugin.class.getName());
        spm.init();
        // the server is ready when its vetoes, e.g. the building of the search indexes, have ended
        while (VetoManager.getInstance().isCurrentlyVetoed())
        {
            // The loop polls every 10 ms and has no timeout, so a veto that never ends makes the
            // test hang.
            Thread.sleep(10);
        }
    }

    @Test
    public void decodesPdfData() throws Exception
    {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument())
        {
            doc.addPage(new PDPage(PDRectangle.A4));
            // The second page is 200 by 300 points, so at 72 dpi its image must be exactly 200 by
            // 300 pixels.
            doc.addPage(new PDPage(new PDRectangle(200, 300)));
            doc.save(pdf);
        }
        byte[] data = pdf.toByteArray();
        // The factory is chosen by testing the bytes with matches, as the server does; orElseThrow
        // fails the test if no registered factory claims PDF data.
        DecoderFactory factory = ServerPluginManager.getInstance().get(DecoderFactory.class).stream().filter(f -> f.matches(data)).findFirst().orElseThrow();
        assertEquals(DecoderFactory.DataType.DOCUMENT, factory.getDataType());
        // The cast requires the factory to create a PDFDecoder; try-with-resources closes the
        // loaded document at the end.
        try (PDFDecoder decoder = (PDFDecoder)factory.createDecoder())
        {
            decoder.open(data);
            assertEquals(2, decoder.getPageCount());
            // Index 1 is the second page, because page indexes start at 0.
            BufferedImage page = decoder.getPage(1, 72);
            assertEquals(200, page.getWidth());
            assertEquals(300, page.getHeight());
        }
    }
}
