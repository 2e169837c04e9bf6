package com.inet.plugin.website;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKeyParser;
import com.inet.http.utils.UserAgent;
import com.inet.lib.json.Json;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.website.data.WebsiteDownloadResponseData;
import com.inet.shared.utils.Version;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.SuppressFBWarnings;
import javax.net.ssl.HttpsURLConnection;

/**
 * Class to connect to the vendor webserver. This class handles getting the version information for products from
 * {@link WellKnownWebsites#WEBSITE_DOWNLOAD_BASE_URL}.
 * 
 */
public class WebsiteDownloadConnector
{

    /**
     * File extension of the version documents on the download website.
     */
    public static final String WEBSITE_DOWNLOAD_VERSION_EXTENSION = ".chng";

    /**
     * Only used for the fallback text that getChangesDocument returns when no connection could be
     * made.
     */
    private static final I18nMessages messages =
        new I18nMessages( "com.inet.plugin.structure.i18n.ConfigStructure", WebsiteDownloadConnector.class );

    private Version systemVersion;

    private String product;

    private String majorVersion;

    /**
     * Creates link to a product.
     * 
     * @param product for which to request the download links
     * @param variant that is appended to the product
     * @param majorVersion The major version of the product the download links are requested for
     * 
     * @return new instance of a connector using the passed parameters
     */
    public static WebsiteDownloadConnector connectorFor( String product, String variant, String majorVersion )
    {
        // Each connector is a new instance, so the system version is captured at this moment by
        // init.
        WebsiteDownloadConnector connector = new WebsiteDownloadConnector();
        connector.init( product, variant, majorVersion );
        return connector;
    }

    /**
     * Initializes the connector for the core product.
     */
    protected void init()
    {
        // Uses the core plugin id with no variant and no major version, so the major version is
        // later taken from the configuration or the system.
        init( ServerPluginManager.getInstance().getCorePluginId(), null, null );
    }

    /**
     * Initializes the connector for the given product.
     * 
     * @param product the product to ask the webpage for version informations
     * @param variant optional variant that is appended to the product
     * @param majorVersion a specific major version
     */
    protected void init( String product, String variant, String majorVersion )
    {
        this.product = product;
        this.majorVersion = majorVersion;
        if( !StringFunctions.isEmpty( variant ) )
        {
            // The variant is joined with a dash, e.g. product "p" and variant "v" give "p-v",
            // which becomes part of the document file name.
            this.product += "-" + variant;
        }
        // Read once here; later changes to the application version are not seen by this connector.
        this.systemVersion = ApplicationDescription.get().getVersion();
    }

    /**
     * Returns the system version.
     * 
     * @return the system version.
     */
    public Version getSystemVersion()
    {
        return systemVersion;
    }

    /**
     * Loads data from {@link WellKnownWebsites#WEBSITE_DOWNLOAD_BASE_URL}.
     * 
     * @param beta indicates if the beta information should be loaded.
     * @return the decoded response
     * @throws IOException if any error occurs
     */
    public WebsiteDownloadResponseData getWebsiteDownloadResponseData( boolean beta ) throws IOException
    {
        return getWebsiteDownloadResponseData( null, beta, false );
    }

    /**
     * Loads data from {@link WellKnownWebsites#WEBSITE_DOWNLOAD_BASE_URL}.
     * 
     * @param version optional version to get a changes document of that version
     * @param beta indicates if the beta information should be loaded.
     * @param checkNewestMajorVersion true to check the newest major version instead of the configured one
     * @return the decoded response
     * @throws IOException if any error occurs
     */
    @Nullable
    protected WebsiteDownloadResponseData getWebsiteDownloadResponseData( @Nullable Version version, boolean beta,
                                                                          boolean checkNewestMajorVersion )
        throws IOException
    {
        HttpsURLConnection con = null;
        try
        {
            con = createConnection( version, beta, checkNewestMajorVersion, null );
            // No URL answered with 200, so callers of this method must handle null.
            if( con == null )
            {
                return null;
            }
            Json json = new Json();
            // The body is parsed before the finally block disconnects, so the stream is still open
            // while reading.
            return json.fromJson( con.getInputStream(), WebsiteDownloadResponseData.class, new HashMap<>(), null );
        }
        finally
        {
            if( con != null )
            {
                con.disconnect();
            }
        }
    }

    /**
     * Creates connector to get the change document for a specific version.
     * 
     * @param version of the changes to get
     * @param checkNewestMajorVersion true to check the newest major version instead of the configured one
     * @return Connection to call for the version {@link WellKnownWebsites#WEBSITE_DOWNLOAD_BASE_URL}.
     * @throws IOException if any error occurs
     */
    @Nullable
    protected HttpsURLConnection createConnection( Version version, boolean checkNewestMajorVersion )
        throws IOException
    {
        return createConnection( version, false, checkNewestMajorVersion, null );
    }

    /**
     * Creates connector to get the change document for a specific version.
     * 
     * @param version optional version to get a changes document of that version
     * @param beta indicates if the beta information should be loaded.
     * @param checkNewestMajorVersion true to check the newest major version instead of the configured one
     * @param locale optional locale of the changes
     * @return Connection to call {@link WellKnownWebsites#WEBSITE_DOWNLOAD_BASE_URL}.
     * @throws IOException if any error occurs
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "No client input is used")
    @Nullable
    protected HttpsURLConnection createConnection( @Nullable Version version, boolean beta, boolean checkNewestMajorVersion,
                                                   @Nullable Locale locale )
        throws IOException
    {
        LogManager.getApplicationLogger().debug( "Requesting data from the vendor website." );
        // find the right major version
        String majorVer = "latest";
        Version configVersion = null;
        // Resulting suffix: an explicit major "5" gives "5-latest"; no configured "version"
        // attribute or checkNewestMajorVersion gives plain "latest"; otherwise the higher major of
        // configuration and system is used.
        if( StringFunctions.isEmpty( majorVersion ) )
        {
            if( !checkNewestMajorVersion )
            {
                // find the config version by the config attributes
                String version2 = ConfigKeyParser.getCurrent().getAttributes().get( "version" );
                if( !StringFunctions.isEmpty( version2 ) )
                {
                    configVersion = new Version( version2 );
                    // configVersion stays set only on this path, which is what allows the fallback
                    // after the loop.
                    if( configVersion.isHigherThan( systemVersion ) )
                    {
                        // the configuration is newer than this system, use the major version of the configuration
                        majorVer = configVersion.getMajor() + "-" + majorVer;
                    }
                    else
                    {
                        // check for the newest version in the major version group of this system
                        majorVer = systemVersion.getMajor() + "-" + majorVer;
                    }
                }
            }
        }
        else
        {
            majorVer = majorVersion + "-" + majorVer;
        }
        URL url = new URL( getUpdateCheckBaseUrl( beta ) + product + "-" + majorVer + WEBSITE_DOWNLOAD_VERSION_EXTENSION );
        int maxRetries = 5;
        HttpsURLConnection con;
        while( true )
        {
            // Retry loop, to follow redirects
            if( maxRetries-- <= 0 )
            {
                // A redirect chain that is too long throws instead of returning null, so there is
                // no fallback to the system major.
                throw new IOException( "Retries exceeded." );
            }
            con = (HttpsURLConnection)url.openConnection();
            con.setRequestProperty( "User-Agent", UserAgent.getUserAgent() );
            con.setRequestMethod( version == null ? "GET" : "POST" );
            con.setConnectTimeout( 10000 );
            con.setReadTimeout( 10000 );
            // Built-in redirect handling is used only for POST. GET redirects go through this loop
            // so the scheme check below applies.
            con.setInstanceFollowRedirects( version != null );
            if( locale != null )
            {
                con.setRequestProperty( "Accept-Language", locale.toString() );
            }
            if( version != null )
            {
                // set content and query the changes of a specific version
                con.setDoOutput( true );
                con.setRequestProperty( "Accept", "text/x-markdown" );
                byte[] bytes = ("version=" + version.toString()).getBytes( StandardCharsets.UTF_8 );
                // setDoOutput must come first, and the body has to be written before connect and
                // getResponseCode send the request.
                try (DataOutputStream outputStream = new DataOutputStream( con.getOutputStream() ))
                {
                    outputStream.write( bytes );
                }
            }
            con.connect();
            int responseCode = con.getResponseCode();
            if( responseCode == HttpURLConnection.HTTP_OK )
            {
                return con;
            }

            if( responseCode >= 300 && responseCode < 400 )
            {
                // we run into a redirect
                String redirectUrl = con.getHeaderField( "Location" );
                // Only absolute Locations with the current scheme are followed; a relative
                // Location or a scheme change ends the loop, as would the cast to
                // HttpsURLConnection.
                if( redirectUrl == null || redirectUrl.length() <= 0 || !redirectUrl.startsWith( url.getProtocol() ) )
                {
                    break;
                }
                url = new URL( redirectUrl );
            }
            else
            {
                // can only be an error
                break;
            }
        }
        // Reached for any non-200 answer that is not a usable redirect.
        con.disconnect();
        // fall back to the major version of this system
        if( StringFunctions.isEmpty( majorVersion ) && !checkNewestMajorVersion && configVersion != null &&
            configVersion.isHigherThan( systemVersion ) )
        {
            // Retries once with the system major. The new connector has an explicit major version,
            // so this condition is false there and the recursion stops. The variant is null
            // because product already contains it.
            return connectorFor( product, null, systemVersion.getMajor() + "" ).createConnection(
                version, beta, checkNewestMajorVersion, locale );
        }
        LogManager.getApplicationLogger().debug( "Could not fetch information from vendor website: " + url.toExternalForm() );
        return null;
    }

    /**
     * Gets the change document for a specific version as string. The version is the system version.
     * 
     * @param locale the locale of the changes
     * @param beta indicates if the beta information should be loaded.
     * @param requestNewestMajorVersion true to request the newest major version instead of the configured one
     * @return markdown changes as string or an error message
     * @throws IOException if any error occurs
     */
    protected String getChangesDocument( @Nonnull Locale locale, boolean beta, boolean requestNewestMajorVersion )
        throws IOException
    {
        // Passing a version makes this a POST with a "version=" body asking for markdown.
        HttpsURLConnection con = createConnection( systemVersion, beta, requestNewestMajorVersion, locale );
        if( con == null )
        {
            // Callers get a localized message instead of null when no document was available.
            return messages.getMsg( "website.download.couldNotLoadChanges" );
        }
        return IOFunctions.readString( con.getInputStream(), StandardCharsets.UTF_8 );
    }

    /**
     * Returns the base URL where to download the update information from.
     *
     * @param beta True if the beta updates should be used, false if stable updates should be used.
     * @return example: {@link WellKnownWebsites#WEBSITE_DOWNLOAD_BASE_URL}.
     */
    protected String getUpdateCheckBaseUrl( boolean beta )
    {
        // Beta documents are served from the "beta/" sub path of the same host.
        return WellKnownWebsites.WEBSITE_DOWNLOAD_BASE_URL + (beta ? "beta/" : "");
    }
}
