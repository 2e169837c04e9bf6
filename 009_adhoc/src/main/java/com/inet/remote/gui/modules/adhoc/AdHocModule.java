package com.inet.remote.gui.modules.adhoc;

import com.inet.adhoc.base.AHBaseUtils;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.adhoc.io.Request;
import com.inet.remote.gui.EchoSessionUtils;
import com.inet.remote.gui.dialogs.MessageDialog;
import com.inet.remote.gui.i18n.Msg;
import com.inet.remote.gui.modules.adhoc.components.CsvUploadDialog;
import com.inet.report.ReportException;

import javax.servlet.http.HttpSession;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.event.ActionEvent;
import nextapp.echo2.app.event.ActionListener;
import nextapp.echo2.webcontainer.ContainerContext;
import nextapp.echo2.webcontainer.command.BrowserOpenWindowCommand;
import nextapp.echo2.webrender.ServiceRegistry;
import nextapp.echo2.webrender.WebRenderServlet;

/**
 * The ad-hoc module of an Echo2 application. It opens the ad-hoc wizard in the session of the application, shows the
 * CSV upload and the preview, and sends the requests of its dialogs to the ad-hoc engine.
 */
public class AdHocModule
{
    static
    {
        ServiceRegistry services = WebRenderServlet.getServiceRegistry();
        services.add( AdHocPreviewService.instance );
        services.add( PreviewSnapshotService.instance );
        services.add( PromptDialogService.instance );
    }

    private final Msg              messages = new Msg( "com.inet.remote.gui.modules.adhoc.i18n.AdHoc", AdHocModule.class );

    private final ContainerContext context;

    private final HttpSession      session;

    /**
     * Opens the wizard in the session of the active Echo2 application.
     *
     * @param reqHandler the ad-hoc engine of the wizard
     * @param reqFactory creates the requests with which the preview gets the report
     * @param uploadLimit the largest upload in KB, zero or less for no limit
     */
    public AdHocModule( IRequestHandler reqHandler, IRequestFactory reqFactory, int uploadLimit )
    {
        ApplicationInstance app = ApplicationInstance.getActive();
        context = (ContainerContext)app.getContextProperty( ContainerContext.CONTEXT_PROPERTY_NAME );
        session = EchoSessionUtils.getEchoSession( app );
        session.setAttribute( "ahWizard", new AdHocWizard( reqHandler, reqFactory ) );
        session.setAttribute( "ahUploadLimit", Integer.valueOf( uploadLimit ) );
        session.setAttribute( "ahRemoteServiceLocation", context.getServletUri() );
    }

    /**
     * Returns the largest upload.
     *
     * @return the limit in KB, zero or less for no limit
     */
    public int getUploadLimit()
    {
        return ((Integer)session.getAttribute( "ahUploadLimit" )).intValue();
    }

    /**
     * Sends a request to the ad-hoc engine of the wizard. A failure is shown in a message dialog.
     *
     * @param request the request
     * @param listener receives the answer as the source of its event
     * @param command the action command of the event
     * @param showWait whether a wait indicator is shown; the engine answers at once, so none is shown
     */
    public void sendRequest( Request request, ActionListener listener, String command, boolean showWait )
    {
        try
        {
            AdHocWizard wizard = (AdHocWizard)session.getAttribute( "ahWizard" );
            listener.actionPerformed( new ActionEvent( wizard.getContext().getReqHandler().handleRequest( request ), command ) );
        }
        catch( ReportException e )
        {
            AHBaseUtils.logException( e );
            new MessageDialog( messages.getMsg( "error.title" ), e.getMessage(), e, 2 );
        }
    }

    /**
     * Refreshes the module after the report of the wizard has changed.
     *
     * @param page the page that changed, null for the whole wizard
     * @param reload true to drop the rendered preview and its prompt values, so that the next preview renders the
     *            changed report
     */
    public void refresh( Object page, boolean reload )
    {
        if( reload )
        {
            session.removeAttribute( "ahRenderData" );
            session.removeAttribute( "ahPromptsCurrent" );
        }
    }

    /**
     * Shows the dialog that uploads CSV data as the data of the report.
     */
    public void showCsvUpload()
    {
        ApplicationInstance.getActive().getDefaultWindow().getContent().add( new CsvUploadDialog( this, messages ) );
    }

    /**
     * Starts the rendering of the preview and opens it in a browser window.
     *
     * @param format the format of the preview, e.g. "pdf" or "png"
     */
    public void showPreview( String format )
    {
        AdHocPreviewService.setRenderState( session, AdHocPreviewService.RenderState.started );
        ApplicationInstance.getActive().enqueueCommand( new BrowserOpenWindowCommand( context.getServiceUri( PreviewSnapshotService.instance )
                        + "&format=" + format, "adhocpreview", null ) );
    }
}
