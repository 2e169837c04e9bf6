/*
 * Stand-in for the page types of the ad-hoc report engine, which is not part of this tree.
 */
package com.inet.adhoc.base.page;

/**
 * The kinds of pages that the ad-hoc wizard and the ad-hoc engine exchange.
 */
public enum PageType
{
    /** Uploaded CSV data; its user choices are a CSVPropsVO. */
    CSVData,
    /** The rendered report; its user choices are the render properties, its data the chunks of the document. */
    Preview,
    /** The values that the report asks for; its data is the HTML form of the prompts. */
    Prompts
}
