/*
 * Plugs a PDF decoder into the reporting server by registering a single DecoderFactory with the
 * plugin manager; the other lifecycle hooks are left empty.
 */
package com.inet.report.encode.pdf;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.encode.DecoderFactory;

@PluginInfo(id = "decoder.pdf", internal = "PDFParser.jar;jbig2.jar", dependencies = "reporting", packages = "com.inet.report.encode.pdf", group = "reporting", version = "24.4.239", icon = "com/inet/report/encode/pdf/structure/pluginpdf_48.png", flags = "designer")
public class PDFDecoderPlugin implements ServerPlugin
{

    /**
     * Nothing is prepared here, so all setup for this plugin happens in registerExtension.
     */
    @Override
    public void init(ServerPluginManager mgr)
    {
    }

    @Override
    public void registerExtension(ServerPluginManager mgr)
    {
        // The factory ties PDFDecoder to DOCUMENT data, passing "pdf" and an array holding exactly
        // one magic condition.
        mgr.register(DecoderFactory.class, new DecoderFactory(PDFDecoder.class, DecoderFactory.DataType.DOCUMENT,
                                                              "pdf", new DecoderFactory.MagicCondition[] { new DecoderFactory.MagicCondition("%25PDF") }));
    }

    /**
     * Restart and reset hold no state to clear, since the plugin keeps no fields.
     */
    @Override
    public void restart()
    {
    }

    @Override
    public void reset()
    {
    }

}
