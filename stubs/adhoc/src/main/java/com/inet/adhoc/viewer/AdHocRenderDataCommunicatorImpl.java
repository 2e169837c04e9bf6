/*
 * Stand-in for the link between the ad-hoc viewer and the ad-hoc engine, which is not part of this tree.
 */
package com.inet.adhoc.viewer;

import com.inet.adhoc.base.page.Page;
import com.inet.adhoc.base.page.PageType;
import com.inet.adhoc.io.IRequestFactory;
import com.inet.adhoc.io.IRequestHandler;
import com.inet.report.ReportException;

import java.util.List;
import java.util.Properties;

/**
 * Gets the rendered report of a wizard from its ad-hoc engine.
 */
public class AdHocRenderDataCommunicatorImpl
{
    private final IRequestHandler reqHandler;

    private final IRequestFactory reqFactory;

    /**
     * Creates the link.
     *
     * @param reqHandler the engine of the wizard
     * @param reqFactory creates the render requests
     */
    public AdHocRenderDataCommunicatorImpl( IRequestHandler reqHandler, IRequestFactory reqFactory )
    {
        this.reqHandler = reqHandler;
        this.reqFactory = reqFactory;
    }

    /**
     * Returns the title of the report.
     *
     * @return the title, null if the report has no data yet
     */
    public String getReportTitle()
    {
        return reqHandler.getReportTitle();
    }

    /**
     * Renders the report.
     *
     * @param properties the render properties
     * @param promptOnRefresh true if the report asks for its prompt values again
     * @return the chunks of the document
     * @throws WrapException if the report asks for prompt values or can not be rendered
     */
    @SuppressWarnings( "unchecked" )
    public List<byte[]> render( Properties properties, boolean promptOnRefresh )
    {
        Page page;
        try
        {
            page = reqHandler.handleRequest( reqFactory.createRenderRequest( properties, promptOnRefresh ) ).getCurrentPage();
        }
        catch( ReportException e )
        {
            throw new WrapException( e, null );
        }
        if( page.getType() == PageType.Prompts )
        {
            throw new WrapException( null, (String)page.getData() );
        }
        return (List<byte[]>)page.getData();
    }
}
