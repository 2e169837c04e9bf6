/*
 * Registers the browser assets of a PDF viewer under the "remotegui" group and chooses which
 * servlet serves the viewer page. registerExtension bundles the PDF.js library, its worker, its
 * viewer component and the viewer's own scripts into named combined files. The app bundle also
 * takes in, each time its data is read, the PDFViewerScriptResource files that other plugins
 * registered. Styles become theme resources when the theme plugin is loaded, and are always
 * registered as defaulttheme.css. With reporting loaded, one report servlet is shared between a
 * renderer factory and the servlet registry; without it the plain PDFViewerServlet is registered,
 * and init, restart and reset do nothing.
 */
package com.inet.viewer.pdf;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.http.PluginServlet;
import com.inet.logging.LogManager;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.report.renderer.api.RendererFactory;
import com.inet.shared.plugins.theme.server.ThemeResource;
import com.inet.viewer.pdf.api.PDFViewerScriptResource;
import com.inet.viewer.pdf.renderer.PDFViewerReportServlet;
import com.inet.viewer.pdf.renderer.PDFViewerRendererFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Plugin providing the PDF Viewer based on PDF.js.
 */
@PluginInfo( id = "pdfviewer", version = "24.4.239", icon = "", group = "system;reporting", dependencies = "remotegui;theme", optionalDependencies = "reporting;help", packages = "com.inet.viewer.pdf.api", initAfter = "", internal = "pdfjs-dist.jar", external = "", flags = "" )
public class PDFViewerServerPlugin implements ServerPlugin
{

    /**
     * structure messages.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.viewer.pdf.structure.i18n.ConfigStructure", PDFViewerServerPlugin.class );

    /**
     * client messages.
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.viewer.pdf.client.i18n.PDFViewer", PDFViewerServerPlugin.class );

    
    @Override
    public void registerHelp( HelpProviderContainer help )
    {
        // Creates the help provider with id "javaviewer" and adds it under the "reporting" entry
        // of the help container.
        HelpProviderImpl javaviewerProvider = new HelpProviderImpl( "javaviewer", 4186, new Permission[] { (Permission)null } ) {};
        help.add( javaviewerProvider, new String[] { "reporting" } );
    }

    @Override
    public void init( ServerPluginManager serverPluginManager )
    {
    }

    @Override
    public void restart()
    {

    }

    @Override
    public void reset()
    {
    }

    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        final Class<?> me = getClass();
        // Each combined file starts with no URLs, and every add appends a resource looked up
        // through this class, so the library comes before the Angular glue module in the combined
        // script.
        CombinedFile pdfjsSource = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        pdfjsSource.add( me, "/META-INF/resources/webjars/pdfjs-dist/4.2.67/build/pdf.min.mjs" );
        pdfjsSource.add( me, "/com/inet/viewer/pdf/client/pdfviewer.angular.mjs" );
        
        // The name pdfviewer.dep.mjs is the first script path that PDFViewerServlet lists for its
        // page, so this bundle loads before the viewer component and the app.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "pdfviewer.dep.mjs", pdfjsSource ) ); // NON-NLS
        
        // The worker is registered as a separate file rather than merged into the dependency
        // bundle, and PDFViewerServlet does not list it among the page's scripts.
        CombinedFile pdfjsWorker = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        pdfjsWorker.add( me, "/META-INF/resources/webjars/pdfjs-dist/4.2.67/build/pdf.worker.mjs" );
        
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "pdfviewer.worker.mjs", pdfjsWorker ) ); // NON-NLS
        
        CombinedFile pdfjsViewer = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        pdfjsViewer.add( me, "/META-INF/resources/webjars/pdfjs-dist/4.2.67/web/pdf_viewer.mjs" );
        
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "pdfviewer.viewer.mjs", pdfjsViewer ) ); // NON-NLS
        
        
        // The viewer's own scripts are merged in the order model, factory, renderer, angular,
        // followed by the client message texts and the runtime data below.
        CombinedFile viewerSource = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        viewerSource.add( me, "/com/inet/viewer/pdf/client/js/pdfviewer.model.js" );
        viewerSource.add( me, "/com/inet/viewer/pdf/client/js/pdfviewer.factory.js" );
        viewerSource.add( me, "/com/inet/viewer/pdf/client/js/pdfviewer.renderer.js" );
        viewerSource.add( me, "/com/inet/viewer/pdf/client/js/pdfviewer.angular.js" );
        viewerSource.addMessages( CLIENT_MSG );
        // getDataStream builds a new FileCombiner on every call from the PDFViewerScriptResource
        // entries registered with the manager at that moment, so scripts that other plugins
        // register after this method has run are still included.
        viewerSource.addRuntimeData( new FileCombiner.RuntimeData() {

                @Override
                public InputStream getDataStream()
                {
                    FileCombiner combiner = new FileCombiner( "pdfviewer.app.js", spm.get( PDFViewerScriptResource.class ) );
                    FileCombiner.CombinedFile combinedFile = combiner.getCombinedFile( "pdfviewer.app.js" );
                    // When no combined file exists for that name, or opening its stream fails (the
                    // error is logged), null is returned instead of throwing, so the bundle is
                    // still built from the static files.
                    if( combinedFile == null )
                    {
                        return null;
                    }
                    try
                    {
                        return combinedFile.getStream();
                    }
                    catch( IOException e )
                    {
                        LogManager.getApplicationLogger().error( e );
                        return null;
                    }
                }
            } );
        
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "pdfviewer.app.js", viewerSource ) );

        // Theme resources are registered only when the theme plugin is loaded, since ThemeResource
        // belongs to it; both use priority 100.
        if (spm.isPluginLoaded("theme"))
        {
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui",  me.getResource( "/com/inet/viewer/pdf/client/pdfviewer.angular.less" ) ) );
            spm.register( ThemeResource.class, new ThemeResource( 100, "remotegui", me.getResource( "/META-INF/resources/webjars/pdfjs-dist/4.2.67/web/pdf_viewer.css" ) ) );
        }
        // The default stylesheet is registered whether or not the theme plugin is loaded, so the
        // viewer CSS is served in both cases.
        CombinedFile themeDefault = new CombinedFile( "text/css", new URL[0] );
        themeDefault.add( me, "/com/inet/viewer/pdf/client/pdfviewer.angular.css" );
        themeDefault.add( me, "/META-INF/resources/webjars/pdfjs-dist/4.2.67/web/pdf_viewer.css" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", themeDefault ) );

        CombinedFile detail = new CombinedFile( "text/html; charset=utf-8", new URL[0] );
        // The HTML fragment is stored as pdfviewer.details.html in the same "remotegui" group and
        // with the same priority 100 as the default stylesheet.
        detail.add( me, "client/pdfviewer.details.html" );
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "pdfviewer.details.html", detail ) );

        // The reporting classes are used only inside this Executable, which the manager runs for
        // the "reporting" plugin. A single PDFViewerReportServlet goes both to the renderer
        // factory and to the servlet registry, so the factory's handle dispatches into the same
        // servlet that serves direct requests.
        spm.runIfPluginLoaded( "reporting", () -> {
            return new Executable() {
                
                @Override
                public void execute()
                {
                    PDFViewerReportServlet reportServlet = new PDFViewerReportServlet();
                    spm.register( RendererFactory.class, new PDFViewerRendererFactory(reportServlet) );
                    spm.register( PluginServlet.class, reportServlet );
                }
            };
        } );
        
        // Without reporting the standalone servlet is registered instead, so only one of the two
        // servlet variants is added.
        if (! spm.isPluginLoaded( "reporting" ))
        {
            spm.register( PluginServlet.class, new PDFViewerServlet() );
        }
    }
}
