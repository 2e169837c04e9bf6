/*
 * Registers a sample server plugin, which depends on the reporting plugin, that adds a JavaScript
 * extension to the HTML viewer; all its work happens at extension registration, while init, reset
 * and restart do nothing.
 */
package com.inet.htmlviewer.printpdf;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.renderer.html.viewer.HTMLViewerScriptResource;

/**
 * Plugin to implement the print addOn. This implements the {@link ServerPlugin}.
 */
@PluginInfo( id = "htmlviewer.printpdf", dependencies = {
    "reporting"}, group = "samples", version = "24.4.239", icon = "com/inet/htmlviewer/printpdf/htmlviewer_pdf_48.png" )
public class HTMLViewerPrintViaPDFPlugin implements ServerPlugin
{
  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( ServerPluginManager spm )
  {
    // Class.getResource resolves extension.js relative to this class's package, so the script must
    // be packaged beside this class.
    spm.register( HTMLViewerScriptResource.class,
                  HTMLViewerScriptResource.fileDescription( getClass().getResource( "extension.js" ) ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init( ServerPluginManager spm )
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void reset()
  {

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {

  }
}
