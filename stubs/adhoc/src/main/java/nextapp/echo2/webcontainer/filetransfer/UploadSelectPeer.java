/*
 * Stand-in for the web container part of the Echo2 file transfer library, which no served package has: the render
 * peer of UploadSelect and the service that receives the files the browser posts.
 */
package nextapp.echo2.webcontainer.filetransfer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import nextapp.echo2.app.ApplicationInstance;
import nextapp.echo2.app.Component;
import nextapp.echo2.app.Extent;
import nextapp.echo2.app.filetransfer.UploadEvent;
import nextapp.echo2.app.filetransfer.UploadSelect;
import nextapp.echo2.app.update.ServerComponentUpdate;
import nextapp.echo2.webcontainer.ComponentSynchronizePeer;
import nextapp.echo2.webcontainer.ContainerInstance;
import nextapp.echo2.webcontainer.DomUpdateSupport;
import nextapp.echo2.webcontainer.RenderContext;
import nextapp.echo2.webcontainer.propertyrender.ExtentRender;
import nextapp.echo2.webrender.Connection;
import nextapp.echo2.webrender.ContentType;
import nextapp.echo2.webrender.Service;
import nextapp.echo2.webrender.WebRenderServlet;
import nextapp.echo2.webrender.servermessage.DomUpdate;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Renders an UploadSelect as a frame with a file chooser. The frame's form posts the chosen file as the multipart part
 * "file" to the service "Echo.UploadSelect" with the element id of the component as "id"; the service hands it to the
 * component's listener and has the client synchronize.
 */
public class UploadSelectPeer implements ComponentSynchronizePeer, DomUpdateSupport, Service
{
    private static final UploadSelectPeer SERVICE = new UploadSelectPeer();

    static
    {
        WebRenderServlet.getServiceRegistry().add( SERVICE );
        // the servlet container parses the parts: the host registers the Echo2 servlet with a multipart configuration
        WebRenderServlet.setMultipartRequestWrapper( request -> request );
    }

    @Override
    public String getContainerId( Component child )
    {
        throw new UnsupportedOperationException( "Component does not support children." );
    }

    @Override
    public void renderAdd( RenderContext rc, ServerComponentUpdate update, String targetId, Component component )
    {
        Element add = DomUpdate.renderElementAdd( rc.getServerMessage() );
        DocumentFragment html = rc.getServerMessage().getDocument().createDocumentFragment();
        renderHtml( rc, update, html, component );
        DomUpdate.renderElementAddContent( rc.getServerMessage(), add, targetId, html );
    }

    @Override
    public void renderDispose( RenderContext rc, ServerComponentUpdate update, Component component )
    {
        // the frame goes with its element
    }

    @Override
    public boolean renderUpdate( RenderContext rc, ServerComponentUpdate update, String targetId )
    {
        DomUpdate.renderElementRemove( rc.getServerMessage(), ContainerInstance.getElementId( update.getParent() ) );
        renderAdd( rc, update, targetId, update.getParent() );
        return true;
    }

    @Override
    public void renderHtml( RenderContext rc, ServerComponentUpdate update, Node parent, Component component )
    {
        String id = ContainerInstance.getElementId( component );
        Element frame = parent.getOwnerDocument().createElement( "iframe" );
        frame.setAttribute( "id", id );
        frame.setAttribute( "frameborder", "0" );
        frame.setAttribute( "src", rc.getContainerInstance().getServiceUri( SERVICE, new String[] { "id" }, new String[] { id } ) );
        Extent width = (Extent)component.getRenderProperty( "width" );
        Extent height = (Extent)component.getRenderProperty( "height" );
        frame.setAttribute( "style", "border:none;" + (width == null ? "" : "width:" + ExtentRender.renderCssAttributeValue( width ) + ";")
                        + (height == null ? "" : "height:" + ExtentRender.renderCssAttributeValue( height ) + ";") );
        parent.appendChild( frame );
    }

    @Override
    public String getId()
    {
        return "Echo.UploadSelect";
    }

    @Override
    public int getVersion()
    {
        return DO_NOT_CACHE;
    }

    /**
     * Answers the frame with the form of the file chooser; a posted file is first handed to the listener of the
     * component, and the answer then has the client synchronize.
     */
    @Override
    public void service( Connection conn ) throws IOException
    {
        ContainerInstance ci = (ContainerInstance)conn.getUserInstance();
        String id = conn.getRequest().getParameter( "id" );
        boolean posted = "POST".equals( conn.getRequest().getMethod() );
        synchronized( ci )
        {
            Component select = id == null || !id.startsWith( "c_" ) ? null : ci.getComponentByElementId( id );
            if( !(select instanceof UploadSelect) )
            {
                conn.getResponse().sendError( HttpServletResponse.SC_NOT_FOUND );
                return;
            }
            if( posted )
            {
                Part file;
                try
                {
                    file = conn.getRequest().getPart( "file" );
                }
                catch( ServletException e )
                {
                    throw new IOException( e );
                }
                ApplicationInstance.setActive( ci.getApplicationInstance() );
                try
                {
                    ((UploadSelect)select).notifyListener( new UploadEvent( (UploadSelect)select, file.getSubmittedFileName(), file.getInputStream(), (int)file.getSize() ) );
                }
                finally
                {
                    ApplicationInstance.setActive( null );
                }
            }
        }
        conn.setContentType( ContentType.TEXT_HTML );
        conn.getWriter().print( "<html><body style=\"margin:0\"><form method=\"post\" enctype=\"multipart/form-data\" action=\""
                        + ci.getServiceUri( this, new String[] { "id" }, new String[] { id } ) + "\"><input type=\"file\" name=\"file\" onchange=\"this.form.submit()\"/></form>"
                        + (posted ? "<script>parent.EchoServerTransaction.connect();</script>" : "") + "</body></html>" );
    }
}
