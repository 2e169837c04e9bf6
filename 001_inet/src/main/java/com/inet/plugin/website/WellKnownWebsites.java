package com.inet.plugin.website;

/**
 * Contains constants with well known website BASE URLs.
 * 
 */
public class WellKnownWebsites
{

    /**
     * Website with www prefix.
     */
    public static final String WEBSITE_BASE_URL = buildBaseUrl( "www" );

    /**
     * External services access URL on the website.
     */
    public static final String EXTERNAL_SERVICES_BASE_URL = WEBSITE_BASE_URL + "external-services/";

    /**
     * Website to check for updates
     */
    public static final String WEBSITE_DOWNLOAD_BASE_URL = buildBaseUrl( "download" );

    /**
     * Store URL
     */
    public static final String STORE_BASE_URL = buildBaseUrl( "store" );

    /**
     * Base URL to the documentation
     */
    public static final String DOCUMENTATION_BASE_URL = buildBaseUrl( "docs" );

    /**
     * Base URL to the maven repository
     */
    public static final String MAVEN_BASE_URL = buildBaseUrl( "maven" );

    /**
     * Base URL for API docs
     */
    public static final String APIDOC_BASE_URL = buildBaseUrl( "apidoc" );

    /**
     * Base URL for the licensing server
     */
    public static final String LICENSING_BASE_URL = buildBaseUrl( "licensing" );

    /**
     * Base URL for the license tool server
     */
    public static final String LICENSE_TOOL_BASE_URL = buildBaseUrl( "license" );

    /**
     * Base URL for the FAQ
     */
    public static final String FAQ_DISCOURSE_BASE_URL = "https://faq.vendor.example/";

    private static String buildBaseUrl( String subdomain )
    {
        return "https://" + subdomain + ".vendor.example/";
    }

}
