/*
 * Stand-in for the render data of the ad-hoc viewer, which is not part of this tree.
 */
package com.inet.adhoc.viewer;

import com.inet.viewer.RenderData;

import java.util.List;
import java.util.Properties;

/**
 * The rendered report of a wizard, in chunks: a PDF is one chunk, an image format has one chunk per page. At most
 * PAGE_LIMIT chunks are kept.
 */
public class AdHocRenderData implements RenderData
{
    /**
     * The most chunks that are kept of a document.
     */
    private static final int                      PAGE_LIMIT = 500;

    private final AdHocRenderDataCommunicatorImpl communicator;

    private volatile boolean                      promptOnRefresh;

    private volatile Properties                   properties = new Properties();

    private volatile List<byte[]>                 chunks     = List.of();

    private volatile boolean                      pageLimitExceeded;

    /**
     * Creates the render data.
     *
     * @param communicator the link to the engine of the wizard
     */
    public AdHocRenderData( AdHocRenderDataCommunicatorImpl communicator )
    {
        this.communicator = communicator;
    }

    /**
     * Returns the title of the report.
     *
     * @return the title, null if the report has no data yet
     */
    public String getReportTitle()
    {
        return communicator.getReportTitle();
    }

    /**
     * Sets whether the report asks for its prompt values again when it is rendered.
     *
     * @param promptOnRefresh true to ask again
     */
    public void setPromptOnRefresh( boolean promptOnRefresh )
    {
        this.promptOnRefresh = promptOnRefresh;
    }

    /**
     * Renders the report.
     *
     * @param properties the render properties; "export_fmt" is the format
     * @return the count of chunks
     * @throws WrapException if the report asks for prompt values or can not be rendered
     */
    public int getExportChunkCount( Properties properties )
    {
        this.properties = properties;
        render();
        return chunks.size();
    }

    /**
     * Renders the report anew with the last properties.
     *
     * @param page the number of the chunk, from 1
     * @return the chunk, null if there is none of that number
     * @throws WrapException if the report asks for prompt values or can not be rendered
     */
    public byte[] refreshPageData( int page )
    {
        render();
        return getPageData( page );
    }

    /**
     * Returns a chunk of the last rendered document.
     *
     * @param page the number of the chunk, from 1
     * @return the chunk, null if there is none of that number
     */
    public byte[] getPageData( int page )
    {
        List<byte[]> current = chunks;
        return page >= 1 && page <= current.size() ? current.get( page - 1 ) : null;
    }

    /**
     * Returns the count of chunks of the last rendered document.
     *
     * @return the count
     */
    public int getPageCount()
    {
        return chunks.size();
    }

    /**
     * Returns whether the last rendered document had more than PAGE_LIMIT chunks.
     *
     * @return true if chunks were left out
     */
    public boolean isPageLimitExceeded()
    {
        return pageLimitExceeded;
    }

    private void render()
    {
        List<byte[]> all = communicator.render( properties, promptOnRefresh );
        pageLimitExceeded = all.size() > PAGE_LIMIT;
        chunks = all.subList( 0, Math.min( all.size(), PAGE_LIMIT ) );
    }
}
