/*
 * Stand-in for the request factory of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.io;

import java.util.Properties;

/**
 * Creates the requests with which a viewer gets the report of the wizard.
 */
public interface IRequestFactory
{
    /**
     * Creates the request that renders the report.
     *
     * @param properties the render properties: "export_fmt" the format, "prompt0", "prompt1"... the prompt values
     * @param promptOnRefresh true if the report asks for its prompt values again
     * @return the request
     */
    Request createRenderRequest( Properties properties, boolean promptOnRefresh );
}
