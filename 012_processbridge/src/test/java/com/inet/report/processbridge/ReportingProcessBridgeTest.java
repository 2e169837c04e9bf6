/*
 * Checks the reporting API over the console process bridge end to end. The test starts a second
 * JVM with the same class path that runs Main; it writes one JSON-RPC request per line to the
 * child's stdin and reads exactly one answer line from its stdout. The calls cover a synchronous
 * export, an unknown method, and an asynchronous start followed by a fetch of the id that start
 * returned.
 */
package com.inet.report.processbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.process.ConsoleProcessBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The reporting api over the console process bridge: JSON-RPC calls on stdin are answered on stdout.
 */
public class ReportingProcessBridgeTest {

    /**
     * Each test run gets its own folder for plugins, application data, preferences and the child's
     * error output.
     */
    @TempDir
    Path tmp;

    /**
     * Starts the console process bridge with the plugins of the class path.
     */
    public static class Main {

        /**
         * @param args the arguments of the console process bridge
         * @throws Exception if the start fails
         */
        public static void main(String[] args) throws Exception {
            // as in the bridge's own start, nothing but the answers goes to stdout
            PrintStream stdout = System.out;
            // Anything that the plugin registration prints would otherwise land on stdout between
            // the JSON answers and break the line-by-line reading in call.
            System.setOut(System.err);
            ServerPluginManager spm = ServerPluginManager.getInstance();
            spm.setPluginDir(System.getProperty("plugins"));
            spm.addExtractedPlugin("com.inet.processbridge.ProcessBridgeServerPlugin");
            spm.addExtractedPlugin("com.inet.report.ReportingServerPlugin");
            spm.addExtractedPlugin(ReportingProcessBridgeServerPlugin.class.getName());
            // The real stdout is restored before the bridge starts, since the bridge writes its
            // answers there.
            System.setOut(stdout);
            ConsoleProcessBridge.main(args);
        }
    }

    @Test
    public void reportingApiOverBridge() throws Exception {
        Files.createDirectories(tmp.resolve("plugins"));
        // The child gets its own application data, preferences and plugin folder through system
        // properties; its stderr goes to a file, so a full pipe can never block it.
        Process process = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java", "-cp",
                System.getProperty("java.class.path"), "-DAppDataPath=" + tmp.resolve("data"), "-Djava.util.prefs.userRoot=" + tmp.resolve("prefs"),
                "-Dplugins=" + tmp.resolve("plugins"), Main.class.getName(), "mode", "processbridge,processbridge.reporting")
                .redirectError(tmp.resolve("stderr.txt").toFile()).start();
        try (OutputStream in = process.getOutputStream();
                BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            // Empty properties and the format "pdf"; the result is a Base64 string that must
            // decode into a PDF with one page.
            Map<?, ?> answer = call(in, out, "{\"jsonrpc\":\"2.0\",\"method\":\"ApiHelper.export\",\"params\":[\"sales.rpt\",{},\"pdf\"],\"id\":1}");
            assertEquals(1, pageCount((String) answer.get("result")));

            answer = call(in, out, "{\"jsonrpc\":\"2.0\",\"method\":\"ApiHelper.unknown\",\"params\":[],\"id\":2}");
            assertEquals(-32601, ((Map<?, ?>) answer.get("error")).get("code"));
            // The error answer for the unknown method must still carry the request's id, 2.
            assertEquals(2, answer.get("id"));

            answer = call(in, out, "{\"jsonrpc\":\"2.0\",\"method\":\"AsynchronyApiHelper.start\",\"params\":[\"sales.rpt\",{},\"pdf\"],\"id\":3}");
            // fetch waits on the child's side until the export is done, so no isDone polling is
            // needed before it.
            answer = call(in, out, "{\"jsonrpc\":\"2.0\",\"method\":\"AsynchronyApiHelper.fetch\",\"params\":[\"" + answer.get("result") + "\"],\"id\":4}");
            assertEquals(1, pageCount((String) answer.get("result")));
        } finally {
            // The child is stopped even when an assertion fails, so no JVM outlives the test.
            process.destroy();
        }
    }

    private static Map<?, ?> call(OutputStream in, BufferedReader out, String request) throws Exception {
        // The newline ends the request for the bridge's line reader, and flush pushes it through
        // the pipe; without the flush, readLine below could wait forever.
        in.write((request + "\n").getBytes(StandardCharsets.UTF_8));
        in.flush();
        // readLine blocks until the child writes the full answer line, which is parsed into a map
        // with keys such as result, error and id.
        return new Json().fromJson(out.readLine(), HashMap.class);
    }

    private static int pageCount(String base64) throws Exception {
        // The Base64 text is decoded into the PDF bytes, and PDFBox counts the pages; the document
        // is closed by the try block.
        try (PDDocument doc = Loader.loadPDF(Base64.getDecoder().decode(base64))) {
            return doc.getNumberOfPages();
        }
    }
}
