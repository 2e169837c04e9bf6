/*
 * Stand-in for the response of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.io;

import com.inet.adhoc.base.page.Page;

/**
 * The answer of the ad-hoc engine to a request.
 */
public interface IResponse
{
    /**
     * Returns the page that the wizard shows now.
     *
     * @return the page
     */
    Page getCurrentPage();
}
